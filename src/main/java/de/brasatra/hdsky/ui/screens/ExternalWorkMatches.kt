package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Looks up the same title on each of the other accounts in parallel.
internal suspend fun externalWorkMatches(
    scope: CoroutineScope,
    other: List<ExternalEmbyAccount>,
    viewing: ExternalViewing,
    uid: Long,
    first: ServerTitle
): List<ServerTitle?> = other.map { account -> scope.async { ExternalWorkMatch(viewing, uid, account, first)() } }.awaitAll()
