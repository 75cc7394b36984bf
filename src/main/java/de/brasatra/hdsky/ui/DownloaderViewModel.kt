/*
 * Keeps the list of download servers stored on the device in one UI state flow. On each refresh it
 * merges every server's live snapshot into its stored config, and it sends task commands through a
 * client cached per server. The list is saved through store.save after adding, deleting or
 * importing servers. Live fields such as connection, stats and tasks are refilled by refreshIds
 * and are stripped before a config is compared for client reuse. Task commands go through
 * onServer, which reports success or error and then refreshes that server. Detail-sheet commands
 * go through onDetails, which reloads the open sheet afterwards.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.DownloaderAddRequest
import de.brasatra.hdsky.data.DownloaderClient
import de.brasatra.hdsky.data.DownloaderServerStore
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.data.QbittorrentClient
import de.brasatra.hdsky.data.ServerSettings
import de.brasatra.hdsky.data.backupCloudDownloaderConfigs
import de.brasatra.hdsky.data.deleteCloudDownloaderConfigs
import de.brasatra.hdsky.data.downloadCloudDownloaderConfigs
import de.brasatra.hdsky.data.downloaderClientFor
import de.brasatra.hdsky.data.fetchCloudDownloaderConfigs
import de.brasatra.hdsky.data.normalizeDownloaderUrl
import de.brasatra.hdsky.data.toLocalDownloaderServer
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloaderAnalytics
import de.brasatra.hdsky.model.DownloaderCategoryStat
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderSpeedSample
import de.brasatra.hdsky.model.DownloaderStats
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskDetailsState
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.ResourceSubPage
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.screens.filterStatusForTask
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The user's own qBittorrent / Transmission servers: the stored list, a refresh of each server's
 * state, task control and the qBittorrent detail sheet. Server configs live on this device
 * ([DownloaderServerStore]) and can be backed up to the portal.
 */
class DownloaderViewModel(application: Application) : AndroidViewModel(application) {
    private val store = DownloaderServerStore(application)
    private val api = PortalApi(application, ServerSettings.portalUrl)
    /**
     * Maps a server id to the config its client was built from, paired with the client. The map is
     * locked because clientFor is also called from loadServer on IO threads.
     */
    private val clients = HashMap<String, Pair<DownloaderServer, DownloaderClient>>()
    private val _state = MutableStateFlow(DownloaderUiState(servers = store.load()))
    val state: StateFlow<DownloaderUiState> = _state.asStateFlow()
    private var refreshJob: Job? = null

    /**
     * Blanks every live field, so two copies of one server that differ only in stats or tasks
     * compare equal, while a change to url, login or other settings does not.
     */
    private fun configOf(server: DownloaderServer) = server.copy(
        connected = false, version = "", error = "", stats = DownloaderStats(), analytics = DownloaderAnalytics(),
        tasks = emptyList(), defaultSavePath = "",
    )

    /**
     * Reuses the cached client only while the stored config still matches. Otherwise it builds a
     * new client and overwrites the cache entry for that id.
     */
    private fun clientFor(server: DownloaderServer): DownloaderClient = synchronized(clients) {
        val config = configOf(server)
        clients[server.id]?.takeIf { it.first == config }?.second
            ?: downloaderClientFor(config).also { clients[server.id] = config to it }
    }

    /**
     * Returns null both for a null id and for an id that is no longer in the list.
     */
    private fun server(id: String?): DownloaderServer? = _state.value.servers.firstOrNull { it.id == id }

    private fun fail(error: Throwable) {
        // A null or blank exception message falls back to "操作失败".
        _state.update { it.copy(error = error.message?.takeIf { m -> m.isNotBlank() } ?: "操作失败") }
    }

    // Pages, dialogs and filters -------------------------------------------------------------

