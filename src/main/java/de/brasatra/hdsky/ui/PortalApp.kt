/*
 * PortalApp is the root composable of the portal. It collects the state flows of the three view
 * models and picks the one base screen that fills the window: loading, login, the Emby player or
 * the main shell. Snackbars, lottery dialogs, the floating mini app, floating navigation and drop
 * notices are then layered over that screen. Keyed effects poll the wallet, refresh it again at
 * the shared-drop reset time, relay messages to snackbars and open Telegram deep links. A single
 * back handler steps through the open layers in a fixed order. The gameFocused flag is local state
 * shared by the back handler, the tab effect, the shell and the navigation.
 */
package de.brasatra.hdsky.ui

import android.app.Activity
import android.content.ContextWrapper
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.ui.screens.AuthScreen
import de.brasatra.hdsky.ui.screens.EmbyPlaybackHost
import de.brasatra.hdsky.ui.screens.LotteryDialogs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * inPictureInPictureMode also hides the snackbar host, the mini app and the liquid navigation. The
 * playback command, nonce and session callbacks are only passed on to EmbyPlaybackHost.
 */
@Composable
fun PortalApp(
    viewModel: PortalViewModel,
    embyViewModel: EmbyViewModel,
    downloaderViewModel: DownloaderViewModel,
    onOpenTelegram: (String) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    inPictureInPictureMode: Boolean,
    playbackCommandNonce: Int,
    pendingPlaybackCommand: PlaybackCommandEvent?,
    onConsumePlaybackCommand: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    onEnableSystemOverlay: () -> Unit,
    onLongPressSystemOverlay: () -> Unit,
) {
    BindPortalForeground()
    val state by viewModel.state.collectAsState()
    val chatOpen by viewModel.chatOpen.collectAsState()
    val chatCollapsed by viewModel.chatCollapsed.collectAsState()
    val gameChatState by viewModel.gameChat.state.collectAsState()
    val gameLobbyState by viewModel.gameLobby.state.collectAsState()
    val gameLeaderboardState by viewModel.gameLeaderboards.state.collectAsState()
    val embyState by embyViewModel.state.collectAsState()
    val downloaderState by downloaderViewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val account = state.account
    // cachedAccount is recomputed only when the account object changes. displayState puts it in
    // place of the raw account, so every child below sees the cached version, while
    // rememberUnifiedAvatar still receives the raw account.
    val cachedAccount = remember(account) { account?.let { cachedAccountName(context, it) } }
    val displayState = state.copy(account = cachedAccount)
    val avatarController = rememberUnifiedAvatar(account, state.authenticated)
    val avatarPath = avatarController?.path
    avatarController?.let { UnifiedAvatarEditor(controller = it) }
    val portalActive by PortalForegroundStore.active.collectAsState()
    // Compose cancels this loop and starts a new effect whenever authentication or the foreground
    // flag changes. If either flag is false, the new effect returns at once, so polling stops.
    // While both are true, the wallet is refreshed right away and then every 30 seconds.
    LaunchedEffect(displayState.authenticated, portalActive) {
        if (!displayState.authenticated || !portalActive) {
            return@LaunchedEffect
        }
        while (true) {
            viewModel.refreshWallet()
            delay(30_000L)
        }
    }
    val scratchResetAtMs = displayState.todayInfo.sharedDropsResetAtMs
    // This effect refreshes the wallet once, at the shared-drop reset time. For example, a reset
    // 90,000 ms away gives a 90 second delay. A reset already in the past is clamped to 0, so the
    // refresh runs at once. A value of zero or below skips the effect.
    LaunchedEffect(displayState.authenticated, portalActive, scratchResetAtMs) {
        if (!displayState.authenticated || !portalActive || scratchResetAtMs <= 0L) {
            return@LaunchedEffect
        }
        delay((scratchResetAtMs - System.currentTimeMillis()).coerceAtLeast(0L))
        viewModel.refreshWallet()
    }
    // Opacity and the music-library flag are read from storage once, through remember. The
    // MainShell callbacks below write each change back with the matching save function.
    var miniAppOpacity by remember { mutableFloatStateOf(loadMiniAppOpacity(context)) }
    var embyMusicLibraryEnabled by remember { mutableStateOf(loadEmbyMusicLibraryEnabled(context)) }
    // rememberSaveable keeps game focus across activity recreation, while the other local flags
    // here reset.
    var gameFocused by rememberSaveable { mutableStateOf(false) }
    // Because lastBackAt starts at 0, the first press at the root is always outside the two-second
    // window, so it only shows the hint.
    var lastBackAt by remember { mutableLongStateOf(0L) }
    // The player counts as visible once an item is selected and either a source exists or playback
    // is still loading. This one flag steers the back handler, the base screen, the mini app, the
    // navigation and the drop notice.
    val embyPlayerVisible = embyState.selectedItem != null &&
        (embyState.playbackSource != null || embyState.loadingPlayback)
    // Overlay permission is read again on each recomposition, not observed. A change shows up only
    // the next time this composable recomposes.
    val overlayPermissionGranted = Settings.canDrawOverlays(context)
    val shellPreferenceStore = rememberShellPreferenceStore()
    val shellPreferences by shellPreferenceStore.state.collectAsState()
    val floatingMenuState = rememberFloatingMenuState()
    // Any change of navigation style, player visibility or authentication collapses the floating
    // menu.
    LaunchedEffect(
        shellPreferences.navigation,
        embyPlayerVisible,
        displayState.authenticated,
    ) {
        floatingMenuState.expanded = false
    }
    GameDropMonitoringEffect(displayState, viewModel.scratchFeatures)

    // While the player is visible this handler is disabled, so back presses go to any other
    // registered handler.
    BackHandler(enabled = !embyPlayerVisible) {
        // The first matching case takes the press. Layers close in this order: transfer preview,
        // downloader detail, the selected Emby item, Emby detail, search or breadcrumbs, game
        // focus, a tab other than home, and finally the exit check.
        when {
            displayState.transferPreview != null -> viewModel.closeTransferPreview()
            displayState.selectedTab == AppTab.RESOURCES &&
                downloaderState.detailServerId != null -> downloaderViewModel.closeDetail()

            embyState.selectedItem != null -> embyViewModel.closePlayer()
            displayState.selectedTab == AppTab.WATCH &&
                (
                    embyState.detailItem != null ||
                        embyState.searchMode ||
                        embyState.breadcrumbs.isNotEmpty()
                    ) -> embyViewModel.goBack()

            gameFocused -> gameFocused = false
            displayState.selectedTab != AppTab.HOME -> viewModel.selectTab(AppTab.HOME)
            else -> {
                val now = System.currentTimeMillis()
                // A second back press within two seconds closes the hosting activity.
                if (now - lastBackAt <= 2000) {
                    // The code walks the ContextWrapper chain because LocalContext may wrap the
                    // activity. If no Activity is found, nothing is finished.
                    generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                        .filterIsInstance<Activity>()
                        .firstOrNull()
                        ?.finish()
                } else {
                    // For example, a press at 10,000 ms stores that time. A press at 11,500 ms is
                    // within 2,000 ms, so the activity finishes. A press at 13,000 ms is outside
                    // the window, so it restarts the window and shows the hint again.
                    lastBackAt = now
                    scope.launch {
                        snackbarHostState.showSnackbar(
                            message = "再按一次退出 TinyHD",
                            duration = SnackbarDuration.Short,
                        )
                    }
                }
            }
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine and
    // consumeMessage runs at once. Clearing the message restarts this effect with null, and then
    // it does nothing.
    LaunchedEffect(displayState.message) {
        displayState.message?.let {
            scope.launch {
                snackbarHostState.showSnackbar(it)
            }
            viewModel.consumeMessage()
        }
    }

    // The error is not consumed here. The snackbar shows again only when the error value changes,
    // not when the same error remains.
    LaunchedEffect(displayState.error) {
        displayState.error?.let {
            scope.launch {
                snackbarHostState.showSnackbar(it)
            }
        }
    }

    // Emby messages follow the same show-then-consume path as the portal messages above.
    LaunchedEffect(embyState.message) {
        embyState.message?.let {
            scope.launch {
                snackbarHostState.showSnackbar(it)
            }
            embyViewModel.consumeMessage()
        }
    }

    // Because the effect is keyed on the deep link itself, each new link is opened once. A null or
    // blank link is ignored.
    LaunchedEffect(displayState.telegramChallenge?.deepLink) {
        val deepLink = displayState.telegramChallenge?.deepLink
        if (!deepLink.isNullOrBlank()) {
            onOpenTelegram(deepLink)
        }
    }

    // The request is made each time authentication becomes true, including when the app starts
    // already signed in.
    LaunchedEffect(displayState.authenticated) {
        if (displayState.authenticated) {
            onRequestNotificationPermission()
        }
    }

    // Any tab other than GAMES drops game focus, so it cannot stay set in the background.
    LaunchedEffect(displayState.selectedTab) {
        if (displayState.selectedTab != AppTab.GAMES) {
            gameFocused = false
        }
    }

    Surface(color = HDSkyBackground) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .dismissFloatingMenuOnContentTap(floatingMenuState)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            HDSkyBackground,
                            HDSkyPanel,
                        ),
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Loading wins over authentication, and authentication wins over the player, so an
            // unauthenticated session never reaches the player or the shell.
            when {
                displayState.loading -> LoadingScreen()
                !displayState.authenticated -> AuthScreen(
                    state = displayState,
                    onUidChange = PortalSetUid(viewModel),
                    onCodeChange = PortalSetCode(viewModel),
                    onSubmitUid = viewModel.submitUidRef(),
                    onSubmitCode = viewModel.submitCodeRef(),
                    onChangeUid = viewModel.changeUidRef(),
                    onTelegramLogin = viewModel.startTelegramLoginRef(),
                    onOpenTelegram = OpenTelegramAction(displayState, onOpenTelegram),
                )

                // A claimed silver drop during playback triggers a wallet refresh.
                embyPlayerVisible -> EmbyPlaybackHost(
                    state = embyState,
                    viewModel = embyViewModel,
                    inPictureInPictureMode = inPictureInPictureMode,
                    playbackCommandNonce = playbackCommandNonce,
                    pendingPlaybackCommand = pendingPlaybackCommand,
                    onConsumePlaybackCommand = onConsumePlaybackCommand,
                    onEnterPictureInPicture = onEnterPictureInPicture,
                    onPictureInPicturePlayingChanged = onPictureInPicturePlayingChanged,
                    onPlaybackSessionChanged = onPlaybackSessionChanged,
                    onSilverDropClaimed = viewModel.refreshWalletRef(),
                )

                else -> MainShell(
                    state = displayState,
                    viewModel = viewModel,
                    embyState = embyState,
                    embyViewModel = embyViewModel,
                    downloaderState = downloaderState,
                    downloaderViewModel = downloaderViewModel,
                    gameChatState = gameChatState,
                    chatOpen = chatOpen,
                    chatCollapsed = chatCollapsed,
                    gameLobbyState = gameLobbyState,
                    gameLeaderboardState = gameLeaderboardState,
                    gameFocused = gameFocused,
                    onGameFocusedChange = { focused -> gameFocused = focused },
                    miniAppOpacity = miniAppOpacity,
                    onMiniAppOpacityChange = { opacity ->
                        miniAppOpacity = opacity
                        saveMiniAppOpacity(context, opacity)
                    },
                    systemOverlayAllowed = overlayPermissionGranted,
                    onEnableSystemOverlay = onEnableSystemOverlay,
                    embyMusicLibraryEnabled = embyMusicLibraryEnabled,
                    onEmbyMusicLibraryEnabledChange = { enabled ->
                        embyMusicLibraryEnabled = enabled
                        saveEmbyMusicLibraryEnabled(context, enabled)
                    },
                    onRequestNotificationPermission = onRequestNotificationPermission,
                    onMusicMessage = PortalSnackbarSender(scope, snackbarHostState),
                    avatarPath = avatarPath,
                    onAvatarClick = {
                        scope.launch {
                            // avatarController can be null. In that case the click launches a
                            // coroutine that does nothing.
                            avatarController?.open()
                        }
                    },
                )
            }
            // The snackbar host is placed after the base screen, so it draws above it at the
            // bottom.
            if (!inPictureInPictureMode) {
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp),
                )
            }
            // Lottery dialogs are drawn over any authenticated base screen, the player included.
            if (displayState.authenticated) {
                LotteryDialogs()
            }
            // Over the player, the mini app appears only when the playbackMiniApp preference is
            // on. Otherwise showHomeMiniApp decides from the tab, game focus and player state.
            // Authentication and picture-in-picture are checked first in either case.
            val showMainMiniApp = displayState.authenticated &&
                !inPictureInPictureMode &&
                (
                    (embyPlayerVisible && shellPreferences.playbackMiniApp) ||
                        showHomeMiniApp(
                            tab = displayState.selectedTab,
                            gameFocused = gameFocused,
                            playerVisible = embyPlayerVisible,
                            inPictureInPictureMode = inPictureInPictureMode,
                        )
                    )
            if (showMainMiniApp) {
                // The permanent-hide action is offered only over the player, where it turns off
                // the playback mini app preference.
                FloatingMiniApp(
                    state = displayState,
                    playerVisible = embyPlayerVisible,
                    onOpenTab = PortalSelectTab(viewModel),
                    onSelectGame = PortalSelectMiniGame(viewModel),
                    onGameAction = PortalGameAction(viewModel),
                    onHorseAction = PortalHorseAction(viewModel),
                    onHorseRaceAction = PortalHorseRaceAction(viewModel),
                    onDraftChange = PortalSetChatDraft(viewModel),
                    onSendChat = PortalSendChat(viewModel),
                    onReplyChat = PortalSetChatReplyTarget(viewModel),
                    onCancelReply = PortalClearChatReplyTarget(viewModel),
                    onChatPollingChanged = PortalSetMiniChatPolling(viewModel),
                    onPrepareMiniApp = PortalPrepareMiniApp(viewModel),
                    panelOpacity = miniAppOpacity,
                    onLongPressSystemOverlay = onLongPressSystemOverlay,
                    onHidePermanently = if (embyPlayerVisible) PlaybackMiniAppOff(shellPreferenceStore) else null,
                )
            }
            // Liquid navigation needs an authenticated session with no player and no
            // picture-in-picture. With other navigation styles this block draws nothing.
            if (
                displayState.authenticated &&
                !embyPlayerVisible &&
                !inPictureInPictureMode &&
                shellPreferences.navigation == NavigationStyle.LIQUID
            ) {
                // The key throws away the navigation's remembered state when the account id or
                // HDSky uid changes. Choosing a tab here also clears game focus.
                key(displayState.account?.accountId, displayState.account?.hdskyUid) {
                    FloatingNavigation(
                        selected = displayState.selectedTab,
                        anchor = shellPreferences.anchor,
                        state = floatingMenuState,
                        onPosition = ShellPositionRef(shellPreferenceStore),
                        todayInfo = displayState.todayInfo,
                        iconStyle = shellPreferences.iconStyle,
                        onSelect = { tab ->
                            viewModel.selectTab(tab)
                            gameFocused = false
                        },
                    )
                }
            }
            // On the chat tab without the player, the notice is a popup. Everywhere else it is a
            // banner at the top, with status bar padding added only when the player is not
            // visible. Both forms are dismissed by consuming the notice.
            displayState.randomDropNotice?.let { notice ->
                if (!embyPlayerVisible && displayState.selectedTab == AppTab.CHAT) {
                    ChatDropNoticePopup(
                        notice = notice,
                        onDismiss = viewModel::consumeRandomDropNotice,
                    )
                } else {
                    RandomDropNotice(
                        notice = notice,
                        onDismiss = viewModel::consumeRandomDropNotice,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .then(
                                if (embyPlayerVisible) Modifier else Modifier.statusBarsPadding(),
                            ),
                    )
                }
            }
        }
    }
}
