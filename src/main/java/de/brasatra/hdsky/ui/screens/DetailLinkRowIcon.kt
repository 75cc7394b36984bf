/*
 * Draws the trailing icon of a detail row: an open-in-new icon when the value is a URL, otherwise
 * a copy icon.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
fun DetailLinkRowIcon(isUrl: Boolean) {
    // The icon and its description both switch on isUrl, so the spoken action always matches the
    // picture.
    Icon(
        imageVector = if (isUrl) Icons.Filled.OpenInNew else Icons.Filled.ContentCopy,
        contentDescription = if (isUrl) "打开注释" else "复制注释",
        modifier = Modifier.size(17.dp),
        tint = HDSkyCyan,
    )
}
