/*
 * Draws the filled Delete icon at a fixed 17 dp, tinted HDSkyDanger.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyDanger

@Composable
fun DeleteIcon() {
    // The explicit 17 dp size matches CopyIcon and EditIcon, so these icons line up when placed
    // side by side.
    Icon(
        Icons.Filled.Delete,
        "删除",
        modifier = Modifier.size(17.dp),
        tint = HDSkyDanger,
    )
}
