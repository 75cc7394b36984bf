/*
 * Renders a full-width lazy-list row that shows the submitted search query beside a button calling
 * onClearSearch. The text takes the row's leftover width, and the button keeps its own size.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted

internal class EmbyClearSearchRow(
    private val state: EmbyUiState,
    private val onClearSearch: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the label all the space the button leaves, so a long query is cut to
            // one ellipsized line instead of pushing the button out of the row.
            Text(
                "搜索结果：${state.submittedSearchQuery}",
                color = HDSkyMuted,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            TextButton(onClearSearch) {
                Text("清除")
            }
        }
    }
}
