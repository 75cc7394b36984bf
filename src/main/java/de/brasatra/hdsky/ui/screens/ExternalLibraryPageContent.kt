package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.data.external.ExternalLibrary
import de.brasatra.hdsky.data.external.ExternalTitle

/**
 * Builds the library list: header, search box (not for the recent list), title rows of `columns`
 * items, then a loader item.
 */
private class ExternalLibraryPageContent(
    private val recent: Boolean,
    private val columns: Int,
    private val back: () -> Unit,
    private val library: ExternalLibrary,
    private val target: ExternalMediaPageTarget,
    private val query: MutableState<String>,
    private val submitted: MutableState<String>,
    private val entries: MutableState<List<ExternalTitle>>,
    private val shelves: ExternalShelves,
    private val open: (ExternalTitle) -> Unit,
    private val request: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val cursor: MutableState<Int?>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        scope.item { ExternalLibraryPageHeader(back, library, target) }
        if (!recent) scope.item { ExternalLibrarySearch(query = query, submitted = submitted) }
        // The recent list can hold the same title more than once; show each title only once.
        val shown = if (recent) entries.value.distinctBy { title ->
            Triple(title.type, title.name, title.year)
        } else {
            entries.value
        }
        // `columns` must be positive. For example, 7 titles with 3 columns give rows of 3, 3 and
        // 1.
        val rows = shown.chunked(columns)
        // A row's key is built from every title in it, so a row keeps its identity only while its
        // contents stay the same.
        scope.items(rows, key = { row -> row.joinToString("|") { "${it.type}/${it.name}/${it.year}" } }) { row ->
            ExternalLibraryPageRow(
                row,
                columns,
                shelves,
                target,
                open
            )
        }
        // Added last, so it sits below every row.
        scope.item { ExternalLibraryPageLoader(request, loading, error, cursor, entries) }
    }
}
