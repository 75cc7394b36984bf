package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

fun CoroutineScope.prepareEmbyBrowse(
    state: MutableStateFlow<EmbyUiState>,
    sort: EmbySortMode = state.value.sortMode,
    filter: EmbyLibraryFilter = state.value.libraryFilter
) {
    state.update { it.copy(sortMode = sort, libraryFilter = filter) }
    // The snapshot is taken after the update, so it already carries the new sort and filter that
    // the later check compares against.
    val source = state.value
    launch {
        // Preparation runs on the Default dispatcher, and the state may change before it finishes.
        val prepared = withContext(Dispatchers.Default) {
            source.prepareBrowseItems(sort, filter)
        }
        // Only apply the result if the browse context has not changed meanwhile.
        state.update { current ->
            if (current.items === source.items &&
                current.breadcrumbs == source.breadcrumbs &&
                current.sortMode == sort &&
                current.libraryFilter == filter
            ) {
                current.copy(homeSections = prepared)
            } else {
                current
            }
        }
    }
}

/** The browse sections of the open level, rebuilt from its items with the given sort and filter. */
private fun EmbyUiState.prepareBrowseItems(sort: EmbySortMode, filter: EmbyLibraryFilter): List<EmbyHomeSection> =
    buildEmbyHomeSections(items, sort, filter)
