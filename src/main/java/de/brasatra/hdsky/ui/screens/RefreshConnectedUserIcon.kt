/*
 * Draws the filled Refresh icon, tinted HDSkyCyan, at the Icon's default size.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
fun RefreshConnectedUserIcon() {
    // Uses the same glyph and tint as the other refresh icons; only the content description
    // differs.
    Icon(Icons.Filled.Refresh, "刷新连接用户", tint = HDSkyCyan)
}
