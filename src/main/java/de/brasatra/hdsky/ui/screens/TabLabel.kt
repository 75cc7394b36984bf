/*
 * Draws a small tab caption in a row, cyan when the shared tab state equals its id and muted
 * otherwise, so it recolors whenever the selection changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted

@Composable
fun RowScope.TabLabel(label: String, id: String, tab: MutableState<String>) {
    Text(
        label,
        color = if (tab.value == id) HDSkyCyan else HDSkyMuted,
        fontSize = 12.sp,
    )
}
