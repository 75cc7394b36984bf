/*
 * Hosts the resources tab, switching between a site resource browser and a downloader area and
 * layering dialogs over both. The site page reads its own state from `SiteResourcesViewModel`. The
 * downloader area is stateless here: it renders the passed `DownloaderUiState` and reports every
 * user action through a callback, so state changes happen in the caller. Effects keyed on state
 * fields poll the downloader page and show messages and errors in a snackbar, then call the
 * matching consume callback. Back presses close task details first and then the server detail, and
 * each dialog appears only while its visibility flag is set.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.model.ResourceSubPage
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SiteResourcesViewModel
import de.brasatra.hdsky.ui.showAppSnackbar
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Entry composable for the resources tab. It keeps only a snackbar host and the picked torrent
 * file as local state; everything else comes from `state`, `siteViewModel` or the callbacks, so a
 * change made outside shows up only once a new `state` arrives.
 */
@Composable
fun ResourcesScreen(
    state: DownloaderUiState,
    siteViewModel: SiteResourcesViewModel,
    onSelectPage: (ResourceSubPage) -> Unit,
    onRefresh: () -> Unit,
    onAutoRefresh: () -> Unit,
    onToggleAnalytics: () -> Unit,
    onOpenCloudDownloaderManager: () -> Unit,
    onCloseCloudDownloaderManager: () -> Unit,
    onToggleCloudDownloaderSelection: (Long) -> Unit,
    onDownloadSelectedCloudDownloaders: () -> Unit,
    onDeleteSelectedCloudDownloaders: () -> Unit,
    onOpenAddServer: () -> Unit,
    onCloseAddServer: () -> Unit,
    onAddServer: (kind: DownloaderKind, name: String, baseUrl: String, username: String, password: String, apiToken: String, ignoreSsl: Boolean) -> Unit,
    onOpenDetail: (String) -> Unit,
    onCloseDetail: () -> Unit,
    onDeleteServer: (String) -> Unit,
    onOpenAddTorrent: () -> Unit,
    onCloseAddTorrent: () -> Unit,
    onAddTorrent: (magnet: String, torrentFileUri: Uri?, savePath: String, startPaused: Boolean) -> Unit,
    onControlTasks: (serverId: String, taskIds: List<String>, action: DownloaderTaskAction) -> Unit,
    onEditTasks: (serverId: String, taskIds: List<String>, edit: DownloaderTaskEdit) -> Unit,
    onDeleteTasks: (serverId: String, taskIds: List<String>, options: TaskDeleteOptions) -> Unit,
    onOpenTaskDetails: (taskId: String) -> Unit,
    onCloseTaskDetails: () -> Unit,
    onRefreshTaskDetails: () -> Unit,
    onSelectTaskDetailsTab: (QbTorrentDetailTab) -> Unit,
    onSetQbTorrentOption: (option: QbTorrentOption, enable: Boolean) -> Unit,
    onQbInfoAction: (QbTorrentInfoCommand) -> Unit,
    onSetQbFilePriority: (fileIndexes: List<Int>, priority: Int) -> Unit,
    onAddQbTrackers: (urls: String) -> Unit,
    onEditQbTracker: (oldUrl: String, newUrl: String) -> Unit,
    onRemoveQbTracker: (url: String) -> Unit,
    onOpenFilter: () -> Unit,
    onCloseFilter: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSetSort: (DownloadSort) -> Unit,
    onSetReverse: (Boolean) -> Unit,
    onSetStatusFilter: (DownloadFilterStatus) -> Unit,
    onSetCategoryFilter: (String) -> Unit,
    onSetTagFilter: (String) -> Unit,
    onSetSavePathFilter: (String) -> Unit,
    onSetTrackerFilter: (String) -> Unit,
    onResetFilter: () -> Unit,
    onConsumeMessage: () -> Unit,
    onConsumeError: () -> Unit
) {
    // Remembered so the same host survives recomposition; the message and error effects both post
    // to it, and the `SnackbarHost` below draws from it.
    val snackbarHostState = remember { SnackbarHostState() }
    // Collected on every composition, even while the downloader page is shown, so changes to the
    // site state also recompose this screen.
    val siteState by siteViewModel.state.collectAsState()
    var torrentFileUri by remember { mutableStateOf<Uri?>(null) }
    // The result callback stores whatever comes back, including null when the picker is cancelled,
    // so cancelling clears an earlier choice.
    val torrentFilePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { picked ->
        torrentFileUri = picked
    }
    // Looked up by id on each recomposition. It is null when no detail id is set or that server is
    // no longer in `state.servers`, for example after deletion. The screen then falls back to the
    // home view and suppresses the add-torrent and filter dialogs.
    val detailServer = state.servers.firstOrNull { it.id == state.detailServerId }

    // Poll the downloader page every 3 seconds while it is shown.
    LaunchedEffect(state.selectedPage) {
        // The effect is keyed on `selectedPage`, so switching pages cancels the running loop and
        // starts a new one; on any page but DOWNLOADER it ends at once.
        if (state.selectedPage != ResourceSubPage.DOWNLOADER) return@LaunchedEffect
        // Refreshes immediately on entry, so the first update does not wait for the 3000 ms delay.
        onAutoRefresh()
        // Ends when the effect is cancelled; `delay` also stops there, so no refresh fires after
        // the page changes.
        while (isActive) {
            delay(3_000)
            onAutoRefresh()
        }
    }
    // Keyed on the message text. Consuming it after display returns it to null, so the same text
    // can trigger the effect again later.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeMessage()
        }
    }
    // Separate from the message effect, so a pending message and a pending error each get their
    // own key and consume call.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showAppSnackbar(it)
            onConsumeError()
        }
    }
    // Enabled only when there is something to close, so otherwise back presses go to outer
    // handlers. With task details open, one press closes them and a second closes the server
    // detail.
    BackHandler(enabled = detailServer != null || state.taskDetails != null) {
        if (state.taskDetails != null) onCloseTaskDetails() else onCloseDetail()
    }

    // A `Box` lets the snackbar host overlay the page content instead of taking layout space.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The branch order decides the view: the SITE page wins even if a detail server is
            // set, then the server detail if its server exists, else the home list.
            if (state.selectedPage == ResourceSubPage.SITE) {
                // The tab row is passed in as a slot so the site screen chooses where to place it;
                // the downloader branches put it directly above their content.
                SiteResourcesScreen(
                    state = siteState,
                    downloaderServers = state.servers,
                    subPageTabs = { ResourceSubPageTabs(state.selectedPage, onSelectPage) },
                    onEnsureLoaded = siteViewModel::ensureLoaded,
                    onRefresh = siteViewModel::refresh,
                    onQueryChange = siteViewModel::setQuery,
                    onClearSearch = siteViewModel::clearSearch,
                    onSearch = siteViewModel::search,
                    onSelectCategory = siteViewModel::selectCategory,
                    onSaveCategoryOrder = siteViewModel::saveCategoryOrder,
                    onResetCategoryOrder = siteViewModel::resetCategoryOrder,
                    onPageNext = siteViewModel::nextPage,
                    onPagePrevious = siteViewModel::previousPage,
                    onResolvePoster = siteViewModel::resolvePoster,
                    onToggleSelection = siteViewModel::toggleSelection,
                    onToggleGroupSelection = siteViewModel::toggleGroupSelection,
                    onExitSelection = siteViewModel::exitSelection,
                    onOpenDetail = siteViewModel::openDetail,
                    onCloseDetail = siteViewModel::closeDetail,
                    onOpenLogin = siteViewModel::openLogin,
                    onCloseLogin = siteViewModel::closeLogin,
                    onLoginCookies = siteViewModel::completeLogin,
                    onLogout = siteViewModel::logout,
                    onPushSelected = siteViewModel::pushSelected,
                    onSinglePush = siteViewModel::pushSelectedBatch,
                    onConsumeMessage = siteViewModel::consumeMessage,
                    onConsumePushSuccess = siteViewModel::consumePushSuccess,
                    onConsumeError = siteViewModel::consumeError
                )
            } else if (detailServer != null) {
                Column(modifier = Modifier.fillMaxSize()) {
                    ResourceSubPageTabs(state.selectedPage, onSelectPage)
                    // Detail view for one server; task-level actions go to the caller with the
                    // server and task ids.
                    DownloaderDetailScreen(
                        server = detailServer,
                        state = state,
                        onBack = onCloseDetail,
                        onRefresh = onRefresh,
                        onOpenAddTorrent = onOpenAddTorrent,
                        onOpenFilter = onOpenFilter,
                        onControlTasks = onControlTasks,
                        onEditTasks = onEditTasks,
                        onDeleteTasks = onDeleteTasks,
                        onOpenTaskDetails = onOpenTaskDetails,
                        onCloseTaskDetails = onCloseTaskDetails,
                        onRefreshTaskDetails = onRefreshTaskDetails,
                        onSelectTaskDetailsTab = onSelectTaskDetailsTab,
                        onSetQbTorrentOption = onSetQbTorrentOption,
                        onQbInfoAction = onQbInfoAction,
                        onSetQbFilePriority = onSetQbFilePriority,
                        onAddQbTrackers = onAddQbTrackers,
                        onEditQbTracker = onEditQbTracker,
                        onRemoveQbTracker = onRemoveQbTracker
                    )
                }
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    ResourceSubPageTabs(state.selectedPage, onSelectPage)
                    // Home view listing servers; `onOpenDetail` sets the id that `detailServer` is
                    // resolved from.
                    DownloaderHomeScreen(
                        state = state,
                        onRefresh = onRefresh,
                        onToggleAnalytics = onToggleAnalytics,
                        onOpenCloudDownloaderManager = onOpenCloudDownloaderManager,
                        onOpenAddServer = onOpenAddServer,
                        onOpenDetail = onOpenDetail,
                        onDeleteServer = onDeleteServer
                    )
                }
            }
        }
        // Placed after the `Column` inside the `Box`, so it is drawn on top of the page, at the
        // bottom center.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp)
        )
    }

    // Shown on any sub-page while the flag is set, because adding a server does not need a
    // selected server.
    if (state.addServerVisible) {
        AddServerDialog(
            onDismiss = onCloseAddServer,
            onSubmit = onAddServer
        )
    }
    // Needs a detail server as the target. If that server disappears, the dialog is simply not
    // composed.
    if (state.addTorrentVisible && detailServer != null) {
        AddTorrentDialog(
            server = detailServer,
            torrentFileUri = torrentFileUri,
            onChooseFile = { torrentFilePicker.launch("application/x-bittorrent") },
            onDismiss = {
                torrentFileUri = null
                onCloseAddTorrent()
            },
            onSubmit = { magnet, path, paused ->
                onAddTorrent(magnet, torrentFileUri, path, paused)
                torrentFileUri = null
            }
        )
    }
    if (state.filterVisible && detailServer != null) {
        // Gets the detail server's task list together with the shared filter state. Each change is
        // reported through its own callback, and `onReset` restores the filter through the caller.
        DownloadFilterDialog(
            state = state,
            tasks = detailServer.tasks,
            onDismiss = onCloseFilter,
            onQueryChange = onQueryChange,
            onSetSort = onSetSort,
            onSetReverse = onSetReverse,
            onSetStatusFilter = onSetStatusFilter,
            onSetCategoryFilter = onSetCategoryFilter,
            onSetTagFilter = onSetTagFilter,
            onSetSavePathFilter = onSetSavePathFilter,
            onSetTrackerFilter = onSetTrackerFilter,
            onReset = onResetFilter
        )
    }
    // Independent of the selected server; its config list, selection and loading flag all come
    // from `state`.
    if (state.cloudDialogVisible) {
        CloudDownloaderManagerDialog(
            configs = state.cloudConfigs,
            selectedIds = state.cloudSelectedIds,
            loading = state.cloudLoading,
            onDismiss = onCloseCloudDownloaderManager,
            onToggleSelection = onToggleCloudDownloaderSelection,
            onDownloadSelected = onDownloadSelectedCloudDownloaders,
            onDeleteSelected = onDeleteSelectedCloudDownloaders
        )
    }

}

