/*
 * Looks up one media item on every linked account at once and collects the titles that were found,
 * in account order. A failing account is left out rather than failing the whole lookup.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerTitle
import de.brasatra.hdsky.model.EmbyMediaItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class ExternalMatchesCollector(
    private val shelves: ExternalShelves,
    private val viewing: ExternalViewing,
    private val item: EmbyMediaItem,
) {
    /**
     * All lookups are started in the caller's scope before any is awaited, so they run side by
     * side; awaitAll keeps the order of the accounts, and filterNotNull drops the ones that
     * failed.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<ServerTitle> = shelves.state.accounts.map {
        scope.async {
            // A failing server is skipped; cancellation is passed on.
            try {
                viewing.match(shelves.uid, it, item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
    }.awaitAll().filterNotNull()
}
