package de.brasatra.hdsky.ui.screens

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import de.brasatra.hdsky.data.ServerSettings
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentGroup
import de.brasatra.hdsky.model.TorrentPushOptions
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.showAppSnackbar

/**
 * The site page: HDSky's torrent list through the portal relay, with search, categories, paging,
 * grouped cards, the detail view, selection and pushing to a downloader. State is the view model's.
 */
@Composable
fun SiteResourcesScreen(
    state: SiteResourcesUiState,
    downloaderServers: List<DownloaderServer>,
    subPageTabs: @Composable () -> Unit,
    onEnsureLoaded: () -> Unit,
    onRefresh: () -> Unit,
    onQueryChange: (String) -> Unit,
    onClearSearch: () -> Unit,
    onSearch: () -> Unit,
    onSelectCategory: (Int) -> Unit,
    onSaveCategoryOrder: (List<Int>) -> Unit,
    onResetCategoryOrder: () -> Unit,
    onPageNext: () -> Unit,
    onPagePrevious: () -> Unit,
    onResolvePoster: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit,
    onExitSelection: () -> Unit,
    onOpenDetail: (SiteTorrent) -> Unit,
    onCloseDetail: () -> Unit,
    onOpenLogin: () -> Unit,
    onCloseLogin: () -> Unit,
    onLoginCookies: (String) -> Unit,
    onLogout: () -> Unit,
    onPushSelected: (DownloaderServer, TorrentPushOptions) -> Unit,
    onSinglePush: (DownloaderServer, TorrentPushOptions) -> Unit,
    onConsumeMessage: () -> Unit,
    onConsumePushSuccess: () -> Unit,
    onConsumeError: () -> Unit,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    var singlePushOpen by remember { mutableStateOf(false) }
    var batchPushOpen by remember { mutableStateOf(false) }

    LaunchedEffect(state.sessionAvailable) { onEnsureLoaded() }
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeMessage()
        }
    }
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeError()
        }
    }
    // A finished push closes whichever push dialog was open.
    LaunchedEffect(state.pushSuccess) {
        if (state.pushSuccess) {
            singlePushOpen = false
            batchPushOpen = false
            onConsumePushSuccess()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        SiteResourcesScrollableContent(
            state = state,
            topContent = subPageTabs,
            header = { compact ->
                SiteResourcesHeader(state, compact, onQueryChange, onSearch, onClearSearch, onRefresh, onLogout)
            },
            compactSearch = { SiteSearchField(state.query, onQueryChange, onSearch, onClearSearch, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) },
            onSelectCategory = onSelectCategory,
            onSaveCategoryOrder = onSaveCategoryOrder,
            onResetCategoryOrder = onResetCategoryOrder,
            onNextPage = onPageNext,
            onPreviousPage = onPagePrevious,
            onResolvePoster = onResolvePoster,
            onOpenDetail = onOpenDetail,
            onToggleSelection = onToggleSelection,
            onToggleGroupSelection = onToggleGroupSelection,
            onOpenLogin = onOpenLogin,
        )
        if (state.selectionMode) {
            Surface(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(), color = HDSkyPanel, shadowElevation = 8.dp) {
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("已选 ${state.selectedIds.size} 个种子", color = HDSkyText, modifier = Modifier.weight(1f))
                    TextButton(onClick = onExitSelection) { Text("取消") }
                    Button(enabled = state.selectedIds.isNotEmpty(), onClick = { batchPushOpen = true }) { Text("批量推送") }
                }
            }
        }
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp))
    }

    state.detail?.let { detail ->
        Dialog(onDismissRequest = onCloseDetail) {
            Surface(shape = RoundedCornerShape(18.dp), color = HDSkyPanel) {
                Column(
                    modifier = Modifier.heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TorrentPoster(detail.torrent.copy(posterUrl = detail.torrent.posterUrl.ifBlank { detail.posterUrl }))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(detail.torrent.title, color = HDSkyText, fontWeight = FontWeight.Bold)
                            if (detail.torrent.subtitle.isNotBlank()) Text(detail.torrent.subtitle, color = HDSkyMuted, fontSize = 12.sp)
                            Text("${detail.torrent.category} · ${detail.torrent.size}", color = HDSkyCyan, fontSize = 12.sp)
                            Text("做种 ${detail.torrent.seeders} · 下载 ${detail.torrent.leechers} · 完成 ${detail.torrent.completed}", color = HDSkyMuted, fontSize = 11.sp)
                        }
                    }
                    if (state.detailLoading) CircularProgressIndicator(color = HDSkyCyan)
                    if (detail.description.isNotBlank()) Text(detail.description, color = HDSkyText, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                        TextButton(onClick = onCloseDetail) { Text("关闭") }
                        Button(onClick = { singlePushOpen = true }) { Text("推送到下载器") }
                    }
                }
            }
        }
        if (singlePushOpen) {
            PushDialogHost(downloaderServers, onDismiss = { singlePushOpen = false }) { fields ->
                TorrentPushDialogContent(
                    detail = detail,
                    servers = downloaderServers,
                    selectedServer = fields.selectedServer,
                    selectedServerIdState = fields.serverId,
                    menuExpandedState = fields.menuExpanded,
                    savePathState = fields.savePath,
                    categoryState = fields.category,
                    tagsState = fields.tags,
                    downloadLimitState = fields.downloadLimit,
                    uploadLimitState = fields.uploadLimit,
                    pausedState = fields.paused,
                    validationErrorState = fields.validationError,
                    pushing = state.pushing,
                    onDismiss = { singlePushOpen = false },
                    onPush = onPushSelected,
                )
            }
        }
    }
    if (batchPushOpen) {
        PushDialogHost(downloaderServers, onDismiss = { batchPushOpen = false }) { fields ->
            BatchTorrentPushDialogContent(
                torrents = state.selectedTorrents,
                servers = downloaderServers,
                savePath = fields.savePath,
                category = fields.category,
                tags = fields.tags,
                selectedServer = fields.selectedServer,
                menuExpanded = fields.menuExpanded,
                selectedServerId = fields.serverId,
                downloadLimit = fields.downloadLimit,
                uploadLimit = fields.uploadLimit,
                paused = fields.paused,
                validationError = fields.validationError,
                pushing = state.pushing,
                onDismiss = { batchPushOpen = false },
                onPush = onSinglePush,
            )
        }
    }
    if (state.loginVisible) {
        SiteLoginDialog(onDismiss = onCloseLogin, onCookies = onLoginCookies)
    }
}

