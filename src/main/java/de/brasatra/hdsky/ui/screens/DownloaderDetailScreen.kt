package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.HDSkyMuted

/**
 * Detail page for one server. Selection state lives here, while task data and the open detail
 * sheet come from `state`.
 */
@Composable
fun DownloaderDetailScreen(
    server: DownloaderServer,
    state: DownloaderUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenAddTorrent: () -> Unit,
    onOpenFilter: () -> Unit,
    onControlTasks: (String, List<String>, DownloaderTaskAction) -> Unit,
    onEditTasks: (String, List<String>, DownloaderTaskEdit) -> Unit,
    onDeleteTasks: (String, List<String>, TaskDeleteOptions) -> Unit,
    onOpenTaskDetails: (String) -> Unit,
    onCloseTaskDetails: () -> Unit,
    onRefreshTaskDetails: () -> Unit,
    onSelectTaskDetailsTab: (QbTorrentDetailTab) -> Unit,
    onSetQbTorrentOption: (QbTorrentOption, Boolean) -> Unit,
    onQbInfoAction: (QbTorrentInfoCommand) -> Unit,
    onSetQbFilePriority: (List<Int>, Int) -> Unit,
    onAddQbTrackers: (String) -> Unit,
    onEditQbTracker: (String, String) -> Unit,
    onRemoveQbTracker: (String) -> Unit
) {
    val tasks = filteredTasks(server.tasks, state)
    // Selection is reset whenever another server is shown.
    val selectionMode = remember(server.id) { mutableStateOf(false) }
    val selectedIds = remember(server.id) { mutableStateOf<Set<String>>(emptySet()) }
    // These three are not keyed by server.id, so an open menu or pending dialog outlives a server
    // change.
    val menuExpanded = remember { mutableStateOf(false) }
    val pendingDeleteIds = remember { mutableStateOf<List<String>?>(null) }
    val pendingEditKind = remember { mutableStateOf<DownloaderTaskEditKind?>(null) }
    
    // Counts only visible tasks, but actions send all of selectedIds, including ids the current
    // filter hides.
    val selectedTasks = tasks.filter { it.id in selectedIds.value }
    // The isNotEmpty check keeps an empty list from counting as all selected, since all{} on an
    // empty list is true.
    val allSelected = tasks.isNotEmpty() && tasks.all { it.id in selectedIds.value }
    
    // While selecting, Back leaves selection mode first instead of leaving the screen.
    BackHandler(enabled = selectionMode.value) { clearSelection(selectionMode, selectedIds, menuExpanded) }
    
    Column(modifier = Modifier.fillMaxSize()) {
        if (selectionMode.value) {
            SelectionToolbar(
                selectedCount = selectedTasks.size,
                totalUpload = server.stats.uploadSpeed,
                totalDownload = server.stats.downloadSpeed,
                menuExpanded = menuExpanded.value,
                onClose = { clearSelection(selectionMode, selectedIds, menuExpanded) },
                onMenuExpandedChange = { menuExpanded.value = it },
                onStart = { onControlTasks(server.id, selectedIds.value.toList(), DownloaderTaskAction.START); clearSelection(selectionMode, selectedIds, menuExpanded) },
                onPause = { onControlTasks(server.id, selectedIds.value.toList(), DownloaderTaskAction.PAUSE); clearSelection(selectionMode, selectedIds, menuExpanded) },
                onReannounce = { onControlTasks(server.id, selectedIds.value.toList(), DownloaderTaskAction.REANNOUNCE); clearSelection(selectionMode, selectedIds, menuExpanded) },
                onRecheck = { onControlTasks(server.id, selectedIds.value.toList(), DownloaderTaskAction.RECHECK); clearSelection(selectionMode, selectedIds, menuExpanded) },
                onEdit = { pendingEditKind.value = it; menuExpanded.value = false },
                onDelete = { pendingDeleteIds.value = selectedIds.value.toList(); menuExpanded.value = false }
            )
        } else {
            NormalDetailToolbar(
                totalUpload = server.stats.uploadSpeed,
                totalDownload = server.stats.downloadSpeed,
                refreshing = state.refreshing,
                onBack = onBack,
                onRefresh = onRefresh,
                onOpenFilter = onOpenFilter,
                onOpenAddTorrent = onOpenAddTorrent
            )
        }
        // The select-all control also enters selection mode.
        SelectionSummaryBar(tasks, selectedTasks, selectedTasks.size, selectionMode.value, allSelected, state.sort, state.reverse, {
            selectionMode.value = true
            // When every visible task is selected, this clears the whole set, hidden ids too.
            // Otherwise it replaces the set with exactly the visible ids.
            selectedIds.value = if (allSelected) emptySet() else tasks.map { it.id }.toSet()
        })
        if (tasks.isEmpty()) {
            // Separates a server with no tasks from a filter that hides all of them.
            Box(Modifier.fillMaxSize(), Alignment.Center) { Text(if (server.tasks.isEmpty()) "暂无下载任务" else "没有符合筛选条件的任务", color = HDSkyMuted) }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Rows are keyed by detailKeyOf rather than task.id, so the same key is used here
                // and for opening details.
                items(tasks, key = { server.detailKeyOf(it) }) { task ->
                    DownloaderTaskItem(
                        task = task,
                        selectionMode = selectionMode.value,
                        selected = task.id in selectedIds.value,
                        onSelectedChange = { selected -> selectedIds.value = if (selected) selectedIds.value + task.id else selectedIds.value - task.id },
                        onClick = {
                            if (selectionMode.value) {
                                // In selection mode a tap toggles membership instead of opening
                                // details.
                                selectedIds.value = if (task.id in selectedIds.value) selectedIds.value - task.id else selectedIds.value + task.id
                            } else {
                                onOpenTaskDetails(server.detailKeyOf(task))
                            }
                        },
                        onLongClick = { selectionMode.value = true; selectedIds.value = selectedIds.value + task.id },
                        onDoubleClick = { if (!selectionMode.value) onOpenTaskDetails(server.detailKeyOf(task)) },
                        onDelete = { pendingDeleteIds.value = listOf(task.id) },
                        onStart = { onControlTasks(server.id, listOf(task.id), DownloaderTaskAction.START) },
                        onPause = { onControlTasks(server.id, listOf(task.id), DownloaderTaskAction.PAUSE) },
                        onReannounce = { onControlTasks(server.id, listOf(task.id), DownloaderTaskAction.REANNOUNCE) },
                        onRecheck = { onControlTasks(server.id, listOf(task.id), DownloaderTaskAction.RECHECK) }
                    )
                }
            }
        }
    }
    // The ids are fixed when delete is requested. The dialog lists matches from the unfiltered
    // server.tasks, but every captured id is still sent.
    pendingDeleteIds.value?.let { ids ->
        val deleting = server.tasks.filter { it.id in ids }
        // Dismissing only drops the pending delete and keeps the selection. Confirming also ends
        // selection mode.
        DeleteTasksDialog(deleting, { pendingDeleteIds.value = null }) { options ->
            onDeleteTasks(server.id, ids, options)
            pendingDeleteIds.value = null
            clearSelection(selectionMode, selectedIds, menuExpanded)
        }
    }
    // Edits apply to selectedIds as they are at confirm time, not when the dialog opened.
    pendingEditKind.value?.let { kind ->
        TaskEditDialog(kind, server.defaultSavePath, { pendingEditKind.value = null }) { edit ->
            onEditTasks(server.id, selectedIds.value.toList(), edit)
            pendingEditKind.value = null
            clearSelection(selectionMode, selectedIds, menuExpanded)
        }
    }
    // Details loaded for another server are ignored. Sheet controls target that one task and then
    // reload its details.
    state.taskDetails?.takeIf { it.serverId == server.id }?.let { details ->
        QbTorrentToolSheet(
            state = details,
            onClose = onCloseTaskDetails,
            onRefresh = onRefreshTaskDetails,
            onSelectTab = onSelectTaskDetailsTab,
            onSetOption = onSetQbTorrentOption,
            onInfoAction = onQbInfoAction,
            onSetFilePriority = onSetQbFilePriority,
            onAddTrackers = onAddQbTrackers,
            onEditTracker = onEditQbTracker,
            onRemoveTracker = onRemoveQbTracker,
            onControl = { action ->
                onControlTasks(server.id, listOf(details.taskId), action)
                onRefreshTaskDetails()
            }
        )
    }
}
