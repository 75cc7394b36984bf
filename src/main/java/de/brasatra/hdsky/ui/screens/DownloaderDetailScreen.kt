/*
 * Shows the task list of one downloader server and turns taps on it into callbacks.
 * DownloaderDetailScreen runs the server's tasks through filteredTasks and keeps local state for
 * selection, the action menu and the pending dialogs. It picks the normal toolbar or the selection
 * toolbar from that state. Batch actions send server.id plus the selected task ids to the control,
 * edit or delete callbacks, then reset the state through clearSelection. Delete and edit first
 * store a pending value, and the callback fires only when its dialog confirms. The card, summary
 * bar, metric and speed composables keep no state and only draw their parameters.
 */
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
import de.brasatra.hdsky.model.detailKeyOf
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.HDSkyMuted
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyText
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.formatDownloadBytes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.formatDownloadAddedAt
import de.brasatra.hdsky.model.formatDownloadEta
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.StatusPill
import java.util.Locale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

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
    // The summary counts, the select-all toggle and the list all use this filtered result, not
    // server.tasks. Only the empty-state text and the delete dialog look at the unfiltered list.
    val tasks = filteredTasks(server.tasks, state)
    // Selection is reset whenever another server is shown.
    val selectionMode = remember(server.id) { mutableStateOf(false) }
    // Holds raw task ids, not detailKeyOf keys. Filtering never removes ids from this set. Batch
    // actions send selectedIds.value rather than selectedTasks, so any selected id that the filter
    // now hides is still sent.
    val selectedIds = remember(server.id) { mutableStateOf<Set<String>>(emptySet()) }
    // Unlike the two states above, this and the two pending states use remember without a key.
    // They keep their values when server.id changes.
    val menuExpanded = remember { mutableStateOf(false) }
    // Null means no delete dialog is open. A list holds the ids to confirm: either the whole
    // selection from the menu or the single id from a card.
    val pendingDeleteIds = remember { mutableStateOf<List<String>?>(null) }
    // Null means no edit dialog is open. Otherwise it holds the kind of edit chosen from the batch
    // menu.
    val pendingEditKind = remember { mutableStateOf<DownloaderTaskEditKind?>(null) }
    
    // Keeps list order and only visible tasks. Example: selectedIds {a, b} with b filtered out
    // gives one selected task, and the summary shows a count of 1 with a's size only.
    val selectedTasks = tasks.filter { it.id in selectedIds.value }
    // all on an empty list returns true, so the isNotEmpty check stops an empty list from showing
    // as fully selected.
    val allSelected = tasks.isNotEmpty() && tasks.all { it.id in selectedIds.value }
    
    // Enabled only in selection mode, so system back first leaves selection. Outside selection
    // mode, back goes to outer handlers and not to onBack.
    BackHandler(enabled = selectionMode.value) { clearSelection(selectionMode, selectedIds, menuExpanded) }
    
    Column(modifier = Modifier.fillMaxSize()) {
        if (selectionMode.value) {
            // Start, pause, reannounce and recheck each send a snapshot list of the ids and then
            // clear the selection. Edit and delete only close the menu and set a pending value.
            // The selection stays until the dialog confirms, because the edit confirm reads
            // selectedIds at that moment.
            SelectionToolbar(
                selectedCount = selectedTasks.size,
                uploadSpeed = server.stats.uploadSpeed,
                downloadSpeed = server.stats.downloadSpeed,
                menuExpanded = menuExpanded.value,
                onClose = { clearSelection(selectionMode, selectedIds, menuExpanded) },
                onMenuChange = { menuExpanded.value = it },
                onStart = { onControlTasks(server.id, selectedIds.value.toList(), DownloaderTaskAction.START); clearSelection(selectionMode, selectedIds, menuExpanded) },
                onPause = { onControlTasks(server.id, selectedIds.value.toList(), DownloaderTaskAction.PAUSE); clearSelection(selectionMode, selectedIds, menuExpanded) },
                onReannounce = { onControlTasks(server.id, selectedIds.value.toList(), DownloaderTaskAction.REANNOUNCE); clearSelection(selectionMode, selectedIds, menuExpanded) },
                onRecheck = { onControlTasks(server.id, selectedIds.value.toList(), DownloaderTaskAction.RECHECK); clearSelection(selectionMode, selectedIds, menuExpanded) },
                onEdit = { pendingEditKind.value = it; menuExpanded.value = false },
                onDelete = { pendingDeleteIds.value = selectedIds.value.toList(); menuExpanded.value = false }
            )
        } else {
            NormalDetailToolbar(
                uploadSpeed = server.stats.uploadSpeed,
                downloadSpeed = server.stats.downloadSpeed,
                refreshing = state.refreshing,
                onBack = onBack,
                onRefresh = onRefresh,
                onOpenFilter = onOpenFilter,
                onOpenAddTorrent = onOpenAddTorrent
            )
        }
        // The toggle always turns on selection mode. If every visible task is selected, it empties
        // the whole set, hidden ids included. Otherwise it replaces the set with the visible ids.
        // Example: visible {a, b}, selected {a, c} gives {a, b}, so the hidden c is dropped.
        SelectionSummaryBar(tasks, selectedTasks, selectedTasks.size, selectionMode.value, allSelected, state.sort, state.reverse, {
            selectionMode.value = true
            selectedIds.value = if (allSelected) emptySet() else tasks.map { it.id }.toSet()
        })
        if (tasks.isEmpty()) {
            // The message tells apart a server with no tasks at all from one whose tasks are all
            // filtered out.
            Box(Modifier.fillMaxSize(), Alignment.Center) { Text(if (server.tasks.isEmpty()) "暂无下载任务" else "没有符合筛选条件的任务", color = HDSkyMuted) }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by server.detailKeyOf(task), the same key that opening details
                // passes on, while selection works with task.id.
                items(tasks, key = { server.detailKeyOf(it) }) { task ->
                    DownloaderTaskItem(
                        task = task,
                        selectionMode = selectionMode.value,
                        selected = task.id in selectedIds.value,
                        onSelectedChange = { selected -> selectedIds.value = if (selected) selectedIds.value + task.id else selectedIds.value - task.id },
                        onClick = {
                            if (selectionMode.value) {
                                // In selection mode a tap only toggles membership. Deselecting the
                                // last task leaves an empty set but stays in selection mode, until
                                // close, back or an action clears it.
                                selectedIds.value = if (task.id in selectedIds.value) selectedIds.value - task.id else selectedIds.value + task.id
                            } else {
                                // Outside selection mode a tap opens the details sheet by detail
                                // key, and so does a double tap.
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
    // The tasks for the dialog are looked up in server.tasks, not the filtered list, so selected
    // tasks hidden by the filter still show up. onDeleteTasks gets the stored id list unchanged.
    pendingDeleteIds.value?.let { ids ->
        val deleting = server.tasks.filter { it.id in ids }
        // Dismissing only drops the pending list and keeps the selection. Confirming deletes,
        // drops the pending list and clears the selection.
        DeleteTasksDialog(deleting, { pendingDeleteIds.value = null }) { options ->
            onDeleteTasks(server.id, ids, options)
            pendingDeleteIds.value = null
            // This runs for a single-card delete too, so deleting one card while in selection mode
            // also exits selection and drops every selected id.
            clearSelection(selectionMode, selectedIds, menuExpanded)
        }
    }
    // The dialog gets server.defaultSavePath. On confirm, the edit goes to the ids selected at
    // that moment, not to a list captured when the menu item was chosen.
    pendingEditKind.value?.let { kind ->
        TaskEditDialog(kind, server.defaultSavePath, { pendingEditKind.value = null }) { edit ->
            onEditTasks(server.id, selectedIds.value.toList(), edit)
            pendingEditKind.value = null
            clearSelection(selectionMode, selectedIds, menuExpanded)
        }
    }
    // The takeIf check hides a details sheet whose serverId belongs to another server. Task
    // actions from the sheet go through onControlTasks with the single details.taskId, and then
    // the details are refreshed so the sheet shows the new state.
    state.taskDetails?.takeIf { it.serverId == server.id }?.let { details ->
        QbTorrentToolSheet(
            state = details,
            onDismiss = onCloseTaskDetails,
            onRefresh = onRefreshTaskDetails,
            onSelectTab = onSelectTaskDetailsTab,
            onSetOption = onSetQbTorrentOption,
            onInfoAction = onQbInfoAction,
            onSetFilePriority = onSetQbFilePriority,
            onAddTracker = onAddQbTrackers,
            onEditTracker = onEditQbTracker,
            onRemoveTracker = onRemoveQbTracker,
            onTaskAction = { action ->
                onControlTasks(server.id, listOf(details.taskId), action)
                onRefreshTaskDetails()
            }
        )
    }
}

// Leaves selection mode, drops every selected key and closes the action menu.
private fun clearSelection(
    selectionMode: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    actionMenuOpen: MutableState<Boolean>
) {
    selectionMode.value = false
    selectedKeys.value = emptySet()
    actionMenuOpen.value = false
}

// Enters selection mode and flips whether the key is part of the selection.
private fun toggleSelection(
    selectionMode: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    key: String
) {
    selectionMode.value = true
    selectedKeys.value = if (selectedKeys.value.contains(key)) {
        selectedKeys.value - key
    } else {
        selectedKeys.value + key
    }
}

@Composable
private fun NormalDetailToolbar(
    uploadSpeed: Long,
    downloadSpeed: Long,
    refreshing: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenFilter: () -> Unit,
    onOpenAddTorrent: () -> Unit
) {
    // Back button on the left, then upload and download rates, with refresh, filter and add pushed
    // to the right end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "返回",
                tint = HDSkyText
            )
        }
        DetailSpeedLine(
            vector = Icons.Filled.ArrowUpward,
            speed = uploadSpeed,
            color = HDSkyCyan
        )
        Spacer(Modifier.width(14.dp))
        DetailSpeedLine(
            vector = Icons.Filled.ArrowDownward,
            speed = downloadSpeed,
            color = HDSkyDanger
        )
        // The weighted spacer takes all leftover width, which keeps the three action buttons at
        // the end of the row.
        Spacer(Modifier.weight(1f))
        // Disabled while state.refreshing is true, and a small spinner stands in for the icon, so
        // this button can't start a second refresh while one is running.
        IconButton(onClick = onRefresh, enabled = !refreshing) {
            if (refreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(19.dp),
                    color = HDSkyCyan,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "刷新",
                    tint = HDSkyText
                )
            }
        }
        IconButton(onClick = onOpenFilter) {
            Icon(
                imageVector = Icons.Filled.FilterList,
                contentDescription = "筛选",
                tint = HDSkyText
            )
        }
        IconButton(onClick = onOpenAddTorrent) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "添加",
                tint = HDSkyText
            )
        }
    }
}

