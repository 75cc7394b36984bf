/*
 * Passes the state's categories and selected id to CategoryRow, and turns its sort callback into a
 * toggle of the shared sort-visibility flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.SiteResourcesUiState

@Composable
internal fun CategoryTabsSection(
    state: SiteResourcesUiState,
    onSelectCategory: (Int) -> Unit,
    categorySortVisible: MutableState<Boolean>
) {
    CategoryRow(
        categories = state.categories,
        selectedId = state.selectedCategoryId ?: 0,
        onSelect = onSelectCategory,
        onOpenSort = remember(categorySortVisible) {
            { categorySortVisible.value = !categorySortVisible.value }
        }
    )
}
