package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

fun hasEmbyLibraryHome(state: EmbyUiState): Boolean = !state.searchMode && state.breadcrumbs.isEmpty() && state.librarySections.isNotEmpty()

/**
 * Liefert Grid-Items nur, wenn die aktuelle Ansicht wirklich eine Grid-Section ist.
 */
fun embyBrowseGridItems(state: EmbyUiState): List<EmbyMediaItem> {
    // The library home shows sections rather than a grid, so it yields no grid items even if a
    // grid section is still held.
    if (hasEmbyLibraryHome(state)) return emptyList()
    return state.homeSections.firstOrNull { it.grid }?.items.orEmpty()
}

/** Verwirft veraltete Item- und Hub-Daten, solange die Library-Startseite angezeigt wird. */
fun clearEmbyHomeBrowseState(state: EmbyUiState): EmbyUiState =
    if (hasEmbyLibraryHome(state) && (state.items.isNotEmpty() || state.homeSections.isNotEmpty())) {
        state.copy(items = emptyList(), homeSections = emptyList())
    } else {
        // With nothing to clear, the same instance is returned instead of a copy.
        state
    }
