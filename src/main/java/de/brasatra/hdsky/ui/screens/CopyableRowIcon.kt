/*
 * Draws a small copy icon for a row, tinted HDSkyCyan. Its accessibility text is a fixed prefix
 * joined directly to the caller's label.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
fun CopyableRowIcon(label: String) {
    // The 17.dp size and tint match DetailLinkRowIcon, so the two row icons look the same.
    Icon(
        Icons.Filled.ContentCopy,
        contentDescription = "复制$label",
        modifier = Modifier.size(17.dp),
        tint = HDSkyCyan,
    )
}
