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
fun RefreshDetailIcon() {
    // Looks the same as RefreshTrackerIcon; the content description is the only way to tell them
    // apart.
    Icon(Icons.Filled.Refresh, "刷新详情", tint = HDSkyCyan)
}
