/*
 * Builds the lazy list of an external library page: a header, a search box unless recent titles
 * are shown, the titles in rows, and a loader item at the end. The class is itself a function over
 * LazyListScope, so it can be passed wherever a list content lambda is expected. It keeps no state
 * of its own: the query, submitted search, entries, request counter, loading flag, error and
 * cursor are MutableState holders owned by the caller and shared with the composables it emits.
 * Typing changes only query. Submitting a search copies the trimmed text into submitted.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.R
import de.brasatra.hdsky.ui.HDSkyMuted
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.data.external.ExternalLibrary
import de.brasatra.hdsky.data.external.ExternalTitle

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
    private val error: MutableState<String>,
    private val cursor: MutableState<Int?>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        scope.item { ExternalLibraryPageHeader(back, library, target) }
        // Only the full library list gets a search box; the recent list is shown without one.
        if (!recent) scope.item { ExternalLibrarySearch(query = query, submitted = submitted) }
        // The recent list can hold the same title more than once; show each title only once.
        val shown = if (recent) entries.value.distinctBy { title ->
            Triple(title.type, title.name, title.year)
        } else {
            entries.value
        }
        // The titles are split into rows of at most columns items, so 7 titles with columns 3 give
        // rows of 3, 3 and 1; columns must be above zero, or chunked throws.
        val rows = shown.chunked(columns)
        // Each row key joins every title's type, name and year, so a row of two films reads as
        // "movie/A/2001|movie/B/2002", and a row keeps its key while its titles stay the same.
        scope.items(rows, key = { row -> row.joinToString("|") { "${it.type}/${it.name}/${it.year}" } }) { row ->
            ExternalLibraryPageRow(
                row,
                columns,
                shelves,
                target,
                open
            )
        }
        // The loader item always comes after the last row and gets the same entries holder that
        // the rows were built from.
        scope.item { ExternalLibraryPageLoader(request, loading, error, cursor, entries) }
    }
}

/** Back button, library name and the server label above the library list. */
@Composable
private fun ExternalLibraryPageHeader(back: () -> Unit, library: ExternalLibrary, target: ExternalMediaPageTarget) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(back) { Text(stringResource(R.string.web_back)) }
        Text(library.title, Modifier.weight(1f).padding(horizontal = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(target.server.label, color = HDSkyMuted, fontSize = 12.sp)
    }
}

/** Search box of the library list; a search submits the trimmed query. */
@Composable
private fun ExternalLibrarySearch(query: MutableState<String>, submitted: MutableState<String>) {
    OutlinedTextField(
        query.value,
        { query.value = it },
        Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(stringResource(R.string.external_route_search)) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { submitted.value = query.value.trim() }),
    )
}

/**
 * Wraps the single row in a one-element list and renders it through ExternalLibraryItemRow at
 * index 0, inside the calling item scope.
 */
@Composable
private fun LazyItemScope.ExternalLibraryPageRow(row: List<ExternalTitle>, columns: Int, shelves: ExternalShelves, target: ExternalMediaPageTarget, open: (ExternalTitle) -> Unit) =
    ExternalLibraryItemRow(listOf(row), columns, shelves, target, open)(this, 0)

/**
 * Hands the paging state holders to ExternalLibraryStateContent and renders the result inside the
 * calling item scope.
 */
@Composable
private fun LazyItemScope.ExternalLibraryPageLoader(request: MutableIntState, loading: MutableState<Boolean>, error: MutableState<String>, cursor: MutableState<Int?>, entries: MutableState<List<ExternalTitle>>) =
    ExternalLibraryStateContent(request, loading, error, cursor, entries)(this)