    fun selectPage(page: ResourceSubPage) = _state.update { it.copy(selectedPage = page) }
    fun toggleAnalytics() = _state.update { it.copy(showAnalytics = !it.showAnalytics) }
    fun openAddServer() = _state.update { it.copy(addServerVisible = true) }
    fun closeAddServer() = _state.update { it.copy(addServerVisible = false) }
    fun openDetail(id: String) = _state.update { it.copy(detailServerId = id, taskDetails = null) }
    fun closeDetail() = _state.update { it.copy(detailServerId = null, taskDetails = null, addTorrentVisible = false, filterVisible = false) }
    fun openAddTorrent() = _state.update { it.copy(addTorrentVisible = true) }
    fun closeAddTorrent() = _state.update { it.copy(addTorrentVisible = false) }
    fun openFilter() = _state.update { it.copy(filterVisible = true) }
    fun closeFilter() = _state.update { it.copy(filterVisible = false) }
    fun setQuery(query: String) = _state.update { it.copy(query = query) }
    fun setSort(sort: DownloadSort) = _state.update { it.copy(sort = sort) }
    fun setReverse(reverse: Boolean) = _state.update { it.copy(reverse = reverse) }
    fun setStatusFilter(status: DownloadFilterStatus) = _state.update { it.copy(statusFilter = status) }
    fun setCategoryFilter(value: String) = _state.update { it.copy(categoryFilter = value) }
    fun setTagFilter(value: String) = _state.update { it.copy(tagFilter = value) }
    fun setSavePathFilter(value: String) = _state.update { it.copy(savePathFilter = value) }
    fun setTrackerFilter(value: String) = _state.update { it.copy(trackerFilter = value) }
    fun resetFilter() = _state.update {
        it.copy(
            query = "", sort = DownloadSort.ADDED_TIME, reverse = false, statusFilter = DownloadFilterStatus.ALL,
            categoryFilter = "", tagFilter = "", savePathFilter = "", trackerFilter = "",
        )
    }
    fun consumeMessage() = _state.update { it.copy(message = null) }
    fun consumeError() = _state.update { it.copy(error = null) }

    // Servers --------------------------------------------------------------------------------

    fun addServer(
        kind: DownloaderKind,
        name: String,
        baseUrl: String,
        username: String,
        password: String,
        apiToken: String,
        ignoreSsl: Boolean,
    ) {
        // The URL is normalized before the blank check, so input that normalizes to blank is
        // rejected with an error and nothing is saved.
        val url = normalizeDownloaderUrl(baseUrl)
        if (url.isBlank()) {
            _state.update { it.copy(error = "请填写服务器地址") }
            return
        }
        // Gets a fresh random id. A blank name falls back to the kind's label, and the default
        // flag is set only when the list was empty.
        val server = DownloaderServer(
            id = UUID.randomUUID().toString(),
            kind = kind,
            name = name.trim().ifBlank { kind.label },
            url = url,
            username = username.trim(),
            password = password,
            apiToken = apiToken.trim(),
            ignoreSsl = ignoreSsl,
            isDefault = _state.value.servers.isEmpty(),
        )
        // The state is updated before the save, so the saved list includes the new server. After
        // that, only the new server is polled.
        _state.update { it.copy(servers = it.servers + server, addServerVisible = false, message = "已添加下载器 ${server.name}") }
        store.save(_state.value.servers)
        refreshServers(listOf(server.id))
    }

    /** Removes the local config only; the server's own tasks stay as they are. */
    fun deleteServer(id: String) {
        // Drops the cached client, so a later server reusing the id cannot pick it up.
        synchronized(clients) { clients.remove(id) }
        // The detail sheet and the task sheet close if they belong to the removed server. Sheets
        // of other servers stay open.
        _state.update { state ->
            state.copy(
                servers = state.servers.filterNot { it.id == id },
                detailServerId = state.detailServerId.takeIf { it != id },
                taskDetails = state.taskDetails?.takeIf { it.serverId != id },
            )
        }
        store.save(_state.value.servers)
    }

