/*
 * Shows a cyan expand or collapse chevron for a format group. It only reads the shared
 * MutableState, so the icon and its Chinese content description change whenever the caller toggles
 * that state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
internal fun SiteTorrentFormatExpandIcon(
    expanded: MutableState<Boolean>
) {
    Icon(
        imageVector = if (expanded.value) {
            Icons.Filled.ExpandLess
        } else {
            Icons.Filled.ExpandMore
        },
        contentDescription = if (expanded.value) "收起格式分组" else "展开格式分组",
        tint = HDSkyCyan
    )
}
