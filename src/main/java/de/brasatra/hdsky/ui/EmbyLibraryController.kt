package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.watchLibraryChoices
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class EmbyLibraryController {

    // Preview job of withHomePreview: fills the home screen with library placeholders, then loads each preview row.
    private suspend fun CoroutineScope.loadHomePreview(owner: EmbySession) {
        val libraries = previewAttempt { watchLibraryChoices(api.libraries(owner)) } ?: return
        val settings = librarySettingsStore.load(owner, libraries)
        val visibleLibraries = settings.filter { it.visible }.map { it.library }
        // The loading calls above may suspend, so this check skips the update if the session has
        // changed since.
        if (sessionProvider() != owner) return

        state.update { current ->
            // Sections that already hold real content are left untouched.
            if (current.librarySections.any { !it.previewOnly && it.items.isNotEmpty() }) {
                current
            } else {
                // Sections follow the order of visibleLibraries. An existing section with the same
                // id is reused, and any other library gets a previewOnly placeholder.
                current.copy(
                    libraries = visibleLibraries,
                    librarySettings = settings,
                    librarySections = visibleLibraries.map { library ->
                        current.librarySections.firstOrNull { it.library.id == library.id }
                            ?: EmbyLibrarySection(library = library, previewOnly = true)
                    },
                    libraryIds = libraries.map { it.id },
                )
            }
        }

        // At most four preview rows are fetched at the same time.
        val permits = Semaphore(4)
        // These two ids get no preview request here and stay as placeholders.
        visibleLibraries
            .filter { it.id != "hdsky:recent-added" && it.id != "hdsky:classified-series" }
            .forEach { library ->
                launch {
                    val row = permits.withPermit {
                        previewAttempt { api.libraryPreview(owner, library) }
                    }
                    // The session may have changed while the row was loading, so a row that
                    // arrives late for an earlier session is dropped.
                    if (row != null && sessionProvider() == owner) {
                        state.update { current ->
                            current.copy(
                                librarySections = current.librarySections.map { section ->
                                    if (section.library.id == row.library.id && section.previewOnly) {
                                        // Only placeholders are replaced, so a section that
                                        // already holds real content is never overwritten. The
                                        // placeholder's loadFailed flag carries over into the new
                                        // row.
                                        row.copy(loadFailed = section.loadFailed)
                                    } else {
                                        section
                                    }
                                },
                            )
                        }
                    }
                }
            }
    }
}
