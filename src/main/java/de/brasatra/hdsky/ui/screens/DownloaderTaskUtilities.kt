/*
 * Supports the downloader task screen by sorting tasks into status-filter buckets, filtering and
 * ordering the task list from a DownloaderUiState, and showing the delete and edit dialogs.
 * filteredTasks calls filterStatusForTask for the status filter, applies the text filters, and
 * then sorts. Each dialog keeps its own form state with remember and reports a result only through
 * onConfirm. Neither dialog closes itself on confirm, so the caller has to stop showing it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

// Buckets a task for the status filter; earlier checks take precedence.
internal fun filterStatusForTask(task: DownloadTask): DownloadFilterStatus {
    // The raw status is lowercased so mixed-case values such as "pausedUP" or "stalledDL" match
    // the lowercase substrings checked below.
    val raw = task.rawStatus.lowercase()
    return when {
        // Error wins over everything else: a task whose status is PAUSED but whose raw status
        // contains "missing" still lands in ERROR.
        task.status == DownloadTaskStatus.ERROR || raw.contains("error") || raw.contains("missing") -> DownloadFilterStatus.ERROR
        task.status == DownloadTaskStatus.CHECKING || raw.contains("checking") -> DownloadFilterStatus.CHECKING
        task.status == DownloadTaskStatus.QUEUED || raw.contains("queued") || raw.contains("pending") -> DownloadFilterStatus.QUEUED
        // The raw paused states are checked before the generic PAUSED branch, so an explicit
        // "pausedDL" stays PAUSED_DOWNLOADING even when progress is 1.0.
        raw.contains("pausedup") -> DownloadFilterStatus.PAUSED_UPLOADING
        raw.contains("pauseddl") -> DownloadFilterStatus.PAUSED_DOWNLOADING
        // This fallback applies only when the raw text named neither paused state. Progress at or
        // above 0.999 counts as finished, so 0.9995 gives PAUSED_UPLOADING and 0.99 gives
        // PAUSED_DOWNLOADING.
        task.status == DownloadTaskStatus.PAUSED -> if (task.progress >= 0.999f) DownloadFilterStatus.PAUSED_UPLOADING else DownloadFilterStatus.PAUSED_DOWNLOADING
        // COMPLETED tasks share the SEEDING bucket, and the whole branch is tested before
        // UPLOADING.
        task.status == DownloadTaskStatus.SEEDING || task.status == DownloadTaskStatus.COMPLETED -> DownloadFilterStatus.SEEDING
        // The raw values here must match exactly, unlike the substring checks elsewhere, so only
        // "uploading" or "forcedup" qualify.
        task.status == DownloadTaskStatus.UPLOADING || raw == "uploading" || raw == "forcedup" -> DownloadFilterStatus.UPLOADING
        task.status == DownloadTaskStatus.DOWNLOADING || raw.contains("downloading") || raw.contains("stalleddl") || raw.contains("metadl") -> DownloadFilterStatus.DOWNLOADING
        else -> DownloadFilterStatus.OTHER
    }
}

@Composable
fun DeleteTasksDialog(tasks: List<DownloadTask>, onDismiss: () -> Unit, onConfirm: (TaskDeleteOptions) -> Unit) {
    // Reannouncing is on by default and every destructive option starts off. These values persist
    // across recompositions but reset whenever the dialog leaves composition.
    var reannounce by remember { mutableStateOf(true) }
    var deleteFilesWithoutSeeds by remember { mutableStateOf(false) }
    var includeSeeding by remember { mutableStateOf(false) }
    var deleteFiles by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onConfirm(
                        TaskDeleteOptions(
                            reannounceBeforeDelete = reannounce,
                            deleteFilesWithoutSeeds = deleteFilesWithoutSeeds,
                            deleteSeedingTasks = includeSeeding,
                            deleteFiles = deleteFiles,
                        ),
                    )
                },
            ) {
                deleteConfirmLabel()
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { deleteCancelLabel() } },
        title = { Text("删除种子(${tasks.size})") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The summary sits on a surfaceVariant card, which sets it apart from the option
                // switches below.
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                    deleteTasksSummary(tasks)
                }
                // Each row writes straight into its local state. Nothing reaches the caller until
                // the confirm button builds TaskDeleteOptions from all four values.
                DeleteOptionRow("删除前重新汇报", reannounce) { reannounce = it }
                DeleteOptionRow("无辅种则删除文件", deleteFilesWithoutSeeds) { deleteFilesWithoutSeeds = it }
                DeleteOptionRow("同时删除辅种", includeSeeding) { includeSeeding = it }
                DeleteOptionRow("同时删除文件", deleteFiles) { deleteFiles = it }
            }
        },
    )
}

@Composable
private fun DeleteOptionRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Giving the label weight(1f) takes up the free width and pushes the Switch to the row's end
    // edge.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = HDSkyText)
        // The switch is controlled: it shows the checked value it is given and changes only once
        // the caller feeds the new value back.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun TaskEditDialog(kind: DownloaderTaskEditKind, defaultSavePath: String = "", onDismiss: () -> Unit, onConfirm: (DownloaderTaskEdit) -> Unit) {
    // Both fields start empty rather than holding the task's current values. secondaryValue is
    // shown and edited only for LIMIT, but it is always passed to onConfirm, trimmed.
    var value by remember { mutableStateOf("") }
    var secondaryValue by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = kind == DownloaderTaskEditKind.LIMIT || value.isNotBlank(),
                onClick = {
                    onConfirm(
                        DownloaderTaskEdit(
                            kind = kind,
                            value = value.trim(),
                            secondaryValue = secondaryValue.trim(),
                        ),
                    )
                },
            ) { taskEditConfirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { taskEditCancelLabel() } },
        title = { Text(kind.label) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each kind picks its own input layout. Because this when is used as a statement,
                // adding a kind without a branch just renders no input.
                when (kind) {
                    DownloaderTaskEditKind.PATH -> {
                        OutlinedTextField(value = value, onValueChange = { value = it }, singleLine = true, label = { pathFieldLabel() })
                        // With no known default path, a hint is shown instead of the shortcut
                        // button.
                        if (defaultSavePath.isNotBlank()) {
                            // Tapping the button replaces anything already typed with the default
                            // path.
                            TextButton(onClick = { value = defaultSavePath }, modifier = Modifier.fillMaxWidth()) {
                                defaultSavePathLabel(defaultSavePath)
                            }
                        } else {
                            Text("暂未获取 qB 默认保存位置，请先刷新下载器", color = HDSkyMuted, fontSize = 11.sp)
                        }
                    }
                    DownloaderTaskEditKind.CATEGORY -> OutlinedTextField(value = value, onValueChange = { value = it }, singleLine = true, label = { categoryFieldLabel() })
                    DownloaderTaskEditKind.TAGS -> OutlinedTextField(value = value, onValueChange = { value = it }, singleLine = true, label = { tagsFieldLabel() })
                    // LIMIT can be confirmed with both fields blank, because the confirm button's
                    // enabled check exempts this kind.
                    DownloaderTaskEditKind.LIMIT -> {
                        OutlinedTextField(value = value, onValueChange = { value = it }, singleLine = true, label = { limitFieldLabel() })
                        OutlinedTextField(value = secondaryValue, onValueChange = { secondaryValue = it }, singleLine = true, label = { limitSecondaryFieldLabel() })
                    }
                }
            }
        },
    )
}

/**
 * Every filter is combined with AND, and a blank text filter or the ALL status turns its own check
 * off. All text matches are case-insensitive substring matches.
 */
