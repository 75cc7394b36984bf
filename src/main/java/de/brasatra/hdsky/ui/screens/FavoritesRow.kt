/*
 * Renders the favorites section as a heading above a horizontal row of cards, one per entry in
 * state.favoriteItems, each opening its item through onOpenItem.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

@Composable
internal fun LazyItemScope.FavoritesRow(
    state: EmbyUiState,
    onOpenItem: (EmbyMediaItem) -> Unit,
) {
    // The subtitle reflects the list size, so three favorites give "3 部" and an empty list gives
    // "0 部" above an empty row.
    HomeSectionTitle("我的收藏", "${state.favoriteItems.size} 部")
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys are built from the item id, so "42" becomes "favorite-42", and duplicate ids would
        // make Compose reject the keys.
        items(state.favoriteItems, key = { "favorite-${it.id}" }) { item ->
            FavoriteLandscapeCard(item) { onOpenItem(item) }
        }
    }
}
