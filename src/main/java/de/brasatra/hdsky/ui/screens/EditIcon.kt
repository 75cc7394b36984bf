/*
 * Draws the filled Edit icon at a fixed 17 dp, tinted HDSkyText.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun EditIcon() {
    // Uses the same 17 dp size as CopyIcon and DeleteIcon, but a different tint; the string is the
    // accessibility description.
    Icon(
        Icons.Filled.Edit,
        "编辑",
        modifier = Modifier.size(17.dp),
        tint = HDSkyText,
    )
}
