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
    private val avatarPath: String,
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
    private val mediaVersions: @Composable (EmbyMediaItem, EmbyMediaItem) -> Unit,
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
    @Composable
    operator fun invoke() {
        // The tab decides which screen is composed. Tabs without a branch fall into else and
        // render nothing.
        when (state.selectedTab) {
        // onFreeSpin stores the amount before switching tabs, so GamesScreen finds it as
        // prefilledForumSpinAmount on its first composition and clears it through
        // onForumSpinAmountConsumed. onDiceB and onFreeSpin clear pendingLobbyEntry so that an
        // older lobby prefill is not applied as well.
        AppTab.HOME -> HomeScreen(
            state = state,
            onRefreshBonus = { viewModel.refreshBonus() },
            onRefreshBegging = viewModel::refreshBegging,
            onDiceA = { index ->
                onGameFocusedChange(true)
                viewModel.openDiceLobbyAt(index)
            },
            onRefreshSeeds = { viewModel.refreshSeeds() },
            onBonusThank = { viewModel.submitBonusThank() },
            onOpenBonusAction = { viewModel.openBonusAction() },
            onDiceB = { index ->
                onGameFocusedChange(true)
                pendingLobbyEntry.value = null
                viewModel.openDiceLobbyByTitleAt(index)
            },
            onFreeSpin = {
                freeSpinPrefill.value = state.freeSpinAmount
                pendingLobbyEntry.value = null
                onGameFocusedChange(true)
                viewModel.selectTab(AppTab.GAMES)
            },
            embyContent = {
                HomeWatchSection(
                    embyState = embyState,
                    multiFeed = multiFeed,
                    vault = externalState.value,
                    musicLibraryEnabled = embyMusicLibraryEnabled,
                    embyViewModel = embyViewModel,
                    onOpenWatch = {
                        homeVideoRequested.value = true
                        viewModel.selectTab(AppTab.WATCH)
                    }
                )
            }
        )
        AppTab.WALLET -> PortalWalletPage(state, viewModel)
        AppTab.GAMES -> {
            // A targeted chat signup round replaces the games list; keyed by game
            // and round so a new target starts with a fresh screen.
            val signup = signupTarget.value
            // While a signup target is set, it replaces GamesScreen completely. Clearing
            // signupTarget is the only way back to the list.
            if (signup != null) {
                key(signup.game, signup.roundId) {
                    // onBack cancels the signup countdown but keeps game focus, so the games list
                    // shows again. onClose drops the target and leaves game focus. onJoined hands
                    // the lobby game to GamesScreen through pendingLobbyEntry and passes the
                    // target that was read for this composition, even though signupTarget is
                    // cleared first.
                    ChatSignupRoundScreen(
                        target = signup,
                        api = viewModel.chatSignupApi,
                        onBack = {
                            viewModel.cancelChatSignupCountdown()
                            signupTarget.value = null
                        },
                        onClose = {
                            signupTarget.value = null
                            onGameFocusedChange(false)
                        },
                        onJoined = { lobbyGame ->
                            signupTarget.value = null
                            pendingLobbyEntry.value = lobbyGame
                            onGameFocusedChange(true)
                            viewModel.onChatSignupJoined(context, signup)
                        },
                        onRefreshChat = { viewModel.refreshChatMessages() },
                        onRefreshBonus = { viewModel.refreshBonus() }
                    )
                }
            } else GamesScreen(
                state = state,
                avatarUrl = avatarPath,
                gameFocused = gameFocused,
                onGameFocusedChange = onGameFocusedChange,
                onListChange = viewModel::setGameListScrolling,
                onDiceRoll = viewModel::rollDice,
                onEthanBid = viewModel::bidEthan,
                onSpinRealm = { realm, sets, lines, stake, turbo, auto ->
                    viewModel.spinRealm(realm, sets, lines, stake, turbo, auto)
                },
                onBeggingDonate = { amount, message, anonymous, topicId, index ->
                    viewModel.beggingDonate(amount, message, anonymous, topicId, index)
                },
                chatVisible = chatOpen,
                chatCollapsed = chatCollapsed,
                onBeggingStart = viewModel::acceptBegging,
                onBuyPowerup = viewModel::buyRealmPowerup,
                onPlaceBet = { game: GameKind, amount: Long -> viewModel.placeBet(game, amount) },
                onUsePowerup = viewModel::useRealmPowerup,
                onPlanFinalSpin = viewModel::planRealmFinalSpin,
                onFinishRealm = viewModel::finishRealm,
                dice = gameChatState,
                lobby = gameLobbyState,
                leaderboard = gameLeaderboardState,
                loadLobby = viewModel.gameLobby::load,
                loadLeaderboard = viewModel.gameLeaderboards::load,
                onForumAction = viewModel.gameChat::sendForumAction,
                onReportDiceMessage = viewModel.gameChat::reportDiceMessage,
                onHideDiceMessage = viewModel.gameChat::hideDiceMessage,
                onSendDiceMessage = viewModel.gameChat::sendDiceMessage,
                onLoadMoreDice = viewModel.gameChat::loadMoreDice,
                onLoadNewerDice = viewModel.gameChat::loadNewerDice,
                onOpenDiceTopic = viewModel.gameChat::openTopic,
                onJumpToBottomDice = viewModel.gameChat::jumpToBottomDiceAndMarkRead,
                onDismissRealmEvent = viewModel::dismissRealmEvent,
                diceForumBindings = diceBindings,
                scratch = viewModel.scratchFeatures.scratch,
                prefilledLobbyGame = pendingLobbyEntry.value,
                prefilledForumSpinAmount = freeSpinPrefill.value,
                onForumSpinAmountConsumed = { freeSpinPrefill.value = null },
                onLobbyGameConsumed = { pendingLobbyEntry.value = null },
                onOpenGameForum = viewModel::openGameForum
            )
        }
        // Signup payloads from the chat mark the topic viewed, reload the home forum and then set
        // signupTarget. That target is rendered only when the GAMES branch is composed.
        AppTab.CHAT -> ChatScreen(
            state = state,
            onOpenRoom = viewModel::openChatRoom,
            onBackRooms = viewModel::backToChatRooms,
            onSelectTopic = viewModel::selectChatTopic,
            onRefreshMessages = viewModel::refreshChatMessages,
            onRefreshRooms = viewModel::refreshChatRooms,
            onSignupPayload = { payload ->
                val game = signupGameForPayload(payload)
                if (game != null) {
                    // Mark the signup as viewed, then reload the home forum.
                    viewModel.markChatSignupViewed(payload.header.topicId)
                    viewModel.loadHomeForumLightweight()
                    // Open the round inside the Games tab; status "btg" marks the
                    // begging variant.
                    val begging = payload.header.status == "btg"
                    // The "btg" status overrides the game resolved from the payload, so the
                    // begging variant is used whatever game the payload named.
                    val resolved = if (begging) ChatGame.BEGGING else game
                    // Only payloads that signupGameForPayload maps to a game get here; other
                    // payloads are ignored. The clock is read once, when the payload is handled,
                    // and stored with the target.
                    signupTarget.value = ChatGame.signupTarget(resolved, payload, signupClock())
                    onGameFocusedChange(true)
                }
            }
        )
        AppTab.WATCH -> {
            // Without an internal login the external feeds are shown, unless the
            // internal login was explicitly requested.
            if (!embyState.loggedIn && shelves != null && !showInternalLogin.value) {
                // This flag is remembered only while the external-feed branch is composed. Leaving
                // the tab, or reaching either login branch, discards it, and the search then
                // starts closed.
                var feedSearchOpen by remember { mutableStateOf(false) }
                // The search opens only when there is a feed. If the flag is set while multiFeed
                // is null, nothing is shown and the flag stays true until onClose runs.
                if (feedSearchOpen && multiFeed != null) {
                    MultiEmbySearch(multiFeed, onClose = { feedSearchOpen = false })
                }
                // The feed rows take the internal-login and libraries-settings requests as flags.
                // Setting showInternalLogin moves this tab to one of the other branches on the
                // next recomposition, even without a login.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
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
                // media room reads it and clears it through onHomeVideoRequestConsumed.
                val homeVideoShown = homeVideoRequested.value
                // This branch and EmbyScreen both open routes with a null account. Only the
                // external feed passes a specific account to openRoutes.
                HDSkyMediaRoomScreen(
                    state = embyState,
                    viewModel = embyViewModel,
                    onRequestNotificationPermission = onRequestNotificationPermission,
                    onMessage = onMusicMessage,
                    homeVideoRequested = homeVideoShown,
                    onHomeVideoRequestConsumed = { homeVideoRequested.value = false },
                    unifiedLibraries = unifiedLibraries,
                    externalLabel = externalState.value.builtInLabel,
                    onOpenRoutes = { openRoutes(null) },
                    placeButtons = mediaVersions,
                    playbackPreferred = mixedPlayback
                )
            } else {
                // The label is read from externalState during composition, so a change to the
                // vault state recomposes this screen with the new label.
                val externalLabel = externalState.value.builtInLabel
                EmbyScreen(
                    state = embyState,
                    viewModel = embyViewModel,
                    unifiedLibraries = unifiedLibraries,
                    externalLabel = externalLabel,
                    onOpenRoutes = { openRoutes(null) },
                    placeButtons = mediaVersions,
                    playbackPreferred = mixedPlayback
                )
            }
        }
        // onOpenSam trims the value, sets it and refreshes, so a search runs at once. onSamChange
        // only stores the value until onSearch is called.
        AppTab.RESOURCES -> ResourcesScreen(
            state = downloaderState,
            siteViewModel = siteResourcesViewModel,
            onSubtab = downloaderViewModel::setSubtab,
            onSelectAll = downloaderViewModel::selectAllOnPage,
            onClearSelection = downloaderViewModel::clearSelection,
            onSendSelected = downloaderViewModel::sendSelected,
            onSendAll = downloaderViewModel::sendAllOnPage,
            onBack = downloaderViewModel::clearDetail,
            onToggleHost = downloaderViewModel::toggleHost,
            onSearch = downloaderViewModel::refresh,
            onResetFilters = downloaderViewModel::resetFilters,
            onLoadMore = downloaderViewModel::loadMore,
            onRetry = downloaderViewModel::retry,
            onSendDownload = downloaderViewModel::sendDownload,
            onShowDetail = downloaderViewModel::showDetail,
            onOpenBookmarks = downloaderViewModel::openBookmarks,
            onBookmarkRemove = downloaderViewModel::removeBookmark,
            onBookmarkClear = downloaderViewModel::clearBookmarks,
            onNavigateOfficialHome = downloaderViewModel::navigateOfficialHome,
            onToggleDetailFolder = downloaderViewModel::toggleDetailFolder,
            onToggleDetailGroup = downloaderViewModel::toggleDetailGroup,
            onOpenTorrentList = downloaderViewModel::openTorrentList,
            onOpenDetail = downloaderViewModel::openDetail,
            onTorrentSortModeChange = downloaderViewModel::setTorrentSortMode,
            onNavigateDiscover = downloaderViewModel::navigateDiscover,
            onDismissMessage = downloaderViewModel::dismissMessage,
            onQueryChange = downloaderViewModel::setQuery,
            onSamChange = downloaderViewModel::setSam,
            onExtCatChange = downloaderViewModel::setExtCat,
            onHitMiniChange = downloaderViewModel::setHitMini,
            onHideSeedChange = downloaderViewModel::setHideSeed,
            onHideHitMiniChange = downloaderViewModel::setHideUploaderName,
            onOpenSam = { sam ->
                downloaderViewModel.setSam(sam.trim())
                downloaderViewModel.refresh()
            },
            onPickerToggleAll = downloaderViewModel::pickerToggleAll,
            onPickerConfirm = downloaderViewModel::pickerConfirm,
            onPickerToggleFolder = downloaderViewModel::pickerToggleFolder,
            onPickerToggleFile = downloaderViewModel::pickerToggleFile,
            onPickerSavePathChange = downloaderViewModel::pickerSetSavePath,
            onPickerPriorityChange = downloaderViewModel::pickerSetPriority,
            onSelectSite = downloaderViewModel::selectSite,
            onSortChange = downloaderViewModel::setSort,
            onPageChange = downloaderViewModel::setPage,
            onBookmarkAdd = downloaderViewModel::addBookmark,
            onPickerCancel = downloaderViewModel::pickerCancel,
            onPickerToggleKeepSeeding = downloaderViewModel::pickerToggleKeepSeeding,
            onRefreshSites = downloaderViewModel::refreshSites
        )
        // PROFILE delegates entirely to the caller's settings content.
        AppTab.PROFILE -> settingsContent()
        else -> Unit
        }
    }
}
