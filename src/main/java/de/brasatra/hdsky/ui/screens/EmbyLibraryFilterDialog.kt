/*
 * Shows a modal dialog for editing an EmbyLibraryFilter with four on/off switches, keeping edits
 * in a local draft instead of the caller's filter. Each switch replaces the draft with a copy
 * changed in one field. The reset button swaps in a default-constructed filter. Only the apply
 * button hands the draft back through onApply, while cancel and outside dismissal call onDismiss
 * and drop the draft. FilterSwitch is the shared row of a label plus a switch, used once for each
 * flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun EmbyLibraryFilterDialog(
    filter: EmbyLibraryFilter,
    onApply: (EmbyLibraryFilter) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on filter, so a new filter from the caller discards any unapplied edits and restarts
    // the draft from it, while recompositions with the same filter keep the draft.
    var draft by remember(filter) { mutableStateOf(filter) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("影视筛选", color = HDSkyText, fontSize = 19.sp)
                Text(
                    "筛选只改变媒体库展示，不会触碰当前播放会话。",
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                )
                // Each flag is changed through copy so the other three keep their values, and
                // because draft is Compose state, reassigning it recomposes the switches.
                FilterSwitch("仅看收藏", draft.favoritesOnly) { draft = draft.copy(favoritesOnly = it) }
                FilterSwitch("仅看未观看", draft.unwatchedOnly) { draft = draft.copy(unwatchedOnly = it) }
                FilterSwitch("仅看 HDR / 杜比视界", draft.hdrOnly) { draft = draft.copy(hdrOnly = it) }
                FilterSwitch("仅看 UHD / 4K", draft.ultraHdOnly) { draft = draft.copy(ultraHdOnly = it) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Reset only changes the draft, so nothing reaches the caller until apply is
                    // pressed.
                    TextButton(onClick = { draft = EmbyLibraryFilter() }) { Text("重置") }
                    TextButton(onClick = onDismiss) { Text("取消") }
                    // onApply receives the draft, but this dialog does not close itself, so the
                    // caller decides whether to dismiss it.
                    Button(
                        onClick = { onApply(draft) },
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) { Text("应用") }
                }
            }
        }
    }
}

@Composable
private fun FilterSwitch(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the label take all the leftover width, which pushes the switch to the
        // row's end edge.
        Text(title, color = HDSkyText, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
