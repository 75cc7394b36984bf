/*
 * Renders a lazy-list entry with a bold heading, the item's overview text and a text button that
 * flips a shared visibility flag. The flag lives in a MutableState passed in from outside, so the
 * caller decides what reacts to it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

internal class OverviewItem(
    private val item: EmbyMediaItem,
    private val overviewVisible: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("剧情简介", color = HDSkyText, fontWeight = FontWeight.Bold)
            // Text is held to three lines whatever the flag holds, and longer text ends in an
            // ellipsis.
            Text(item.overview, color = HDSkyMuted, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
            // The click lambda is remembered per state object, so recompositions reuse it; each
            // click inverts the flag, true to false and back.
            androidx.compose.material3.TextButton(onClick = remember(overviewVisible) { { overviewVisible.value = !overviewVisible.value } }, content = {})
        }
    }
}