    fun refresh() {
        _state.update { it.copy(refreshing = true) }
        val previous = refreshJob
        // Each manual refresh waits for the job before it (a poll or an earlier refresh), so
        // refreshes run one after another, never overlapping.
        refreshJob = viewModelScope.launch {
            previous?.join()
            refreshAll()
            _state.update { it.copy(refreshing = false) }
        }
    }

    /** The 3-second poll; skipped while a refresh is still running. */
    fun autoRefresh() {
        // Also skips while a manual refresh is waiting or running, because both kinds of job are
        // stored in refreshJob.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch { refreshAll() }
    }

    private suspend fun refreshAll() {
        val detailId = _state.value.detailServerId
        // With a server open only that one is polled; the home list polls all of them.
        val ids = _state.value.servers.map { it.id }.filter { detailId == null || it == detailId }
        refreshIds(ids)
    }

    private fun refreshServers(ids: List<String>) {
        viewModelScope.launch { refreshIds(ids) }
    }

    private suspend fun refreshIds(ids: List<String>) {
        // All requested servers load in parallel on IO, and each result carries its server's id.
        val results = withContext(Dispatchers.IO) {
            _state.value.servers.filter { it.id in ids }.map { server -> async { loadServer(server) } }.awaitAll()
        }.associateBy { it.id }
        // Results are merged into the latest state, not into the list read before loading. Servers
        // deleted meanwhile stay gone, and config edits made meanwhile are kept, because withLive
        // copies only the live fields.
        _state.update { state ->
            state.copy(servers = state.servers.map { current -> results[current.id]?.let { current.withLive(it) } ?: current })
        }
    }

    /**
     * Copies exactly the fields that configOf blanks, so config fields of the current entry stay
     * as they are.
     */
    private fun DownloaderServer.withLive(live: DownloaderServer) = copy(
        connected = live.connected, version = live.version, error = live.error, stats = live.stats,
        analytics = live.analytics, tasks = live.tasks, defaultSavePath = live.defaultSavePath,
    )

    private suspend fun loadServer(server: DownloaderServer): DownloaderServer = try {
        val snapshot = clientFor(server).snapshot()
        // Counts tasks per filter bucket once and reads every stat count from that map. A missing
        // bucket counts as 0.
        val buckets = snapshot.tasks.groupingBy { filterStatusForTask(it) }.eachCount()
        // Appends the current speeds to the earlier samples and keeps the newest 24. For example,
        // with 24 samples stored, the oldest one drops out.
        val samples = (server.analytics.speedSamples + DownloaderSpeedSample(snapshot.stats.downloadSpeed, snapshot.stats.uploadSpeed))
            .takeLast(SPEED_SAMPLES)
        server.copy(
            connected = true,
            version = snapshot.version,
            error = "",
            defaultSavePath = snapshot.defaultSavePath,
            tasks = snapshot.tasks,
            stats = snapshot.stats.copy(
                torrentTotal = snapshot.tasks.size,
                uploading = buckets[DownloadFilterStatus.UPLOADING] ?: 0,
                downloading = buckets[DownloadFilterStatus.DOWNLOADING] ?: 0,
                seeding = buckets[DownloadFilterStatus.SEEDING] ?: 0,
                paused = (buckets[DownloadFilterStatus.PAUSED_UPLOADING] ?: 0) + (buckets[DownloadFilterStatus.PAUSED_DOWNLOADING] ?: 0),
                queued = buckets[DownloadFilterStatus.QUEUED] ?: 0,
                errors = buckets[DownloadFilterStatus.ERROR] ?: 0,
            ),
            analytics = DownloaderAnalytics(
                categoryStats = categoryStats(snapshot.tasks),
                allTimeDownload = snapshot.allTimeDownload,
                allTimeUpload = snapshot.allTimeUpload,
                sessionDownload = snapshot.sessionDownload,
                sessionUpload = snapshot.sessionUpload,
                speedSamples = samples,
            ),
        )
    } catch (e: Exception) {
        // On failure, stats are reset but tasks, analytics and the default save path keep their
        // last values.
        server.copy(connected = false, version = "", error = e.message ?: "无法连接下载器", stats = DownloaderStats())
    }

