/*
 * Composes the signed-in portal shell around the tab content. It collects the shell preferences,
 * the external vault state and the portal foreground flag. Much per-account UI state is keyed to
 * the HDSky uid, which is 0 while the user is not authenticated. From the vault state it builds
 * the external shelves, the title matching, the multi-server feed and the unified libraries, and
 * passes them with every other state holder into MainShellTabContent. That content sits inside
 * ChatScaffold. Overlays such as the external media page, the library settings, route management
 * and the transfer preview are drawn afterwards, driven by the shared mutable states declared
 * here.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.data.external.ExternalTitle
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.EmbyLibrarySettingsDialog
import de.brasatra.hdsky.ui.screens.ExternalEmbyVaultScreen
import de.brasatra.hdsky.ui.screens.ExternalMatches
import de.brasatra.hdsky.ui.screens.ExternalMediaPageScreen
import de.brasatra.hdsky.ui.screens.ExternalMediaPageTarget
import de.brasatra.hdsky.ui.screens.ExternalRouteManagement
import de.brasatra.hdsky.ui.screens.ExternalShelves
import de.brasatra.hdsky.ui.screens.MultiEmbyFeed
import de.brasatra.hdsky.ui.screens.ProfileScreen
import de.brasatra.hdsky.ui.screens.TransferDialog
import de.brasatra.hdsky.ui.screens.rememberMultiEmbyFeed
import de.brasatra.hdsky.ui.screens.rememberUnifiedWatchLibraries
import de.brasatra.hdsky.ui.screens.signupClock

@Composable
internal fun MainShell(
    state: PortalUiState,
    viewModel: PortalViewModel,
    embyState: EmbyUiState,
    embyViewModel: EmbyViewModel,
    downloaderState: DownloaderUiState,
    downloaderViewModel: DownloaderViewModel,
    gameChatState: GameChatUiState,
    chatOpen: Boolean,
    chatCollapsed: Boolean,
    gameLobbyState: GameLobbyUiState,
    gameLeaderboardState: GameLeaderboardUiState,
    gameFocused: Boolean,
    onGameFocusedChange: (Boolean) -> Unit,
    miniAppOpacity: Float,
    onMiniAppOpacityChange: (Float) -> Unit,
    systemOverlayAllowed: Boolean,
    onEnableSystemOverlay: () -> Unit,
    embyMusicLibraryEnabled: Boolean,
    onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onMusicMessage: (String) -> Unit,
    avatarPath: String?,
    onAvatarClick: () -> Unit,
) {
    val context = LocalContext.current
    val shellPreferenceStore = rememberShellPreferenceStore()
    val shellPreferences by shellPreferenceStore.state.collectAsState()
    val externalVaultModel: ExternalEmbyVaultViewModel = viewModel()
    val externalVaultState = externalVaultModel.state.collectAsState().value
    val portalForegroundActive by PortalForegroundStore.active.collectAsState()
    // The uid is 0L when the user is not authenticated or the account or its uid is null. Every
    // remember keyed on it resets its state when the account switches or the user logs out.
    val scopedExternalUid = state.account?.hdskyUid.takeIf { state.authenticated } ?: 0L
    val externalVaultOpen = remember(scopedExternalUid) { mutableStateOf(false) }
    // SideEffect runs after every successful recomposition and is not keyed. The vault model is
    // therefore rebound with the latest uid and foreground flag each time, not just once.
    SideEffect {
        externalVaultModel.bind(scopedExternalUid, portalForegroundActive)
    }
    // Keyed on the model instance, so unbind runs when this shell leaves composition or a
    // different model instance is supplied.
    DisposableEffect(externalVaultModel) {
        onDispose { externalVaultModel.unbind() }
    }
    // The vault screen also needs the vault state's uid to match the scoped uid. This keeps state
    // left over from a previous account from being shown while the model catches up with the new
    // bind.
    if (
        externalVaultOpen.value &&
        scopedExternalUid > 0L &&
        externalVaultState.uid == scopedExternalUid
    ) {
        ExternalEmbyVaultScreen(
            externalVaultModel,
            externalVaultState
        ) { externalVaultOpen.value = false }
    }
    val externalMediaTarget = remember(scopedExternalUid) {
        mutableStateOf<ExternalMediaPageTarget?>(null)
    }
    // The route store is created once per Context. It is shared by the viewing tracker, the
    // shelves, the media page and the route manager below.
    val externalRouteStore = remember(context) { ExternalRouteStore(context) }
    // The lambda reads embyViewModel.viewingSession() only when ExternalViewing calls it, so it
    // gets the session current at that moment rather than one captured now.
    val externalViewing = remember(externalVaultModel, embyViewModel) {
        ExternalViewing(
            externalVaultModel.media,
            externalRouteStore
        ) { embyViewModel.viewingSession() }
    }
    // The coroutine is cancelled and relaunched whenever the viewing instance or the scoped uid
    // changes, so reporting restarts for the new account.
    LaunchedEffect(externalViewing, scopedExternalUid) {
        externalViewing.reportPlaybackEvents()
    }
    // The built-in server is represented as an account only while the Emby login is active;
    // otherwise it is null. Its fixed id "hdsky-built-in" is the same id the media-page check
    // below accepts without looking it up in the shelves.
    val builtInExternalAccount = embyState.takeIf { it.loggedIn }?.let {
        ExternalEmbyAccount(
            "hdsky-built-in",
            "",
            "",
            "",
            externalVaultState.builtInLabel
        )
    }
    val mixedExternalWorkId = remember(scopedExternalUid) { mutableStateOf<String?>(null) }
    val routeManagerVisible = remember(scopedExternalUid) { mutableStateOf(false) }
    val routeManagerAccount = remember(scopedExternalUid) {
        mutableStateOf<ExternalEmbyAccount?>(null)
    }
    // The account is stored before visibility is set, so the route manager opens already holding
    // the chosen account, or null when none was passed.
    val openExternalRoutes = { account: ExternalEmbyAccount? ->
        routeManagerAccount.value = account
        routeManagerVisible.value = true
    }
    val showInternalLogin = remember(scopedExternalUid) { mutableStateOf(false) }
    // External data is used only when the vault state belongs to the current positive uid and
    // lists at least one account. In every other case the shelves, the version matching and the
    // multi-server feed below are all null.
    val retainedExternal = externalVaultState.takeIf {
        it.uid == scopedExternalUid && scopedExternalUid > 0L && it.accounts.isNotEmpty()
    }
    val gameExternalProviders = retainedExternal?.let {
        ExternalShelves(
            it,
            externalVaultModel.media,
            externalRouteStore
        ) { target -> externalMediaTarget.value = target }
    }
    // The per-item matcher exists only when shelves exist. Picking a match records the work id,
    // which profileOpensMixedExternal later compares against the open detail item.
    val gameExternalAvailability: (@Composable (EmbyMediaItem, EmbyMediaItem?) -> Unit)? =
        gameExternalProviders?.let { providers ->
            @Composable { item: EmbyMediaItem, source: EmbyMediaItem? ->
                ExternalMatches(
                    providers,
                    externalViewing,
                    item,
                    source
                ) { work, _ -> mixedExternalWorkId.value = work.id }
            }
        }
    // This returns true only after it has opened the media page. That requires the current Emby
    // detail item's id to equal the last work id recorded by ExternalMatches, and a built-in
    // account to exist. For example, if work "42" was picked while detail "42" is open, the page
    // opens on the built-in server with a title built from that detail. The year is passed through
    // toString. Any other case returns false and leaves handling to the caller.
    val profileOpensMixedExternal: (EmbyMediaItem) -> Boolean = { item ->
        val detail = embyState.detailItem
        if (detail != null && detail.id == mixedExternalWorkId.value && builtInExternalAccount != null) {
            externalMediaTarget.value = ExternalMediaPageTarget(
                builtInExternalAccount,
                null,
                ExternalTitle(
                    detail.id,
                    detail.name,
                    detail.year.toString(),
                    detail.type,
                    detail.overview,
                    detail.dateCreated
                ),
                item
            )
            true
        } else false
    }
    // This flag is saveable, so a pending home-video request survives configuration changes and
    // process recreation.
    val homeVideoRequested = rememberSaveable { mutableStateOf(false) }
    // The feed is built only while HOME or WATCH is selected and shelves exist. Its play callback
    // records the music-library flag as the video request, switches to WATCH, then resumes or
    // starts the item.
    val multiEmbyFeed = gameExternalProviders?.takeIf {
        state.selectedTab in setOf(AppTab.HOME, AppTab.WATCH)
    }?.let { providers ->
        rememberMultiEmbyFeed(
            providers,
            builtInExternalAccount,
            externalViewing,
            embyState,
            embyState.recentItems.firstOrNull()?.lastPlayedAt
        ) { item, resume ->
            homeVideoRequested.value = embyMusicLibraryEnabled
            viewModel.selectTab(AppTab.WATCH)
            if (resume) {
                embyViewModel.resumeItem(item)
            } else {
                embyViewModel.playItem(item)
            }
        }
    }
    // This merges the built-in library settings with the external providers and the feed into one
    // ordering and visibility model. The settings dialog below edits that model.
    val watchLibraries = rememberUnifiedWatchLibraries(
        scopedExternalUid,
        embyState.librarySettings,
        externalVaultState.builtInLabel,
        gameExternalProviders,
        multiEmbyFeed
    )
    val embyLibrarySettingsOpen = remember(scopedExternalUid) { mutableStateOf(false) }
    // Keyed on account id and uid, so another account starts with no target. The saver stores a
    // nullable signup as a list of zero or one element and casts the first element back on
    // restore.
    val signupTarget = rememberSaveable(
        state.account?.accountId,
        state.account?.hdskyUid,
        stateSaver = listSaver<ChatGameSignup?, Any>(
            save = { signup -> listOfNotNull(signup) },
            restore = { values -> values.firstOrNull() as? ChatGameSignup }
        )
    ) { mutableStateOf<ChatGameSignup?>(null) }
    // The signup clock is recomputed only when the chat refresh timestamp changes, not on every
    // recomposition.
    val signupNowMs = remember(state.chat.refreshedAtMs) { signupClock(state.chat.refreshedAtMs) }
    // Leaving the GAMES tab, or receiving a pending notification route, drops any signup target so
    // it cannot reappear later.
    LaunchedEffect(state.selectedTab, state.notificationRoute) {
        if (state.selectedTab != AppTab.GAMES || state.notificationRoute != null) {
            signupTarget.value = null
        }
    }
    // The free-spin prefill is saveable per account. The pending lobby name below is only
    // remembered, so it is lost on configuration change.
    val freeSpinPrefill = rememberSaveable(state.account?.accountId) { mutableStateOf<Int?>(null) }
    val pendingLobbyName = remember { mutableStateOf<String?>(null) }
    // The voice setting is read from persistent settings once. The toggle passed to ProfileScreen
    // then writes both this state and the stored setting.
    val gameVoiceEnabled = remember {
        mutableStateOf(GameAudioSettings.isVoiceEnabled(context))
    }
    // Content is wrapped with the tab name as key, so each tab keeps its own saveable state while
    // the user switches tabs.
    val holder = rememberSaveableStateHolder()
    val watchResources: SiteResourcesViewModel = viewModel()
    val diceForumModel: DiceForumViewModel = viewModel()
    val diceForumState = diceForumModel.state.collectAsState().value
    val diceForum = createDiceForumBindings(
        diceForumState,
        diceForumModel,
        watchResources,
        viewModel,
        onGameFocusedChange
    )
    // Cookie sync runs only for a positive uid. The Emby cloud sync runs on every uid change,
    // including with 0 after logout.
    LaunchedEffect(state.account?.hdskyUid) {
        val hdskyUid = state.account?.hdskyUid ?: 0L
        if (hdskyUid > 0L) {
            watchResources.syncCookieCloud(true, hdskyUid)
        }
        embyViewModel.syncCloud(hdskyUid)
    }
    val tvLoginScanner = rememberTvLoginScanner(
        state.account,
        viewModel.tvLogin,
        viewModel::onPortalSessionExpired
    )
    val profileSettingsContent: @Composable () -> Unit = {
        ProfileScreen(
            state,
            embyState,
            viewModel::logout,
            embyViewModel::logout,
            viewModel::dailyCheckin,
            miniAppOpacity,
            onMiniAppOpacityChange,
            systemOverlayAllowed,
            onEnableSystemOverlay,
            avatarPath,
            onAvatarClick,
            embyState
                .playerPreferences,
            embyViewModel::updatePlayerPreferences,
            embyMusicLibraryEnabled,
            onEmbyMusicLibraryEnabledChange,
            gameVoiceEnabled.value,
            { enabled ->
                gameVoiceEnabled.value = enabled
                GameAudioSettings.setVoiceEnabled(context, enabled)
            },
            tvLoginScanner,
            scopedExternalUid.takeIf {
                it > 0L
            }?.let { { externalVaultOpen.value = true } }
        )
    }
    // The media page is drawn inside the same Box after the scaffold, so it stacks above the tab
    // content.
    Box {
        ChatScaffold(
            chat = state.selectedTab == AppTab.CHAT,
            topBar = {
                if (showHomeGreeting(
                        state.selectedTab, gameFocused
                    )
                ) {
                    AppHeader(
                        accountName = state.account?.displayName.orEmpty(),
                        title = "社区大厅",
                        avatarPath = avatarPath
                    )
                }
            },
            bottomBar = { barInsets ->
                if (!gameFocused && shellPreferences.navigation == NavigationStyle.BOTTOM) {
                    NavigationBar(
                        containerColor = HDSkyPanelSoft.copy(alpha = 0.98f),
                        tonalElevation = 0.dp,
                        windowInsets = barInsets
                    ) {
                        PortalNavigationItems(
                            state,
                            viewModel
                        )
                    }
                }
            },
            watch = state.selectedTab == AppTab.WATCH
        ) { innerPadding ->
            Column(Modifier.padding(innerPadding)) {
                holder.SaveableStateProvider(state.selectedTab.name) {
                    // MainShellTabContent returns a composable, which is invoked immediately. Its
                    // externalState argument is a State that always holds the latest vault state.
                    MainShellTabContent(
                        state = state,
                        viewModel = viewModel,
                        avatarPath = avatarPath,
                        gameFocused = gameFocused,
                        onGameFocusedChange = onGameFocusedChange,
                        chatOpen = chatOpen,
                        chatCollapsed = chatCollapsed,
                        gameChatState = gameChatState,
                        gameLobbyState = gameLobbyState,
                        gameLeaderboardState = gameLeaderboardState,
                        diceBindings = diceForum,
                        freeSpinPrefill = freeSpinPrefill,
                        pendingLobbyEntry = pendingLobbyName,
                        embyState = embyState,
                        shelves = gameExternalProviders,
                        multiFeed = multiEmbyFeed,
                        embyMusicLibraryEnabled = embyMusicLibraryEnabled,
                        embyViewModel = embyViewModel,
                        onRequestNotificationPermission = onRequestNotificationPermission,
                        onMusicMessage = onMusicMessage,
                        homeVideoRequested = homeVideoRequested,
                        unifiedLibraries = watchLibraries,
                        openRoutes = openExternalRoutes,
                        mediaVersions = gameExternalAvailability,
                        mixedPlayback = profileOpensMixedExternal,
                        downloaderState = downloaderState,
                        siteResourcesViewModel = watchResources,
                        downloaderViewModel = downloaderViewModel,
                        settingsContent = profileSettingsContent,
                        externalState = rememberUpdatedState(externalVaultState),
                        signupTarget = signupTarget,
                        context = context,
                        signupClock = signupNowMs,
                        showInternalLogin = showInternalLogin,
                        librariesOnlySettings = embyLibrarySettingsOpen
                    )()
                }
            }
        }
        // The media page opens only for the built-in server or a server still listed by the shelves.
        val openedExternalMedia = externalMediaTarget.value
        // The target is not cleared when the tab changes. Returning to HOME or WATCH shows the
        // page again as long as its server still qualifies. A server removed from the shelves
        // hides the page, but the target is kept.
        if (
            openedExternalMedia != null &&
            gameExternalProviders != null &&
            (openedExternalMedia.server.id == "hdsky-built-in" ||
                gameExternalProviders.state.accounts.any { it.id == openedExternalMedia.server.id }) &&
            state.selectedTab in setOf(AppTab.HOME, AppTab.WATCH)
        ) {
            ExternalMediaPageScreen(
                gameExternalProviders,
                openedExternalMedia,
                externalViewing,
                externalRouteStore,
                builtInExternalAccount,
                embyState.playerPreferences,
                { openExternalRoutes(it) }
            ) { externalMediaTarget.value = null }
        }
    }
    // These dialogs sit outside the Box. Reordering passes -1 to move a library up and 1 to move
    // it down.
    if (embyLibrarySettingsOpen.value) {
        EmbyLibrarySettingsDialog(
            watchLibraries.settings,
            watchLibraries.visibility,
            { watchLibraries.move(it, -1) },
            { watchLibraries.move(it, 1) },
            watchLibraries.reset
        ) { embyLibrarySettingsOpen.value = false }
    }
    // The route manager receives all vault accounts along with the preselected account set by
    // openExternalRoutes.
    if (routeManagerVisible.value) {
        ExternalRouteManagement(
            scopedExternalUid,
            externalVaultState.accounts,
            routeManagerAccount.value,
            externalRouteStore,
            externalViewing,
            embyState,
            embyViewModel
        ) { routeManagerVisible.value = false }
    }
    // The transfer dialog shows whenever the portal state holds a preview. Closing and confirming
    // are both delegated to the view model.
    state.transferPreview?.let { preview ->
        TransferDialog(preview, viewModel::closeTransferPreview, viewModel::confirmTransfer)
    }
}
