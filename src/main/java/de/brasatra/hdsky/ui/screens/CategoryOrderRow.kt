/*
 * Renders one row of an editable category order: a decorative reorder icon, the position, the
 * name, and up and down buttons. Each button reads the caller's draft list at click time, builds a
 * reordered copy and writes it back. Every row that reads the same draft then recomposes with the
 * new order.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.SiteResourceCategory
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
internal fun CategoryOrderRow(
    index: Int,
    category: SiteResourceCategory,
    draft: MutableState<List<SiteResourceCategory>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Reorder,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = HDSkyCyan
        )
        // Shows the zero-based index as a 1-based position, so index 0 displays 1.
        Text(
            text = (index + 1).toString(),
            color = HDSkyMuted,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 8.dp)
        )
        // weight(1f) gives the name all width left after the fixed-size icon and buttons, which
        // pushes the arrows to the row's end.
        Text(
            text = category.name,
            modifier = Modifier.weight(1f),
            fontSize = 12.sp,
            color = HDSkyText
        )
        // Disabled on the first row, where add(index - 1) would become add(-1) and throw.
        IconButton(
            // Moves the category one slot up in the draft order
            onClick = remember(index, draft) {
                {
                    // A new list is assigned instead of mutating the old one, because writing a
                    // new value to draft.value is what notifies Compose. Example: [A, B, C] at
                    // index 2 removes C and reinserts it at 1, giving [A, C, B].
                    val reordered = draft.value.toMutableList()
                    reordered.add(index - 1, reordered.removeAt(index))
                    draft.value = reordered
                }
            },
            enabled = index > 0,
            modifier = Modifier.size(34.dp)
        ) {
            // The tint repeats the enabled check, so the arrow looks dimmed whenever the move is
            // unavailable.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowUp,
                contentDescription = "上移",
                tint = if (index > 0) HDSkyText else HDSkyLine
            )
        }
        IconButton(
            // Moves the category one slot down in the draft order
            onClick = remember(index, draft) {
                {
                    // Example: [A, B, C] at index 0 removes A, leaving [B, C], then inserts it at
                    // 1, giving [B, A, C]. On the last row, index + 1 would be past the end of the
                    // shortened list, which is why the button is disabled there.
                    val reordered = draft.value.toMutableList()
                    reordered.add(index + 1, reordered.removeAt(index))
                    draft.value = reordered
                }
            },
            enabled = index < draft.value.lastIndex,
            modifier = Modifier.size(34.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = "下移",
                tint = if (index < draft.value.lastIndex) HDSkyText else HDSkyLine
            )
        }
    }
}
