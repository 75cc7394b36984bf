/*
 * Shows a modal media-search dialog that keeps the typed text in a local draft and passes it to
 * the caller through onQueryChange only just before calling onSearch. A search can start from the
 * keyboard's search action, the search button, or a tap on one of up to eight recent entries from
 * history. All three paths are blocked when enabled is false, and the two typed paths also reject
 * a blank draft. Closing the dialog, whether by the close button, back press or a tap outside,
 * goes through onDismiss and never commits the draft.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun SearchDialog(
    query: String,
    history: List<String>,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean,
) {
    // Keying remember on query resets the draft whenever the caller supplies a new query, such as
    // after a history tap. Typing alone leaves query unchanged, so edits survive recomposition.
    var draft by remember(query) { mutableStateOf(query) }
    val requester = remember { FocusRequester() }
    // The Unit key runs this once when the dialog opens, so the field gets focus on open rather
    // than on every recomposition.
    LaunchedEffect(Unit) { requester.requestFocus() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = androidx.compose.foundation.BorderStroke(1.dp, HDSkyLine),
        ) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                androidx.compose.material3.Text("全局搜索媒体", color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The keyboard search action repeats the button's guard, so a blank or disabled
                // search cannot be sent from the keyboard while the button is greyed out.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(requester),
                    label = { androidx.compose.material3.Text("输入电影、剧集、音乐或作者") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { if (enabled && !draft.isBlank()) { onQueryChange(draft); onSearch() } }),
                )
                if (history.isNotEmpty()) {
                    androidx.compose.material3.Text("最近搜索", color = HDSkyMuted, fontSize = 11.sp)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each entry's string is its key, so history must not repeat an entry,
                        // since LazyRow rejects duplicate keys. A tap also sets the draft and
                        // skips the blank check.
                        items(history.take(8), key = { it }) { item ->
                            TextButton(onClick = { draft = item; onQueryChange(item); onSearch() }, enabled = enabled) {
                                androidx.compose.material3.Text(item, color = HDSkyCyan, fontSize = 11.sp)
                            }
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // Unsent edits are dropped because close never calls onQueryChange.
                    TextButton(onClick = onDismiss) { androidx.compose.material3.Text("关闭") }
                    // onQueryChange runs before onSearch, so the query is updated by the time the
                    // search is requested.
                    Button(
                        onClick = { onQueryChange(draft); onSearch() },
                        enabled = enabled && !draft.isBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) { androidx.compose.material3.Text("搜索") }
                }
            }
        }
    }
}
