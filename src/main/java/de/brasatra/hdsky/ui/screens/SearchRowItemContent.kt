/*
 * Draws a search row in a lazy list: a single-line text field bound to the query state, and a
 * button that copies the trimmed query into the submitted state. Typing changes only query, while
 * submitted changes only when the button is pressed.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class SearchRowItemContent(
    private val query: MutableState<String>,
    private val submitted: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dp(8f)),
        ) {
            // Weight 1f makes the field fill the row width left after the button and the 8 dp gap.
            OutlinedTextField(
                value = query.value,
                onValueChange = remember<(String) -> Unit>(query) { QueryChangedHandler(query) },
                modifier = Modifier.weight(1f),
                label = { Text("搜索") },
                singleLine = true,
            )
            TextButton(
                onClick = remember(submitted, query) { SearchSubmitAction(query, submitted) },
            ) {
                Text("搜索")
            }
        }
    }
}