    // Cloud backup of server configs ----------------------------------------------------------

    /** Opens the cloud list; this device's servers are backed up first, so the list includes them. */
    fun openCloudDownloaderManager() {
        // The dialog opens at once with the loading flag set. A failure clears that flag and
        // reports the error, but the dialog stays open.
        _state.update { it.copy(cloudDialogVisible = true, cloudLoading = true, cloudSelectedIds = emptySet()) }
        viewModelScope.launch {
            try {
                val local = _state.value.servers
                // Backs up before fetching, so the fetched list already holds this device's
                // servers. With no local servers, the backup is skipped.
                if (local.isNotEmpty()) api.backupCloudDownloaderConfigs(local)
                val configs = api.fetchCloudDownloaderConfigs()
                _state.update { it.copy(cloudConfigs = configs, cloudLoading = false) }
            } catch (e: Exception) {
                _state.update { it.copy(cloudLoading = false) }
                fail(e)
            }
        }
    }

    fun closeCloudDownloaderManager() = _state.update { it.copy(cloudDialogVisible = false, cloudSelectedIds = emptySet()) }

    fun toggleCloudDownloaderSelection(id: Long) = _state.update {
        it.copy(cloudSelectedIds = if (id in it.cloudSelectedIds) it.cloudSelectedIds - id else it.cloudSelectedIds + id)
    }

    /** Imports the ticked cloud configs; one matching a local server (kind, url, user) replaces it in place. */
    fun downloadSelectedCloudDownloaders() {
        val ids = _state.value.cloudSelectedIds.toList()
        // With nothing ticked, no request is sent and no loading flag is set.
        if (ids.isEmpty()) return
        _state.update { it.copy(cloudLoading = true) }
        viewModelScope.launch {
            try {
                val configs = api.downloadCloudDownloaderConfigs(ids)
                val servers = _state.value.servers.toMutableList()
                configs.forEach { config ->
                    val index = servers.indexOfFirst {
                        it.kind == config.kind && it.url == normalizeDownloaderUrl(config.url) && it.username == config.username
                    }
                    if (index >= 0) {
                        // A replaced server keeps its local id, api token and ignore-SSL setting.
                        // All other fields come from the cloud config.
                        servers[index] = config.toLocalDownloaderServer(servers[index].id)
                            .copy(apiToken = servers[index].apiToken, ignoreSsl = servers[index].ignoreSsl)
                    } else {
                        servers += config.toLocalDownloaderServer()
                    }
                }
                // The whole server list is replaced by the merged copy, then saved, then every
                // server is refreshed.
                _state.update {
                    it.copy(servers = servers, cloudLoading = false, cloudSelectedIds = emptySet(), message = "已导入 ${configs.size} 个下载器配置")
                }
                store.save(servers)
                refreshIds(servers.map { it.id })
            } catch (e: Exception) {
                _state.update { it.copy(cloudLoading = false) }
                fail(e)
            }
        }
    }

    fun deleteSelectedCloudDownloaders() {
        val ids = _state.value.cloudSelectedIds.toList()
        if (ids.isEmpty()) return
        _state.update { it.copy(cloudLoading = true) }
        viewModelScope.launch {
            try {
                api.deleteCloudDownloaderConfigs(ids)
                // The list is fetched again after the delete, so the dialog shows the server's
                // view of what is left.
                val configs = api.fetchCloudDownloaderConfigs()
                _state.update {
                    it.copy(cloudConfigs = configs, cloudLoading = false, cloudSelectedIds = emptySet(), message = "已删除 ${ids.size} 个云端配置")
                }
            } catch (e: Exception) {
                _state.update { it.copy(cloudLoading = false) }
                fail(e)
            }
        }
    }

    // Tasks ----------------------------------------------------------------------------------

