package de.brasatra.hdsky.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.DownloaderAddRequest
import de.brasatra.hdsky.data.HDSkySiteDownloads
import de.brasatra.hdsky.data.HDSkySiteParser
import de.brasatra.hdsky.data.HDSkySiteStore
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.ServerSettings
import de.brasatra.hdsky.data.backupHDSkyCookie
import de.brasatra.hdsky.data.clearHDSkyCookie
import de.brasatra.hdsky.data.downloadHDSkyCookie
import de.brasatra.hdsky.data.downloaderClientFor
import de.brasatra.hdsky.data.downloaderLimitBytes
import de.brasatra.hdsky.data.fetchHDSkyResourceDetail
import de.brasatra.hdsky.data.fetchHDSkyResourceList
import de.brasatra.hdsky.data.splitDownloaderTags
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteResourceCategory
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.TorrentPushOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The site page of the resources tab: HDSky's torrent list and detail pages relayed by the portal,
 * the HDSky login cookie (kept here and backed up to the portal), and pushing torrents to one of the
 * user's downloaders.
 */
class SiteResourcesViewModel(application: Application) : AndroidViewModel(application) {
    private val api = PortalApi(application, ServerSettings.portalUrl)
    private val store = HDSkySiteStore(application)
    private val _state = MutableStateFlow(SiteResourcesUiState(sessionAvailable = store.cookie.isNotBlank()))
    val state: StateFlow<SiteResourcesUiState> = _state.asStateFlow()
    private var loadJob: Job? = null
    private val resolvingPosters = HashSet<Long>()
    private var currentUid = 0L

    fun ensureLoaded() {
        val current = _state.value
        if (!current.sessionAvailable || current.loaded || current.loading) return
        load(current.page, false)
    }

    fun refresh() = load(_state.value.page, true)

    fun setQuery(query: String) = _state.update { it.copy(query = query) }

    fun search() = load(1, false)

    fun clearSearch() {
        _state.update { it.copy(query = "") }
        load(1, false)
    }

    fun selectCategory(id: Int) {
        _state.update { it.copy(selectedCategoryId = id.takeIf { it > 0 }) }
        load(1, false)
    }

    fun nextPage() {
        if (_state.value.hasNextPage) load(_state.value.page + 1, false)
    }

    fun previousPage() {
        if (_state.value.page > 1) load(_state.value.page - 1, false)
    }

    fun saveCategoryOrder(ids: List<Int>) {
        store.categoryOrder = ids
        _state.update { it.copy(categories = ordered(it.categories), message = "分类顺序已保存") }
    }

    fun resetCategoryOrder() {
        store.categoryOrder = emptyList()
        load(_state.value.page, false)
    }

    /** Categories in the saved order; ones the order doesn't name keep the site's order after them. */
    private fun ordered(categories: List<SiteResourceCategory>): List<SiteResourceCategory> {
        val order = store.categoryOrder
        if (order.isEmpty()) return categories
        return categories.sortedBy { order.indexOf(it.id).let { index -> if (index < 0) Int.MAX_VALUE else index } }
    }

