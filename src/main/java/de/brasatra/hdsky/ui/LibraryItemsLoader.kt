/*
 * Loads the items of every configured library concurrently and collects the results by library id.
 * Each library gets its own async job running a LibraryPreviewLoader, and all jobs share one
 * semaphore with three permits. awaitAll suspends until every job has finished, and a null list
 * marks a library whose load failed.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal class LibraryItemsLoader(
    private val settings: List<EmbyLibrarySetting>,
    private val controller: EmbyLibraryController,
    private val session: EmbySession,
) {
    suspend fun load(scope: CoroutineScope): Map<String, List<EmbyMediaItem>?> {
            // At most three libraries are loaded at the same time.
            val permits = Semaphore(3)
            return settings
                .map { it.library }
                .filterNot { it.id == "hdsky:recent-added" || it.id == "hdsky:classified-series" }
                .map { library ->
                    scope.async {
                        LibraryPreviewLoader(
                            permits = permits,
                            controller = controller,
                            session = session,
                            library = library,
                        ).load()
                    }
                }
                .awaitAll()
                .toMap()
    }
}