@Composable
private fun SelectionToolbar(
    selectedCount: Int,
    uploadSpeed: Long,
    downloadSpeed: Long,
    menuExpanded: Boolean,
    onClose: () -> Unit,
    onMenuChange: (Boolean) -> Unit,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onReannounce: () -> Unit,
    onRecheck: () -> Unit,
    onEdit: (DownloaderTaskEditKind) -> Unit,
    onDelete: () -> Unit,
) {
    // The caller owns the menu's open state through menuExpanded and onMenuChange, so it can close
    // the menu after edit and delete.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClose) { CommunityIcon(kind = CommunityIconKind.Close, size = 21.dp) }
        Text(
            text = "已选 $selectedCount",
            color = HDSkyText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(12.dp))
        DetailSpeedLine(
            vector = Icons.Filled.ArrowUpward,
            speed = uploadSpeed,
            color = HDSkyCyan,
        )
        Spacer(modifier = Modifier.width(9.dp))
        DetailSpeedLine(
            vector = Icons.Filled.ArrowDownward,
            speed = downloadSpeed,
            color = HDSkyDanger,
        )
        Spacer(modifier = Modifier.weight(1f))
        Box {
            // Disabled at a count of 0. The count comes from selectedTasks, so a selection made
            // only of hidden tasks also disables the menu.
            IconButton(
                onClick = { onMenuChange(true) },
                enabled = selectedCount > 0,
            ) { CommunityIcon(kind = CommunityIconKind.More, size = 20.dp) }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { onMenuChange(false) },
            ) {
                // The four control items close the menu first and then fire. Their callbacks clear
                // the selection, which also writes false to the menu state.
                BatchActionMenuItem(
                    "开始/继续",
                    {
                        onMenuChange(false)
                        onStart()
                    },
                    { CommunityIcon(kind = CommunityIconKind.Download, size = 17.dp) },
                )
                BatchActionMenuItem(
                    "暂停",
                    {
                        onMenuChange(false)
                        onPause()
                    },
                    { CommunityIcon(kind = CommunityIconKind.Stop, size = 17.dp) },
                )
                BatchActionMenuItem("重新汇报", {
                    onMenuChange(false)
                    onReannounce()
                })
                BatchActionMenuItem("重新校验", {
                    onMenuChange(false)
                    onRecheck()
                })
                // The edit items don't call onMenuChange themselves. The screen's onEdit closes
                // the menu and opens the edit dialog.
                BatchActionMenuItem("更改路径", {
                    onEdit(DownloaderTaskEditKind.PATH)
                })
                BatchActionMenuItem("更改分类", {
                    onEdit(DownloaderTaskEditKind.CATEGORY)
                })
                BatchActionMenuItem("编辑标签", {
                    onEdit(DownloaderTaskEditKind.TAGS)
                })
                BatchActionMenuItem("种子限速", {
                    onEdit(DownloaderTaskEditKind.LIMIT)
                })
                Divider()
                // onDelete is passed directly, and the screen's handler both closes the menu and
                // stores the pending ids.
                BatchActionMenuItem(
                    "删除选中",
                    onDelete,
                    {
                        CommunityIcon(
                            kind = CommunityIconKind.Delete,
                            size = 17.dp,
                            tint = HDSkyDanger,
                        )
                    },
                    true,
                )
            }
        }
    }
}

