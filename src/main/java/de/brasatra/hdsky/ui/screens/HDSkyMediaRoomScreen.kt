package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyMusicViewModel
import de.brasatra.hdsky.ui.EmbyViewModel

@Composable
fun HDSkyMediaRoomScreen(
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    onRequestNotificationPermission: () -> Unit,
    onMusicMessage: (String) -> Unit,
    openVideoFromHome: Boolean = false,
    onConsumeOpenVideo: () -> Unit = {},
    unifiedLibraries: UnifiedWatchLibraries? = null,
    serverLabel: String = "HDSky",
    onManageServerRoutes: (() -> Unit)? = null,
    externalVersions: (@Composable (EmbyMediaItem, EmbyMediaItem) -> Unit)? = null,
    onPlayAcrossServers: ((EmbyMediaItem) -> Boolean)? = null
) {
    // With a unified feed and a logged-in server the screen starts on VIDEO
    // instead of ROOM.
    val multiServer = unifiedLibraries?.feed != null

    // Saved by page name; an unknown name falls back to ROOM below.
    var pageName by rememberSaveable {
        mutableStateOf(
            if (multiServer && state.loggedIn) "VIDEO"
            else MediaRoomPage.ROOM.name
        )
    }

    // Promote ROOM to VIDEO once a multi-server feed is available and the
    // video server is logged in.
    LaunchedEffect(multiServer, state.loggedIn) {
        if (multiServer && state.loggedIn && pageName == MediaRoomPage.ROOM.name) {
            pageName = MediaRoomPage.VIDEO.name
        }
    }

    // The music model comes from the nearest ViewModelStoreOwner, so its playback outlives this
    // composable's recomposition and page changes.
    val musicModel: EmbyMusicViewModel = viewModel()
    val musicState by musicModel.state.collectAsState()
    val playbackState by musicModel.playbackState.collectAsState()

    val page = MediaRoomPage.values()
        .firstOrNull { it.name == pageName }
        ?: MediaRoomPage.ROOM

    // Back behaviour of the video browser's own screen stack: drill down from a
    // detail page or search first and only then leave video for the Room.
    val hasVideoBackStack =
        state.detailItem != null ||
            state.searchMode ||
            state.breadcrumbs.isNotEmpty()

    LaunchedEffect(openVideoFromHome) {
        if (openVideoFromHome) {
            // Only a logged-in server switches to VIDEO; the request is
            // consumed either way.
            if (state.loggedIn) {
                // Unlike onOpenVideo on the Room page, this path keeps the existing video
                // navigation.
                pageName = MediaRoomPage.VIDEO.name
            }
            // The effect reruns only when openVideoFromHome changes value, so the request is
            // handed back to the caller whether or not the page switched.
            onConsumeOpenVideo()
        }
    }

    // Also runs on first composition, so a saved VIDEO page is not restored while the video server
    // is logged out.
    LaunchedEffect(state.loggedIn) {
        if (!state.loggedIn && pageName == MediaRoomPage.VIDEO.name) {
            pageName = MediaRoomPage.ROOM.name
        }
    }

    // Runs on first composition as well, so stop() is called whenever the music server starts out
    // or becomes logged out, and an open MUSIC page falls back to ROOM.
    LaunchedEffect(musicState.loggedIn) {
        if (!musicState.loggedIn) {
            if (pageName == MediaRoomPage.MUSIC.name) {
                pageName = MediaRoomPage.ROOM.name
            }
            musicModel.stop()
        }
    }

    // Keyed on the page as well, so the permission request repeats each time MUSIC is entered
    // while logged in.
    LaunchedEffect(pageName, musicState.loggedIn) {
        if (pageName == MediaRoomPage.MUSIC.name && musicState.loggedIn) {
            onRequestNotificationPermission()
        }
    }

    // Each message is passed on and then consumed, which lets the same text be reported again
    // later.
    LaunchedEffect(musicState.message) {
        musicState.message?.let {
            onMusicMessage(it)
            musicModel.consumeMessage()
        }
    }

    // Errors go through the same callback as messages and are consumed the same way.
    LaunchedEffect(musicState.error) {
        musicState.error?.let {
            onMusicMessage(it)
            musicModel.consumeError()
        }
    }

    // Back is handled on every page but ROOM; on VIDEO with a detail page, search or breadcrumbs
    // it steps back inside the video browser, and otherwise it returns to ROOM.
    BackHandler(enabled = page != MediaRoomPage.ROOM || (page == MediaRoomPage.VIDEO && hasVideoBackStack)) {
        if (page == MediaRoomPage.VIDEO && hasVideoBackStack) {
            viewModel.goBack()
        } else {
            // Music navigation is closed before every return to ROOM, so the next visit to MUSIC
            // starts from its root.
            musicModel.closeMusicNavigation()
            pageName = MediaRoomPage.ROOM.name
        }
    }

    when (page) {
        MediaRoomPage.ROOM -> {
            // Opening video from here resets video navigation first; opening music is ignored
            // while the music server is logged out.
            MediaRoomHome(
                videoState = state,
                musicState = musicState,
                onOpenVideo = {
                    viewModel.resetVideoNavigation()
                    pageName = MediaRoomPage.VIDEO.name
                },
                onOpenMusic = {
                    if (musicState.loggedIn) {
                        musicModel.closeMusicNavigation()
                        pageName = MediaRoomPage.MUSIC.name
                    }
                },
                onRefresh = {
                    viewModel.refreshMediaRoom()
                    musicModel.refresh()
                },
                onEmbyUrlChanged = viewModel::setServerUrl,
                onEmbyUsernameChanged = viewModel::setUsername,
                onEmbyPasswordChanged = viewModel::setPassword,
                onEmbyLogin = viewModel::login,
                onMusicUrlChanged = musicModel::setServerUrl,
                onMusicUsernameChanged = musicModel::setUsername,
                onMusicPasswordChanged = musicModel::setPassword,
                onMusicLogin = musicModel::login,
                onPlayMusic = { item, queue -> musicModel.play(item, queue) }
            )
        }

        MediaRoomPage.VIDEO -> {
            EmbyScreen(
                state = state,
                model = viewModel,
                libraries = unifiedLibraries,
                serverLabel = serverLabel,
                onManageServerRoutes = onManageServerRoutes,
                externalVersionContent = externalVersions,
                onPlayAcrossServers = onPlayAcrossServers
            )
        }

        MediaRoomPage.MUSIC -> {
            // MUSIC can be composed for a frame after logout, before the effect above switches to
            // ROOM; the login page covers that gap.
            if (musicState.loggedIn) {
                EmbyMusicHomeScreen(
                    state = musicState,
                    onBack = {
                        musicModel.closeMusicNavigation()
                        pageName = MediaRoomPage.ROOM.name
                    },
                    onRefresh = musicModel::refresh,
                    onLogout = musicModel::logout,
                    onOpenLibrary = musicModel::openLibrary,
                    onOpenContainer = musicModel::openContainer,
                    onOpenDetails = musicModel::openDetails,
                    onToggleFavorite = musicModel::toggleFavorite,
                    onEnqueue = musicModel::enqueue,
                    onDownload = musicModel::download,
                    onAddToPlaylist = musicModel::addToPlaylist,
                    onCreatePlaylistAndAdd = musicModel::createPlaylistAndAdd,
                    onBrowseBack = musicModel::goBackBrowse,
                    onRefreshBrowse = musicModel::refreshBrowse,
                    onRefreshSection = musicModel::refreshSection,
                    onCloseDetails = musicModel::closeDetails,
                    onOpenSection = musicModel::openSection,
                    onCloseSection = musicModel::closeSection,
                    onOpenQueue = musicModel::openQueue,
                    onCloseQueue = musicModel::closeQueue,
                    onOpenSettings = musicModel::openSettings,
                    onCloseSettings = musicModel::closeSettings,
                    onSeek = musicModel::seekTo,
                    onSeekBack = musicModel::seekBack,
                    onSeekForward = musicModel::seekForward,
                    onSkipPrevious = musicModel::skipPrevious,
                    onCycleRepeat = musicModel::cycleRepeatMode,
                    onSetShuffle = musicModel::setShuffleEnabled,
                    onSetSpeed = musicModel::setPlaybackSpeed,
                    onSetSleepTimer = musicModel::setSleepTimer,
                    onPlayQueueItem = musicModel::playQueueItem,
                    onRemoveQueueItem = musicModel::removeQueueItem,
                    onMoveQueueItem = musicModel::moveQueueItem,
                    onClearQueue = musicModel::clearQueue,
                    onSearchChanged = musicModel::setSearchQuery,
                    onSearch = musicModel::search,
                    onRefreshDownloads = musicModel::refreshDownloads,
                    onPlayDownloaded = musicModel::playDownloaded,
                    onRemoveDownload = musicModel::removeDownload,
                    playbackState = playbackState,
                    onPlayTrack = { item, queue -> musicModel.play(item, queue) },
                    onPlaybackPlay = musicModel::resume,
                    onPlaybackPause = musicModel::toggle,
                    onPlaybackNext = musicModel::skipNext
                )
            } else {
                MusicLoginPage(
                    state = musicState,
                    model = musicModel
                )
            }
        }
    }
}
