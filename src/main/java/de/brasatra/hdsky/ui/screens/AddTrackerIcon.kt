/*
 * Draws the filled Add icon, tinted HDSkyCyan, at the Icon's default size.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
fun AddTrackerIcon() {
    // The string is the content description that accessibility services read.
    Icon(Icons.Filled.Add, "添加 Tracker", tint = HDSkyCyan)
}
