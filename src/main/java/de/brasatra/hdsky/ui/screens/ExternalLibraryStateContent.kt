/*
 * Shows a single status item for a paged library list, read from shared state holders. The first
 * state that matches wins, in this order: a small spinner while loading, a button showing the
 * error, a load-more button while a cursor remains, and a message when there are no entries. If
 * none of these apply, nothing is shown. Both buttons only increment the request counter.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.external.ExternalTitle

internal class ExternalLibraryStateContent(
    private val request: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val cursor: MutableState<Int?>,
    private val entries: MutableState<List<ExternalTitle>>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
                    when {
                        loading.value -> CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                        )

                        // The error check comes before the cursor check. A failed page therefore
                        // shows its message instead of load-more, and a click retries through the
                        // same counter.
                        error.value.isNotBlank() -> TextButton(
                            onClick = { request.intValue++ },
                        ) { Text(text = error.value) }

                        cursor.value != null -> TextButton(
                            onClick = { request.intValue++ },
                        ) { Text("加载更多") }

                        entries.value.isEmpty() -> Text("媒体库暂无内容")
                    }
    }
}
