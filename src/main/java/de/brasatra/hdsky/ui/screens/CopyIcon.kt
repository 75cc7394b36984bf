/*
 * Draws the filled ContentCopy icon at a fixed 17 dp, tinted HDSkyCyan.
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
fun CopyIcon() {
    // Modifier.size(17.dp) replaces Icon's default 24 dp size; the string is the content
    // description that accessibility services read.
    Icon(
        Icons.Filled.ContentCopy,
        "复制",
        modifier = Modifier.size(17.dp),
        tint = HDSkyCyan,
    )
}