/**
 * Draws one tab per `ResourceSubPage` entry in a row and highlights the entry equal to `page`. A
 * tap reports the entry even if it is already selected.
 */
@Composable
private fun ResourceSubPageTabs(
    page: ResourceSubPage,
    onSelect: (ResourceSubPage) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Tabs follow the enum's declaration order, so adding an entry adds a tab automatically.
        ResourceSubPage.entries.forEach { item ->
            val selected = item == page
            // `weight(1f)` on every tab splits the row width evenly, e.g. two entries get half
            // each minus the 8 dp gap. Clipping before `clickable` keeps the touch ripple inside
            // the rounded shape.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onSelect(item) },
                shape = RoundedCornerShape(14.dp),
                color = if (selected) HDSkyCyan.copy(alpha = 0.18f) else HDSkyPanelSoft,
                border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 11.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // SITE gets the book icon and every other entry the cloud icon. The
                    // description is null because the label next to it already names the tab.
                    Icon(
                        imageVector = if (item == ResourceSubPage.SITE) Icons.Filled.LibraryBooks else Icons.Filled.CloudDownload,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (selected) HDSkyCyan else HDSkyMuted
                    )
                    Spacer(Modifier.width(7.dp))
                    // Shows the entry's own `label`, so tab text is defined on the enum rather
                    // than here.
                    Text(
                        text = item.label,
                        color = if (selected) HDSkyText else HDSkyMuted
                    )
                }
            }
        }
    }
}
