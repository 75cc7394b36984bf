/*
 * Lays out the scrollable site-resources screen as a lazy column of three fixed items: the
 * caller's top content, the header and the category tabs. Two flags are remembered here so they
 * survive recomposition. The header receives the compact-search flag's current value. The
 * sort-visibility flag goes to CategoryTabsSection, which toggles it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.SiteResourcesUiState

@Composable
internal fun SiteResourcesScrollableContent(
    state: SiteResourcesUiState,
    isMobile: Boolean,
    onSelectCategory: (Int) -> Unit,
    topContent: @Composable () -> Unit,
    header: @Composable (Boolean) -> Unit
) {
    val showCompactSearch = remember { mutableStateOf(false) }
    val categorySortVisible = remember { mutableStateOf(false) }
    // Mobile layouts use 8dp padding and 8dp spacing between items. Otherwise the column uses 16dp
    // padding and 10dp spacing.
    LazyColumn(
        state = rememberLazyListState(),
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(if (isMobile) 8.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (isMobile) 8.dp else 10.dp)
    ) {
        item {
            topContent()
        }
        item {
            header(showCompactSearch.value)
        }
        item {
            CategoryTabsSection(
                state = state,
                onSelectCategory = onSelectCategory,
                categorySortVisible = categorySortVisible
            )
        }
    }
}
