/*
 * Turns a raw catalog sync progress string into a short one-line label, shows it as small
 * clickable text, and opens a dialog with the full string when tapped. catalogStatusLabel decides
 * both whether anything renders and, through its fallback label, the colour.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted

// Short status label for the catalog sync progress, or null when nothing should be shown.
internal fun catalogStatusLabel(progress: String): String? {
    // Blank or whitespace-only progress hides the status entirely.
    if (progress.isBlank()) return null
    return when {
        // Prefixes are checked top-down and the first match wins, so strings with this prefix stay
        // hidden even though they are not blank.
        progress.startsWith("本机目录已就绪") -> null
        // Strings with this prefix are shown verbatim, while any unrecognised text falls through
        // to the fallback label.
        progress.startsWith("目录同步 ") -> progress
        progress.startsWith("正在准备") -> "目录准备中"
        else -> "目录同步暂缓"
    }
}

@Composable
fun EmbyCatalogSyncStatus(progress: String, modifier: Modifier = Modifier) {
    // A null label returns early, so neither the text nor the dialog is composed.
    val label = catalogStatusLabel(progress) ?: return
    var expanded by remember { mutableStateOf(false) }
    // The muted colour depends on matching the fallback literal exactly, so this string must stay
    // identical to the else branch above.
    val color = if (label == "目录同步暂缓") HDSkyMuted else HDSkyCyan

    Text(
        text = label,
        modifier = modifier
            .clickable { expanded = true }
            .padding(horizontal = 4.dp, vertical = 6.dp),
        color = color,
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )

    // The dialog shows the unshortened progress, and both dismissing and confirming reset
    // expanded.
    if (expanded) {
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {
                TextButton(onClick = { expanded = false }) {
                    Text("知道了")
                }
            },
            title = { Text("目录同步状态") },
            text = { Text(progress) }
        )
    }
}