    private fun onServer(serverId: String?, success: String?, block: suspend (DownloaderServer, DownloaderClient) -> Unit) {
        // An unknown id sets an error and launches nothing, so neither the block nor the refresh
        // runs.
        val server = server(serverId) ?: run {
            _state.update { it.copy(error = "下载器不存在") }
            return
        }
        viewModelScope.launch {
            try {
                // The server object is captured before launch, so the block sees its tasks as they
                // were when the command was issued.
                block(server, clientFor(server))
                if (success != null) _state.update { it.copy(message = success) }
            } catch (e: Exception) {
                fail(e)
            }
            // Runs after both success and failure, so the list shows the server's real state
            // either way.
            refreshIds(listOf(server.id))
        }
    }

    /** Adds to the open server: a magnet/http link, or the picked .torrent file. */
    fun addTorrent(torrentUrl: String, torrentUri: Uri?, savePath: String, startPaused: Boolean) {
        // At least a link or a file is needed. When both are given, the file wins, because urls is
        // sent empty whenever bytes were read.
        if (torrentUrl.isBlank() && torrentUri == null) {
            _state.update { it.copy(error = "请输入磁力链接或选择种子文件") }
            return
        }
        _state.update { it.copy(addTorrentVisible = false) }
        onServer(_state.value.detailServerId, "已添加种子") { _, client ->
            val bytes = torrentUri?.let { uri ->
                withContext(Dispatchers.IO) {
                    // A stream that cannot be opened gives null, which turns into the "无法读取种子文件"
                    // error through onServer.
                    getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw IllegalStateException("无法读取种子文件")
            }
            client.add(
                DownloaderAddRequest(
                    urls = if (bytes == null) torrentUrl.trim() else "",
                    torrentBytes = bytes,
                    fileName = torrentUri?.lastPathSegment?.substringAfterLast('/')?.ifBlank { null } ?: "upload.torrent",
                    savePath = savePath.trim(),
                    paused = startPaused,
                )
            )
        }
    }

    fun controlTasks(clientId: String, hashes: List<String>, action: DownloaderTaskAction) {
        if (hashes.isEmpty()) return
        val label = when (action) {
            DownloaderTaskAction.START -> "开始"
            DownloaderTaskAction.PAUSE -> "暂停"
            DownloaderTaskAction.REANNOUNCE -> "重新汇报"
            DownloaderTaskAction.RECHECK -> "重新校验"
        }
        // For example, pausing 3 hashes gives the message "已暂停 3 个种子".
        onServer(clientId, "已$label ${hashes.size} 个种子") { _, client -> client.control(hashes, action) }
    }

    fun editTasks(clientId: String, hashes: List<String>, edit: DownloaderTaskEdit) {
        // An invalid edit is reported before any request, and no refresh follows.
        val problem = taskEditProblem(edit)
        if (problem != null) {
            _state.update { it.copy(error = problem) }
            return
        }
        onServer(clientId, "已${edit.kind.label}") { server, client ->
            val tasks = server.tasks.filter { it.id in hashes }.ifEmpty { hashes.map { DownloadTask(id = it, title = "") } }
            client.edit(tasks, edit)
        }
    }

    fun deleteTasks(clientId: String, hashes: List<String>, options: TaskDeleteOptions) {
        if (hashes.isEmpty()) return
        // success is null here because the count is known only after planning. The block sets the
        // message itself.
        onServer(clientId, null) { server, client ->
            val plan = planTaskDeletion(server.tasks, hashes, options)
            // With reannounce chosen, every target is announced once before any of them is
            // deleted.
            if (options.reannounceBeforeDelete) client.control(plan.withFiles + plan.keepFiles, DownloaderTaskAction.REANNOUNCE)
            // Targets that take their files and targets that keep them go in two separate delete
            // calls, and an empty group is skipped.
            if (plan.withFiles.isNotEmpty()) client.delete(plan.withFiles, true)
            if (plan.keepFiles.isNotEmpty()) client.delete(plan.keepFiles, false)
            _state.update { it.copy(message = "已删除 ${plan.withFiles.size + plan.keepFiles.size} 个种子") }
        }
    }

    // qBittorrent detail sheet ---------------------------------------------------------------

    fun openTaskDetails(hash: String) {
        // Does nothing when no server sheet is open.
        val server = server(_state.value.detailServerId) ?: return
        if (server.kind != DownloaderKind.QBITTORRENT) {
            _state.update { it.copy(message = "原生详情仅支持 qBittorrent") }
            return
        }
        // A fresh details state replaces any earlier sheet, so old details are not shown for the
        // new task.
        _state.update { it.copy(taskDetails = DownloaderTaskDetailsState(serverId = server.id, taskId = hash, loading = true)) }
        loadTaskDetails()
    }

    fun closeTaskDetails() = _state.update { it.copy(taskDetails = null) }

    fun refreshTaskDetails() {
        if (_state.value.taskDetails == null) return
        // Keeps the current details while reloading, so the sheet can still show them.
        _state.update { it.copy(taskDetails = it.taskDetails?.copy(loading = true)) }
        loadTaskDetails()
    }

    fun selectTaskDetailsTab(tab: QbTorrentDetailTab) = _state.update { it.copy(taskDetails = it.taskDetails?.copy(selectedTab = tab)) }

    private fun loadTaskDetails() {
        val details = _state.value.taskDetails ?: return
        // Returns without a request if the server is gone or its client is not a
        // QbittorrentClient.
        val client = server(details.serverId)?.let { clientFor(it) } as? QbittorrentClient ?: return
        viewModelScope.launch {
            val result = runCatching { client.details(details.taskId) }
            _state.update { state ->
                val current = state.taskDetails?.takeIf { it.serverId == details.serverId && it.taskId == details.taskId }
                    ?: return@update state
                state.copy(
                    taskDetails = current.copy(
                        loading = false,
                        details = result.getOrNull() ?: current.details,
                        error = result.exceptionOrNull()?.let { it.message ?: "读取种子详情失败" },
                    )
                )
            }
        }
    }

    private fun onDetails(success: String, block: suspend (QbittorrentClient, DownloaderTaskDetailsState) -> Unit) {
        // The sheet's server and task are read when the command is issued, not when it runs.
        val details = _state.value.taskDetails ?: return
        val client = server(details.serverId)?.let { clientFor(it) } as? QbittorrentClient ?: return
        viewModelScope.launch {
            try {
                block(client, details)
                _state.update { it.copy(message = success) }
            } catch (e: Exception) {
                val message = e.message?.takeIf { it.isNotBlank() } ?: "操作失败"
                // The error is shown both in the main state and on the sheet.
                _state.update { it.copy(error = message, taskDetails = it.taskDetails?.copy(error = message)) }
            }
            // The sheet reloads after both success and failure, provided it is still open.
            refreshTaskDetails()
        }
    }

    fun setQbTorrentOption(option: QbTorrentOption, value: Boolean) = onDetails("${option.label}已${if (value) "开启" else "关闭"}") { client, details ->
        client.setOption(details.taskId, option, value, details.details?.options?.get(option) ?: false)
    }

    fun performQbInfoAction(command: QbTorrentInfoCommand) = onDetails("已更新种子信息") { client, details ->
        when (command) {
            is QbTorrentInfoCommand.Rename -> client.rename(details.taskId, command.name.trim())
            is QbTorrentInfoCommand.SetLocation -> client.setLocation(details.taskId, command.path.trim())
            is QbTorrentInfoCommand.SetCategory -> client.setCategoryOf(details.taskId, command.category.trim())
        }
    }

    fun setQbFilePriority(indexes: List<Int>, priority: Int) = onDetails("已更改文件优先级") { client, details ->
        client.setFilePriority(details.taskId, indexes, priority)
    }

    fun addQbTrackers(urls: String) = onDetails("已添加 Tracker") { client, details -> client.addTrackers(details.taskId, urls) }

    fun editQbTracker(oldUrl: String, newUrl: String) = onDetails("已修改 Tracker") { client, details ->
        client.editTracker(details.taskId, oldUrl, newUrl)
    }

    fun removeQbTracker(url: String) = onDetails("已删除 Tracker") { client, details -> client.removeTracker(details.taskId, url) }

    companion object {
        private const val SPEED_SAMPLES = 24
    }
}

/** Per-category rates of the active tasks, busiest first ("未分类" for none). */
internal fun categoryStats(tasks: List<DownloadTask>): List<DownloaderCategoryStat> =
    tasks.groupBy { it.category.ifBlank { "未分类" } }
        .map { (label, list) -> DownloaderCategoryStat(label, list.sumOf { it.downloadSpeed }, list.sumOf { it.uploadSpeed }) }
        .sortedByDescending { it.downloadRate + it.uploadRate }

/** Why an edit can't be sent, or null when it can. */
internal fun taskEditProblem(edit: DownloaderTaskEdit): String? = when (edit.kind) {
    // PATH and CATEGORY need a value that is not blank. TAGS passes with any value.
    DownloaderTaskEditKind.PATH -> if (edit.value.isBlank()) "请输入保存路径" else null
    DownloaderTaskEditKind.CATEGORY -> if (edit.value.isBlank()) "请输入分类" else null
    DownloaderTaskEditKind.TAGS -> null
    DownloaderTaskEditKind.LIMIT -> when {
        // The download limit is checked first, so when both limits are invalid only the download
        // message is shown.
        de.brasatra.hdsky.data.downloaderLimitBytes(edit.value) == null -> "下载限速必须是数字"
        de.brasatra.hdsky.data.downloaderLimitBytes(edit.secondaryValue) == null -> "上传限速必须是数字"
        else -> null
    }
}

/**
 * Holds two lists of task ids. The partition in planTaskDeletion makes sure no id appears in both.
 */
internal class TaskDeletionPlan(val withFiles: List<String>, val keepFiles: List<String>)

/**
 * Which tasks go, and which of them take their files along. Cross-seeds ("辅种") are other tasks
 * of the same content (same name and size): "同时删除辅种" adds them, and "无辅种则删除文件" deletes
 * files only when no task of that content stays behind.
 */
internal fun planTaskDeletion(tasks: List<DownloadTask>, ids: List<String>, options: TaskDeleteOptions): TaskDeletionPlan {
    /**
     * Tasks count as the same content when both title and total size match.
     */
    fun key(task: DownloadTask) = task.title to task.totalSize
    val byId = tasks.associateBy { it.id }
    /**
     * Ids that do not appear in tasks add no key, so they pull in no cross-seeds.
     */
    val chosenKeys = ids.mapNotNull { byId[it] }.map(::key).toSet()
    /**
     * Keeps the order of the given ids and removes duplicates. Unknown ids stay in the targets.
     */
    val targets = LinkedHashSet(ids)
    /**
     * For example, if A and B share (title X, size 10) and only A was chosen, this option adds B.
     */
    if (options.deleteSeedingTasks) tasks.filter { key(it) in chosenKeys }.forEach { targets += it.id }
    /**
     * Keys of tasks that are not deleted decide which deletions may take files with them.
     */
    val remainingKeys = tasks.filter { it.id !in targets }.map(::key).toSet()
    /**
     * With deleteFiles, every target takes its files. Otherwise files go only where no remaining
     * task shares the key, and an id missing from tasks also lands in withFiles. For example, with
     * A and B sharing a key and only A chosen, A keeps its files. If B is also a target, both take
     * their files.
     */
    val (withFiles, keepFiles) = targets.partition { id ->
        options.deleteFiles || (options.deleteFilesWithoutSeeds && byId[id]?.let { key(it) !in remainingKeys } != false)
    }
    return TaskDeletionPlan(withFiles, keepFiles)
}