internal fun filteredTasks(tasks: List<DownloadTask>, state: DownloaderUiState): List<DownloadTask> {
    val filtered = tasks
        .filter {
            // The query is tested against title, category, tags, save path and tracker address.
            // For example, the query "hd" keeps a task titled "HDMovie" even when no other field
            // matches.
            state.query.isBlank() || (listOf(it.title, it.category, it.tags, it.savePath) + it.trackerAddress).any { value -> value.contains(state.query, ignoreCase = true) }
        }
        .filter { state.statusFilter == DownloadFilterStatus.ALL || filterStatusForTask(it) == state.statusFilter }
        .filter { state.categoryFilter.isBlank() || it.category.contains(state.categoryFilter, ignoreCase = true) }
        .filter { state.tagFilter.isBlank() || it.tags.contains(state.tagFilter, ignoreCase = true) }
        .filter { state.savePathFilter.isBlank() || it.savePath.contains(state.savePathFilter, ignoreCase = true) }
        .filter { state.trackerFilter.isBlank() || it.trackerAddress.contains(state.trackerFilter, ignoreCase = true) }
    // Each sort uses a stable Kotlin sort, so tasks with equal keys keep their order from the
    // filtering step.
    val sorted = when (state.sort) {
        // The newest tasks come first because the larger addedAtSeconds values sort to the front.
        DownloadSort.ADDED_TIME -> filtered.sortedByDescending { it.addedAtSeconds }
        // Titles are lowercased for comparison only, so "abc" and "Abc" sort as equal keys.
        DownloadSort.NAME -> filtered.sortedBy { it.title.lowercase() }
        DownloadSort.SIZE -> filtered.sortedByDescending { it.totalSize }
        DownloadSort.PROGRESS -> filtered.sortedByDescending { it.progress }
    }
    // Reversing flips the chosen direction, so with ADDED_TIME the oldest task comes first.
    // asReversed returns a reversed view over the sorted list instead of building a new one.
    return if (state.reverse) sorted.asReversed() else sorted
}
