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
fun RefreshTrackerIcon() {
    // Has the same glyph and tint as the other refresh icons; only the content description
    // differs.
    Icon(Icons.Filled.Refresh, "刷新 Tracker", tint = HDSkyCyan)
}
