/*
 * Shows the same cyan chevron for a group, but takes a plain Boolean. The caller must pass a new
 * value to change the icon and its Chinese content description.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
internal fun SiteTorrentGroupExpandIcon(
    expanded: Boolean
) {
    Icon(
        imageVector = if (expanded) {
            Icons.Filled.ExpandLess
        } else {
            Icons.Filled.ExpandMore
        },
        contentDescription = if (expanded) "收起分集" else "展开分集",
        tint = HDSkyCyan
    )
}
