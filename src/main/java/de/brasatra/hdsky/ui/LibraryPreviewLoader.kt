/*
 * Fetches one library's items while holding a shared semaphore permit, then publishes them to the
 * controller's state and media cache. The fetch goes through controller.previewAttempt, and a null
 * result there counts as a failure. Before it touches shared state, the loader checks for
 * cancellation and for a changed session, so a result fetched for an earlier account is never
 * written.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class LibraryPreviewLoader(
    private val permits: Semaphore,
    private val controller: EmbyLibraryController,
    private val session: EmbySession,
    private val library: EmbyLibrary,
) {
    suspend fun load(): Pair<String, List<EmbyMediaItem>?> {
            permits.withPermit {
                val items = RefreshedLibraryItemsLoader(controller, session, library)
                    .let { loader -> controller.previewAttempt { loader.load() } }
                val section = items?.let {
                    EmbyLibrarySection(
                        library = library,
                        items = it,
                    )
                }
                currentCoroutineContext().ensureActive()
                // Throwing CancellationException cancels this coroutine without writing anything.
                if (controller.sessionProvider() != session) {
                    throw CancellationException("Account changed")
                }

                controller.state.update { current ->
                    current.copy(
                        librarySections = current.librarySections.map { currentSection ->
                            if (currentSection.library.id != library.id) {
                                currentSection
                            } else {
                                // On failure the existing section stays but is flagged failed; for
                                // example, a section with no items and previewOnly false becomes
                                // previewOnly true.
                                section ?: currentSection.copy(
                                    previewOnly = currentSection.previewOnly || currentSection.items.isEmpty(),
                                    loadFailed = true,
                                )
                            }
                        },
                    )
                }
                // Only successful sections reach the cache.
                section?.let {
                    controller.mediaCacheStore.updateLibrarySection(session, it)
                }
                return library.id to items
            }
    }
}
