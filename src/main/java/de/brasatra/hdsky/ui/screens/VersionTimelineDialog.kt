/*
 * Decides whether switching between two versions of a title should offer to rebuild the timeline,
 * using edition tags in the names and the difference in duration, and shows a two-button dialog
 * for that choice.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlin.math.abs

/** 以媒体时长与版本属性粗判是否重建时间轴。 */
fun needsTimelineChoice(oldMs: Long, newMs: Long, oldName: String, newName: String): Boolean {
    val tagRegex = Regex("(?i)(director|extended|unrated|theatrical|加长|导演|院线)")
    val oldTag = tagRegex.find(oldName)?.value?.lowercase()
    val newTag = tagRegex.find(newName)?.value?.lowercase()
    // Compares the first tag found in each name, lowercased, so two names without a tag count as
    // equal.
    if (oldTag != newTag) return true
    // The tolerance is 2% of the old length, with a floor of 60 s; for example, a 7,200,000 ms
    // film allows 144,000 ms. A duration of zero or less skips the check.
    if (oldMs > 0 && newMs > 0 && abs(oldMs - newMs) > maxOf(60_000L, oldMs / 50)) return true
    return false
}

@Composable
fun VersionTimelineDialog(onDismiss: () -> Unit, onRestart: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onRestart) { Text("重建") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("保留") } },
        title = { Text("版本不同") },
        text = { Text("新旧版本的时间轴可能不一致，是否重建时间轴？") },
    )
}
