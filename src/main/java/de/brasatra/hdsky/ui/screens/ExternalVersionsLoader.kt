package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalPlayback
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerTitle
import de.brasatra.hdsky.model.EmbyMediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Resolves playback for the same item on every server other than the current
// playback's owner; a server that fails yields null.
internal suspend fun externalVersions(
    scope: CoroutineScope,
    choices: List<ServerTitle>,
    playback: ExternalPlayback,
    item: EmbyMediaItem,
    viewing: ExternalViewing,
    uid: Long
) = choices
    .filter { it.server.id != playback.owner.server.id }
    .map { scope.async { externalPlayback(item, it, viewing, uid) } }
    .awaitAll()
