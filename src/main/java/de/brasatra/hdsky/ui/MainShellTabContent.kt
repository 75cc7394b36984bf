/*
 * Picks and composes the body for whichever tab the portal state marks as selected, and wires each
 * screen's callbacks to the portal, Emby, downloader and site-resources view models. The caller
 * builds a MainShellTabContent from the current state and a set of shared MutableState holders,
 * then calls it as a composable. Each call reads state.selectedTab and composes one branch. Flows
 * between tabs go through those holders: HOME writes freeSpinPrefill, pendingLobbyEntry and
 * homeVideoRequested, and CHAT writes signupTarget, while the GAMES and WATCH branches read and
 * clear them. Each holder must be written before the tab switch, so the target screen sees the
 * value when it is first composed.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.ChatScreen
import de.brasatra.hdsky.ui.screens.ChatSignupRoundScreen
import de.brasatra.hdsky.ui.screens.EmbyScreen
import de.brasatra.hdsky.ui.screens.ExternalShelves
import de.brasatra.hdsky.ui.screens.GamesScreen
import de.brasatra.hdsky.ui.screens.HDSkyMediaRoomScreen
import de.brasatra.hdsky.ui.screens.HomeScreen
import de.brasatra.hdsky.ui.screens.MultiEmbyFeed
import de.brasatra.hdsky.ui.screens.MultiEmbySearch
import de.brasatra.hdsky.ui.screens.ResourcesScreen
import de.brasatra.hdsky.ui.screens.UnifiedWatchLibraries
import de.brasatra.hdsky.ui.screens.multiEmbyFeedRows

/** Tab body of MainShell: renders the screen of the currently selected tab. */
internal class MainShellTabContent(
    private val state: PortalUiState,
    private val viewModel: PortalViewModel,
    private val avatarPath: String?,
    private val gameFocused: Boolean,
    private val onGameFocusedChange: (Boolean) -> Unit,
    private val chatOpen: Boolean,
    private val chatCollapsed: Boolean,
    private val gameChatState: GameChatUiState,
    private val gameLobbyState: GameLobbyUiState,
    private val gameLeaderboardState: GameLeaderboardUiState,
    private val diceBindings: DiceForumBindings,
    private val freeSpinPrefill: MutableState<Int?>,
    private val pendingLobbyEntry: MutableState<String?>,
    private val embyState: EmbyUiState,
    private val shelves: ExternalShelves?,
    private val multiFeed: MultiEmbyFeed?,
    private val embyMusicLibraryEnabled: Boolean,
    private val embyViewModel: EmbyViewModel,
    private val onRequestNotificationPermission: () -> Unit,
    private val onMusicMessage: (String) -> Unit,
    private val homeVideoRequested: MutableState<Boolean>,
    private val unifiedLibraries: UnifiedWatchLibraries,
    private val openRoutes: (ExternalEmbyAccount?) -> Unit,
    private val mediaVersions: (@Composable (EmbyMediaItem, EmbyMediaItem?) -> Unit)?,
    private val mixedPlayback: (EmbyMediaItem) -> Boolean,
    private val downloaderState: DownloaderUiState,
    private val siteResourcesViewModel: SiteResourcesViewModel,
    private val downloaderViewModel: DownloaderViewModel,
    private val settingsContent: @Composable () -> Unit,
    private val externalState: State<ExternalVaultUi>,
    private val signupTarget: MutableState<ChatGameSignup?>,
    private val context: Context,
    private val signupClock: () -> Long,
    private val showInternalLogin: MutableState<Boolean>,
    private val librariesOnlySettings: MutableState<Boolean>,
) {
    // All inputs are fixed per instance. The MutableState fields are read here, so this composable
    // recomposes when they change, and the callbacks write back into the same holders that the
    // caller owns.
    // The version buttons take the source item as optional; the Emby screens always pass one.
    private val versionButtons: (@Composable (EmbyMediaItem, EmbyMediaItem) -> Unit)? =
        mediaVersions?.let { buttons -> @Composable { item: EmbyMediaItem, source: EmbyMediaItem -> buttons(item, source) } }

    // Calling the instance like a function composes the tab body, so it must be called from inside
    // a composition. State remembered inside a branch, such as the feed search flag in WATCH, is
    // tied to that branch and is forgotten when another tab is selected.
    @Composable
    operator fun invoke() {
        // Each tab composes exactly one screen. Any tab value without a branch here falls to else
        // and composes nothing, which leaves the body empty.
        when (state.selectedTab) {
        // onFreeSpin stores the amount before switching tabs, so GamesScreen finds it as
        // freeSpinPrefill on its first composition and clears it through
        // onConsumeFreeSpinPrefill. onFreeSpin clears pendingLobbyEntry so that an
        // older lobby prefill is not applied as well.
        AppTab.HOME -> HomeScreen(
            state = state,
            onOpenWallet = { viewModel.selectTab(AppTab.WALLET) },
            onDailyCheckin = viewModel::dailyCheckin,
            onOpenChat = { viewModel.selectTab(AppTab.CHAT) },
            onOpenWatch = {
                homeVideoRequested.value = true
                viewModel.selectTab(AppTab.WATCH)
            },
            onFreeSpin = {
                freeSpinPrefill.value = state.todayInfo.freeSpins
                pendingLobbyEntry.value = null
                onGameFocusedChange(true)
                viewModel.selectGame(GameKind.LUCKY)
            },
            embyContent = {
                MainShellHomeContent(
                    embyState = embyState,
                    multiFeed = multiFeed,
                    externalState = externalState,
                    embyMusicLibraryEnabled = embyMusicLibraryEnabled,
                    embyViewModel = embyViewModel,
                    viewModel = viewModel,
                    homeVideoRequested = homeVideoRequested,
                )()
            }
        )
        // The wallet needs no extra wiring, only the whole portal state and view model. HOME
        // reaches it through selectTab(AppTab.WALLET).
        AppTab.WALLET -> PortalWalletPage(state, viewModel)
        // signupTarget is read during composition. Setting or clearing it from any callback
        // therefore switches between the signup round and the games list on the next
        // recomposition.
        AppTab.GAMES -> {
            // A targeted chat signup round replaces the games list; keyed by game
            // and round so a new target starts with a fresh screen.
            val signup = signupTarget.value
            // A non-null target takes priority over the games list. pendingLobbyEntry and
            // freeSpinPrefill are not read on this path, so they stay stored until GamesScreen is
            // composed again.
            if (signup != null) {
                // Example: moving from round 7 to round 8 of the same game changes the key.
                // Anything ChatSignupRoundScreen remembered for round 7 is then discarded instead
                // of reused.
                key(signup.game, signup.roundId) {
                    // onBack drops the target but keeps game focus, so the games list shows
                    // again. onLobby drops the target and leaves game focus. onRoundEnded drops
                    // the target and shows the screen's message.
                    ChatSignupRoundScreen(
                        target = signup,
                        api = viewModel.chatSignupApi,
                        onBack = {
                            signupTarget.value = null
                        },
                        onLobby = {
                            signupTarget.value = null
                            onGameFocusedChange(false)
                        },
                        onRoundEnded = { text ->
                            signupTarget.value = null
                            onMusicMessage(text)
                        },
                        onWalletRefresh = viewModel.refreshWalletRef(),
                        onSessionExpired = viewModel::onPortalSessionExpired
                    )
                }
            } else GamesScreen(
                state = state,
                avatarPath = avatarPath,
                focused = gameFocused,
                onFocusedChange = onGameFocusedChange,
                onSelectGame = viewModel::selectGame,
                onAction = PortalGameAction(viewModel),
                onJoinTable = viewModel::joinGameTable,
                onSetGameAutoSignup = viewModel::setGameAutoSignup,
                onSetGameAutoStart = viewModel::setGameAutoStart,
                chatOpen = chatOpen,
                chatCollapsed = chatCollapsed,
                onChatToggle = viewModel::setChatOpen,
                onChatCollapsedChange = viewModel::setChatCollapsed,
                onSelectRound = { kind, roundId -> viewModel.selectRound(kind, roundId) },
                onEmote = viewModel::sendGameEmote,
                onHorseAction = PortalHorseAction(viewModel),
                onHorseRaceAction = PortalHorseRaceAction(viewModel),
                gameChatState = gameChatState,
                gameLobbyState = gameLobbyState,
                gameLeaderboardState = gameLeaderboardState,
                onRefreshLobby = viewModel.gameLobby::refresh,
                onRefreshLeaderboards = viewModel.gameLeaderboards::refresh,
                onGameChatRoom = GameChatControllerOpenRoomByKind(viewModel.gameChat),
                onTexasChatRoom = GameChatControllerOpenRoom(viewModel.gameChat),
                onGameChatActive = GameChatControllerSetActive(viewModel.gameChat),
                onGameChatDraftChange = GameChatControllerSetDraft(viewModel.gameChat),
                onGameChatSend = GameChatControllerSend(viewModel.gameChat),
                onGameChatRefresh = GameChatControllerRefresh(viewModel.gameChat),
                onGameChatReply = GameChatControllerSetReplyTarget(viewModel.gameChat),
                onGameChatCancelReply = GameChatControllerClearReplyTarget(viewModel.gameChat),
                onConsumeNotificationRoute = PortalViewModelConsumeNotificationRoute(viewModel),
                dice = diceBindings,
                scratch = viewModel.scratchFeatures.scratch,
                initialLobbyEntry = pendingLobbyEntry.value,
                freeSpinPrefill = freeSpinPrefill.value,
                onConsumeFreeSpinPrefill = { freeSpinPrefill.value = null },
                onConsumeLobbyEntry = { pendingLobbyEntry.value = null },
                onWalletRefresh = viewModel.refreshWalletRef()
            )
        }
        // A signup card in the chat sets signupTarget. That target is rendered only when the GAMES
        // branch is composed.
        AppTab.CHAT -> ChatScreen(
            state = state,
            onDraftChange = PortalSetChatDraft(viewModel),
            onSend = PortalSendChat(viewModel),
            onReply = PortalSetChatReplyTarget(viewModel),
            onCancelReply = PortalClearChatReplyTarget(viewModel),
            onWalletRefresh = viewModel.refreshWalletRef(),
            onOpenSignup = { signup ->
                // The round opens inside the Games tab, which is the only place that renders
                // signupTarget.
                signupTarget.value = signup
                onGameFocusedChange(true)
                viewModel.selectTab(AppTab.GAMES)
            }
        )
        // Three bodies exclude one another: the external multi-server feed, the media room, and
        // the plain Emby screen. The login state, shelves and showInternalLogin decide whether the
        // feed is shown. Otherwise embyMusicLibraryEnabled picks between the media room and the
        // Emby screen.
        AppTab.WATCH -> {
            // Without an internal login the external feeds are shown, unless the
            // internal login was explicitly requested.
            if (!embyState.loggedIn && shelves != null && !showInternalLogin.value) {
                // The flag lives only inside this branch. It survives recompositions while the
                // feed is shown, but starts false again after an internal login, a request for the
                // internal login, or a switch to another tab.
                var feedSearchOpen by remember { mutableStateOf(false) }
                // MultiEmbySearch needs a non-null feed. When multiFeed is null, the flag alone
                // shows nothing, even after onOpenSearch has set it.
                if (feedSearchOpen && multiFeed != null) {
                    // Dismissing resets the remembered flag, so a later onOpenSearch from the feed
                    // rows can open the search again.
                    MultiEmbySearch(multiFeed, dismiss = { feedSearchOpen = false })
                }
                // multiEmbyFeedRows runs in the LazyColumn content scope, so it adds the feed rows
                // as lazy items.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The vault is read through externalState.value, so a vault change recomposes
                    // the rows. Each callback only writes a holder. Setting showInternalLogin to
                    // true makes this branch's condition false on the next recomposition, and the
                    // internal Emby screens appear. librariesOnlySettings is only set here, and
                    // the caller owns that holder.
                    multiEmbyFeedRows(
                        feed = multiFeed,
                        libraries = unifiedLibraries,
                        vault = externalState.value,
                        embyState = embyState,
                        onOpenSearch = { feedSearchOpen = true },
                        onOpenRoutes = openRoutes,
                        onShowInternalLogin = { showInternalLogin.value = true },
                        onShowLibrariesSettings = { librariesOnlySettings.value = true }
                    )
                }
            } else if (embyMusicLibraryEnabled) {
                // The HOME tab's onOpenWatch sets this flag. It works as a one-shot request: the
                // media room reads it and clears it through onConsumeOpenVideo.
                val homeVideoShown = homeVideoRequested.value
                // Compared with EmbyScreen, this screen also gets the notification permission
                // request, the music message sink and the one-shot home video request. Both
                // screens share the version buttons, the mixed-playback check and a route manager
                // opened with a null account.
                HDSkyMediaRoomScreen(
                    state = embyState,
                    viewModel = embyViewModel,
                    onRequestNotificationPermission = onRequestNotificationPermission,
                    onMusicMessage = onMusicMessage,
                    openVideoFromHome = homeVideoShown,
                    onConsumeOpenVideo = { homeVideoRequested.value = false },
                    unifiedLibraries = unifiedLibraries,
                    serverLabel = externalState.value.builtInLabel,
                    onManageServerRoutes = { openRoutes(null) },
                    externalVersions = versionButtons,
                    onPlayAcrossServers = mixedPlayback
                )
            } else run {
                // The label is read from the vault state during composition, so a change to the
                // vault recomposes this screen with the new label.
                val externalLabel = externalState.value.builtInLabel
                // No home video request is passed here. A homeVideoRequested flag set from HOME is
                // therefore not cleared while this screen is shown, and it is still pending if the
                // media room is composed later.
                EmbyScreen(
                    state = embyState,
                    viewModel = embyViewModel,
                    unifiedLibraries = unifiedLibraries,
                    serverLabel = externalLabel,
                    onManageServerRoutes = { openRoutes(null) },
                    externalVersions = versionButtons,
                    onPlayAcrossServers = mixedPlayback
                )
            }
        }
        // What the screen shows comes from downloaderState. Every action is forwarded as a method
        // reference to downloaderViewModel, and siteResourcesViewModel is handed over whole. The
        // tracker filter is the only adapted callback: a null tracker is turned into an empty
        // string before setTrackerFilter receives it.
        AppTab.RESOURCES -> ResourcesScreen(
            state = downloaderState,
            siteViewModel = siteResourcesViewModel,
            onSelectPage = downloaderViewModel::selectPage,
            onRefresh = downloaderViewModel::refresh,
            onAutoRefresh = downloaderViewModel::autoRefresh,
            onToggleAnalytics = downloaderViewModel::toggleAnalytics,
            onOpenCloudDownloaderManager = downloaderViewModel::openCloudDownloaderManager,
            onCloseCloudDownloaderManager = downloaderViewModel::closeCloudDownloaderManager,
            onToggleCloudDownloaderSelection = downloaderViewModel::toggleCloudDownloaderSelection,
            onDownloadSelectedCloudDownloaders = downloaderViewModel::downloadSelectedCloudDownloaders,
            onDeleteSelectedCloudDownloaders = downloaderViewModel::deleteSelectedCloudDownloaders,
            onOpenAddServer = downloaderViewModel::openAddServer,
            onCloseAddServer = downloaderViewModel::closeAddServer,
            onAddServer = downloaderViewModel::addServer,
            onOpenDetail = downloaderViewModel::openDetail,
            onCloseDetail = downloaderViewModel::closeDetail,
            onDeleteServer = downloaderViewModel::deleteServer,
            onOpenAddTorrent = downloaderViewModel::openAddTorrent,
            onCloseAddTorrent = downloaderViewModel::closeAddTorrent,
            onAddTorrent = downloaderViewModel::addTorrent,
            onControlTasks = downloaderViewModel::controlTasks,
            onEditTasks = downloaderViewModel::editTasks,
            onDeleteTasks = downloaderViewModel::deleteTasks,
            onOpenTaskDetails = downloaderViewModel::openTaskDetails,
            onCloseTaskDetails = downloaderViewModel::closeTaskDetails,
            onRefreshTaskDetails = downloaderViewModel::refreshTaskDetails,
            onSelectTaskDetailsTab = downloaderViewModel::selectTaskDetailsTab,
            onSetQbTorrentOption = downloaderViewModel::setQbTorrentOption,
            onQbInfoAction = downloaderViewModel::performQbInfoAction,
            onSetQbFilePriority = downloaderViewModel::setQbFilePriority,
            onAddQbTrackers = downloaderViewModel::addQbTrackers,
            onEditQbTracker = downloaderViewModel::editQbTracker,
            onRemoveQbTracker = downloaderViewModel::removeQbTracker,
            onOpenFilter = downloaderViewModel::openFilter,
            onCloseFilter = downloaderViewModel::closeFilter,
            onQueryChange = downloaderViewModel::setQuery,
            onSetSort = downloaderViewModel::setSort,
            onSetReverse = downloaderViewModel::setReverse,
            onSetStatusFilter = downloaderViewModel::setStatusFilter,
            onSetCategoryFilter = downloaderViewModel::setCategoryFilter,
            onSetTagFilter = downloaderViewModel::setTagFilter,
            onSetSavePathFilter = downloaderViewModel::setSavePathFilter,
            onSetTrackerFilter = { tracker -> downloaderViewModel.setTrackerFilter(tracker ?: "") },
            onResetFilter = downloaderViewModel::resetFilter,
            onConsumeMessage = downloaderViewModel::consumeMessage,
            onConsumeError = downloaderViewModel::consumeError
        )
        // The caller builds the profile body and it is composed here as is, with none of this
        // class's state or callbacks.
        AppTab.PROFILE -> settingsContent()
        else -> Unit
        }
    }
}