    private fun load(page: Int, force: Boolean) {
        if (!_state.value.sessionAvailable) return
        loadJob?.cancel()
        _state.update { it.copy(loading = true, error = null) }
        loadJob = viewModelScope.launch {
            try {
                val snapshot = _state.value
                val relay = api.fetchHDSkyResourceList(snapshot.query, snapshot.selectedCategoryId ?: 0, page, force)
                val parsed = HDSkySiteParser.parseList(relay, page)
                _state.update { state ->
                    val known = state.items.associateBy { it.id }
                    state.copy(
                        // Posters found earlier for the same torrents are kept.
                        items = parsed.items.map { item -> item.copy(posterUrl = item.posterUrl.ifBlank { known[item.id]?.posterUrl.orEmpty() }) },
                        categories = ordered(parsed.categories).ifEmpty { state.categories },
                        page = parsed.page,
                        hasNextPage = parsed.hasNextPage,
                        fromCache = parsed.fromCache,
                        cacheStale = parsed.cacheStale,
                        cachedAt = parsed.cachedAt,
                        loading = false,
                        loaded = true,
                    )
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                _state.update { it.copy(loading = false, loaded = true, error = e.message ?: "资源加载失败") }
            }
        }
    }

    /** Finds a poster on the torrent's detail page when the list row has none. */
    fun resolvePoster(torrent: SiteTorrent) {
        if (torrent.posterUrl.isNotBlank() || !synchronized(resolvingPosters) { resolvingPosters.add(torrent.id) }) return
        viewModelScope.launch {
            val poster = runCatching {
                HDSkySiteParser.parseDetail(api.fetchHDSkyResourceDetail(torrent.id, false), torrent.id, torrent).posterUrl
            }.getOrDefault("")
            if (poster.isNotBlank()) {
                _state.update { state ->
                    state.copy(items = state.items.map { if (it.id == torrent.id) it.copy(posterUrl = poster) else it })
                }
            }
        }
    }

    fun toggleSelection(id: Long) = _state.update {
        val selected = if (id in it.selectedIds) it.selectedIds - id else it.selectedIds + id
        it.copy(selectedIds = selected, selectionMode = true)
    }

    /** Selects every torrent of a group, or clears them when all are selected already. */
    fun toggleGroupSelection(ids: List<Long>) = _state.update {
        val selected = if (ids.all { id -> id in it.selectedIds }) it.selectedIds - ids.toSet() else it.selectedIds + ids
        it.copy(selectedIds = selected, selectionMode = true)
    }

    fun exitSelection() = _state.update { it.copy(selectionMode = false, selectedIds = emptySet()) }

    fun openDetail(torrent: SiteTorrent) {
        _state.update { it.copy(detail = de.brasatra.hdsky.model.SiteTorrentDetail(torrent), detailLoading = true) }
        viewModelScope.launch {
            try {
                val detail = HDSkySiteParser.parseDetail(api.fetchHDSkyResourceDetail(torrent.id, false), torrent.id, torrent)
                _state.update { if (it.detail?.torrent?.id == torrent.id) it.copy(detail = detail, detailLoading = false) else it }
            } catch (e: Exception) {
                _state.update { it.copy(detailLoading = false, error = e.message ?: "详情加载失败") }
            }
        }
    }

    fun closeDetail() = _state.update { it.copy(detail = null, detailLoading = false) }

    fun openLogin() = _state.update { it.copy(loginVisible = true) }
    fun closeLogin() = _state.update { it.copy(loginVisible = false) }

    /** The cookies of a finished HDSky login: kept here, backed up to the portal, then the list loads. */
    fun completeLogin(cookies: String) {
        val cookie = cookies.trim()
        if (cookie.isBlank()) return
        store.cookie = cookie
        _state.update { it.copy(sessionAvailable = true, loginVisible = false, loading = true, message = "HDSKY 登录成功") }
        // The relay browses the site with the backed-up cookie, so the list loads after the backup.
        viewModelScope.launch {
            runCatching { api.backupHDSkyCookie(cookie) }
                .onSuccess { if (currentUid > 0) store.cookieSyncedUid = currentUid }
                .onFailure { e -> _state.update { it.copy(error = "Cookie 云端备份失败：${e.message}") } }
            load(1, false)
        }
    }

    fun logout() {
        loadJob?.cancel()
        store.cookie = ""
        store.cookieSyncedUid = 0L
        _state.value = SiteResourcesUiState(message = "已退出 HDSKY")
        viewModelScope.launch { runCatching { api.clearHDSkyCookie() } }
    }

    /**
     * Called whenever the portal account's HDSky UID changes: a cookie held here is backed up for the
     * new UID (always with [force]); without one, the portal's copy is restored.
     */
    fun syncCookieCloud(force: Boolean, uid: Long) {
        currentUid = uid
        viewModelScope.launch {
            try {
                val local = store.cookie
                if (local.isNotBlank()) {
                    if (force || store.cookieSyncedUid != uid) {
                        api.backupHDSkyCookie(local)
                        store.cookieSyncedUid = uid
                    }
                } else {
                    val cloud = api.downloadHDSkyCookie()
                    if (cloud.hasCookie && cloud.cookie.isNotBlank()) {
                        store.cookie = cloud.cookie
                        store.cookieSyncedUid = uid
                        _state.update { it.copy(sessionAvailable = true) }
                        ensureLoaded()
                    }
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Cookie 云同步失败：${e.message}") }
            }
        }
    }

    /** Pushes the open detail's torrent. */
    fun pushSelected(server: DownloaderServer, options: TorrentPushOptions) {
        val torrent = _state.value.detail?.torrent ?: return
        push(server, options, listOf(torrent))
    }

    /** Pushes every selected torrent. */
    fun pushSelectedBatch(server: DownloaderServer, options: TorrentPushOptions) {
        val torrents = _state.value.selectedTorrents
        if (torrents.isEmpty()) {
            _state.update { it.copy(error = "请先选择种子") }
            return
        }
        push(server, options, torrents)
    }

    private fun push(server: DownloaderServer, options: TorrentPushOptions, torrents: List<SiteTorrent>) {
        val download = downloaderLimitBytes(options.downloadLimitKb)
        val upload = downloaderLimitBytes(options.uploadLimitKb)
        if (download == null || upload == null) {
            _state.update { it.copy(error = if (download == null) "下载限速必须是数字" else "上传限速必须是数字") }
            return
        }
        val cookie = store.cookie
        if (cookie.isBlank()) {
            _state.update { it.copy(error = "请先登录 HDSKY") }
            return
        }
        _state.update { it.copy(pushing = true) }
        viewModelScope.launch {
            val client = downloaderClientFor(server)
            var pushed = 0
            var failure: String? = null
            torrents.forEach { torrent ->
                try {
                    val detail = _state.value.detail?.takeIf { it.torrent.id == torrent.id && it.downloadUrl.isNotBlank() }
                        ?: HDSkySiteParser.parseDetail(api.fetchHDSkyResourceDetail(torrent.id, false), torrent.id, torrent)
                    val url = detail.downloadUrl.ifBlank { "download.php?id=${torrent.id}" }
                    val bytes = HDSkySiteDownloads.torrentFile(url, cookie)
                    client.add(
                        DownloaderAddRequest(
                            torrentBytes = bytes,
                            fileName = "${torrent.id}.torrent",
                            savePath = options.savePath.trim(),
                            category = options.category.trim(),
                            tags = splitDownloaderTags(options.tags),
                            paused = options.startPaused,
                            downloadLimit = download,
                            uploadLimit = upload,
                        )
                    )
                    pushed++
                } catch (e: Exception) {
                    failure = failure ?: "${torrent.title}: ${e.message}"
                }
            }
            _state.update { state ->
                state.copy(
                    pushing = false,
                    pushSuccess = pushed > 0,
                    message = if (pushed > 0) "已推送 $pushed 个种子到 ${server.name}" else state.message,
                    error = failure?.let { if (pushed > 0) "部分推送失败：$it" else "推送失败：$it" },
                    selectionMode = if (pushed == torrents.size) false else state.selectionMode,
                    selectedIds = if (pushed == torrents.size) emptySet() else state.selectedIds,
                )
            }
        }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }
    fun consumePushSuccess() = _state.update { it.copy(pushSuccess = false) }
    fun consumeError() = _state.update { it.copy(error = null) }
}
