/*
 * Lists the tasks of one downloader server and turns each row's callbacks into changes to three
 * caller-owned states or into calls to the parent. Selection mode, the selected ids and the ids
 * queued for deletion live in MutableState objects passed in, so writes here recompose the caller
 * too.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloaderServer

@Composable
internal fun DownloaderTaskList(
    server: DownloaderServer,
    tasks: List<DownloadTask>,
    selectionModeState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<String>>,
    pendingDeleteIdsState: MutableState<Set<String>>,
    onControlTasks: (DownloaderServer, DownloadTask?, DownloaderControlAction) -> Unit,
    onOpenTaskDetails: (DownloadTask) -> Unit,
) {
    // Delegated vars write straight through to the caller's state objects, not to local copies.
    var selectionMode by selectionModeState
    var selectedIds by selectedIdsState
    var pendingDeleteIds by pendingDeleteIdsState

    LazyColumn {
        // No key is given, so rows are identified by their position in tasks.
        items(tasks) { task ->
            SwipeTaskRow(
                task,
                selectionMode,
                selectedIds.contains(task.id),
                {
                    // In selection mode a tap toggles the task, otherwise it opens its details
                    if (selectionMode) {
                        // Toggle by id, for example {a, b} becomes {b} on tapping a, and {b, a} on
                        // tapping it again.
                        selectedIds = if (task.id in selectedIds) selectedIds - task.id else selectedIds + task.id
                    } else {
                        onOpenTaskDetails(task)
                    }
                },
                {
                    // Entering selection also selects this task, and adding an id already in the
                    // set leaves the set unchanged.
                    selectionMode = true
                    selectedIds = selectedIds + task.id
                },
                { onControlTasks(server, task, DownloaderControlAction.Toggle) },
                { pendingDeleteIds = pendingDeleteIds + task.id },
            )
        }
    }
}