// Summary bar above the download list: counts and sizes of all or selected tasks, plus the sort order.
@Composable
private fun SelectionSummaryBar(
    tasks: List<DownloadTask>,
    selectedTasks: List<DownloadTask>,
    selectedCount: Int,
    selectionMode: Boolean,
    allSelected: Boolean,
    sort: DownloadSort,
    reverse: Boolean,
    onToggleAll: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyCyan.copy(alpha = 0.18f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In selection mode the bar shows the select-all toggle and the selected totals.
            // Otherwise it shows the count and total size of all visible tasks.
            if (selectionMode) {
                IconButton(onClick = onToggleAll, modifier = Modifier.size(34.dp)) {
                    SelectAllIconContent(allSelected = allSelected)
                }
                Text("已选数量：$selectedCount", color = HDSkyText, fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                // The size is the sum of totalSize over the selected visible tasks, formatted by
                // formatDownloadBytes. An empty selection sums to 0.
                Text("已选大小：${formatDownloadBytes(selectedTasks.sumOf { it.totalSize })}", color = HDSkyText, fontSize = 12.sp)
            } else {
                Text("数量：${tasks.size}", color = HDSkyText, fontSize = 13.sp)
                Spacer(Modifier.width(16.dp))
                Text("总大小：${formatDownloadBytes(tasks.sumOf { it.totalSize })}", color = HDSkyText, fontSize = 13.sp)
            }
            Spacer(Modifier.weight(1f))
            // The sort label and an optional reverse suffix show in both modes. The bar only
            // displays the sort; it doesn't change it.
            Text("排序：${sort.label}${if (reverse) " · 逆序" else ""}", color = HDSkyMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Derives one colour from filterStatusForTask: downloading is gold, seeding or uploading is cyan,
 * error is danger red, and any other status is muted. The status pill and the progress bar share
 * that colour.
 */
@Composable
fun DownloadTaskCard(
    task: DownloadTask,
    selectionMode: Boolean,
    selected: Boolean,
) {
    val filterStatus = filterStatusForTask(task)
    val color = when (filterStatus) {
        DownloadFilterStatus.DOWNLOADING -> HDSkyGold
        DownloadFilterStatus.SEEDING, DownloadFilterStatus.UPLOADING -> HDSkyCyan
        DownloadFilterStatus.ERROR -> HDSkyDanger
        else -> HDSkyMuted
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.7f)),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // The check icon appears only in selection mode, and it is filled and cyan when
                // the task is selected.
                if (selectionMode) {
                    Icon(
                        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = "选择种子",
                        tint = if (selected) HDSkyCyan else HDSkyMuted,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(20.dp),
                    )
                }
                Text(
                    task.title,
                    color = HDSkyText,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusPill(filterStatus.label, color)
                // A blank category shows no pill, so the row then holds only the status and the
                // added time.
                if (task.category.isNotBlank()) {
                    StatusPill(task.category, HDSkyCyan)
                }
                Text(
                    formatDownloadAddedAt(task.addedAtSeconds),
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.weight(1f))
                // The percentage is cut off, not rounded. Example: progress 0.999 × 100 = 99.9,
                // and toInt gives 99%.
                Text("${(task.progress * 100).toInt()}%", color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            LinearProgressIndicator(
                progress = task.progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(9.dp)),
                color = color,
                trackColor = HDSkyLine,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TaskMetric("↑ ${task.uploadedSize.formatDownloadBytes()}", task.uploadSpeed.formatDownloadRate())
                TaskMetric("↓ ${task.completedSize.formatDownloadBytes()}", task.downloadSpeed.formatDownloadRate())
                // Locale.US keeps a dot as the decimal mark, so 1.456 shows as "1.46". A ratio of
                // zero or less shows "0.00".
                TaskMetric("比例", if (task.ratio > 0f) "%.2f".format(Locale.US, task.ratio) else "0.00")
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The remaining size is total minus completed, clamped at 0. Example: total 100,
                // completed 120 gives -20, shown as 0.
                TaskMetric("剩余", (task.totalSize - task.completedSize).coerceAtLeast(0).formatDownloadBytes())
                TaskMetric("剩余时间", task.etaSeconds.formatDownloadEta())
                TaskMetric("连接", task.peers)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Storage, contentDescription = null, tint = HDSkyMuted, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                // A blank save path shows a placeholder text instead of an empty row.
                Text(task.savePath.ifBlank { "保存路径未知" }, color = HDSkyMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.weight(1f))
                // Tags show only when they are not blank and not equal to the literal "无标签".
                if (task.tags.isNotBlank() && task.tags != "无标签") {
                    Text(task.tags, color = HDSkyMuted, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun TaskMetric(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = HDSkyMuted, fontSize = 11.sp)
        Text(value, color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DetailSpeedLine(vector: ImageVector, speed: Long, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        Icon(vector, contentDescription = null, modifier = Modifier.size(15.dp), tint = color)
        Text(speed.formatDownloadRate(), color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

private fun updateStringSet(state: MutableState<Set<String>>, set: Set<String>) { state.value = set }
private fun updateStringList(state: MutableState<List<String>>, list: List<String>) { state.value = list }
private fun updateEditKind(state: MutableState<DownloaderTaskEditKind>, kind: DownloaderTaskEditKind) { state.value = kind }