/** The form fields both push dialogs share; the server defaults to the default (or first) downloader. */
internal class PushFields(private val servers: List<DownloaderServer>) {
    val serverId: MutableState<String> = mutableStateOf((servers.firstOrNull { it.isDefault } ?: servers.firstOrNull())?.id.orEmpty())
    val menuExpanded = mutableStateOf(false)
    val savePath = mutableStateOf("")
    val category = mutableStateOf("")
    val tags = mutableStateOf("")
    val downloadLimit = mutableStateOf("")
    val uploadLimit = mutableStateOf("")
    val paused = mutableStateOf(false)
    val validationError = mutableStateOf("")
    val selectedServer: DownloaderServer? get() = servers.firstOrNull { it.id == serverId.value }
}

@Composable
private fun PushDialogHost(servers: List<DownloaderServer>, onDismiss: () -> Unit, content: @Composable (PushFields) -> Unit) {
    val fields = remember(servers.map { it.id }) { PushFields(servers) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = HDSkyPanel) { content(fields) }
    }
}

@Composable
private fun SiteResourcesHeader(
    state: SiteResourcesUiState,
    compact: Boolean,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClearSearch: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("HDSKY 资源", color = HDSkyText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                val cache = when {
                    !state.fromCache -> "实时数据"
                    state.cacheStale -> "缓存数据 · 可能已过期"
                    else -> "缓存数据"
                }
                Text("第 ${state.page} 页 · $cache", color = HDSkyMuted, fontSize = 11.sp)
            }
            if (state.sessionAvailable) {
                IconButton(onClick = onRefresh, enabled = !state.loading) { Icon(Icons.Filled.Refresh, contentDescription = "刷新资源", tint = HDSkyText) }
                IconButton(onClick = onLogout) { Icon(Icons.Filled.Logout, contentDescription = "退出 HDSKY", tint = HDSkyMuted) }
            }
        }
        // The floating compact bar takes over the search while it shows.
        if (state.sessionAvailable && !compact) SiteSearchField(state.query, onQueryChange, onSearch, onClearSearch, Modifier)
    }
}

@Composable
private fun SiteSearchField(query: String, onQueryChange: (String) -> Unit, onSearch: () -> Unit, onClear: () -> Unit, modifier: Modifier) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text("搜索种子标题") },
        singleLine = true,
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) IconButton(onClick = onClear) { Icon(Icons.Filled.Clear, contentDescription = "清除搜索") }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    )
}

/** A group as a card: several releases as a group card, a lone torrent as a torrent card. */
@Composable
internal fun SiteResourceGroup(
    group: SiteTorrentGroup,
    state: SiteResourcesUiState,
    onOpenDetail: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit,
    onResolvePoster: (SiteTorrent) -> Unit,
    expandedGroupKeys: Set<String>,
    onExpandedGroupKeysChange: (Set<String>) -> Unit,
) {
    if (group.single) {
        val torrent = group.torrents.first()
        LaunchedEffect(torrent.id, torrent.posterUrl) { if (torrent.posterUrl.isBlank()) onResolvePoster(torrent) }
        TorrentCard(
            torrent = torrent,
            selectionMode = state.selectionMode,
            selected = torrent.id in state.selectedIds,
            onOpen = onOpenDetail,
            onToggleSelection = { onToggleSelection(torrent.id) },
        )
    } else {
        val expanded = group.key in expandedGroupKeys
        SiteTorrentGroupCard(
            group = group,
            expanded = expanded,
            selectionMode = state.selectionMode,
            selectedTorrentIds = state.selectedIds,
            onToggleExpanded = { onExpandedGroupKeysChange(if (expanded) expandedGroupKeys - group.key else expandedGroupKeys + group.key) },
            onOpen = onOpenDetail,
            onToggleSelection = onToggleSelection,
            onToggleGroupSelection = onToggleGroupSelection,
            onResolvePoster = onResolvePoster,
        )
    }
}

@Composable
internal fun SiteResourcesPager(state: SiteResourcesUiState, onPreviousPage: () -> Unit, onNextPage: () -> Unit) {
    if (!state.sessionAvailable || (state.page <= 1 && !state.hasNextPage)) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(enabled = state.page > 1 && !state.loading, onClick = onPreviousPage) { Text("上一页") }
        Text("第 ${state.page} 页", color = HDSkyMuted, fontSize = 12.sp)
        OutlinedButton(enabled = state.hasNextPage && !state.loading, onClick = onNextPage) { Text("下一页") }
    }
}

/** The site's own login page; once the site has set its login cookies they are handed on. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun SiteLoginDialog(onDismiss: () -> Unit, onCookies: (String) -> Unit) {
    val siteUrl = ServerSettings.siteUrl.trimEnd('/')
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = HDSkyPanel) {
            Column(modifier = Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("登录 HDSKY", color = HDSkyText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
                Spacer(Modifier.height(6.dp).width(1.dp))
                AndroidView(
                    modifier = Modifier.fillMaxWidth().height(520.dp),
                    factory = { context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    val cookie = CookieManager.getInstance().getCookie(siteUrl).orEmpty()
                                    if (cookie.contains("c_secure_uid=") && cookie.contains("c_secure_pass=")) onCookies(cookie)
                                }
                            }
                            loadUrl("$siteUrl/login.php")
                        }
                    },
                )
            }
        }
    }
}
