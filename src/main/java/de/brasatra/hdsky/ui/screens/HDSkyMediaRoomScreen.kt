/*
 * Hosts a media room that switches between a Room home page, the Emby video browser and an Emby
 * music section, keeping the current page as a saved string. HDSkyMediaRoomScreen watches the
 * video login in EmbyUiState and the music view model's state flows through keyed LaunchedEffect
 * blocks. When a server logs out, those effects return the page to ROOM, and they pass music
 * messages and errors to the caller before consuming them. A back handler first unwinds the video
 * browser's own stack, then returns to ROOM. MediaRoomHome builds the home list from recent
 * history and the "最近更新" section, and the preview row and card helpers lay those items out
 * horizontally.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyMusicViewModel
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.deduplicateRecentHistory

/**
 * Top-level media room; openVideoFromHome is a one-shot request that is acknowledged through
 * onConsumeOpenVideo, and unifiedLibraries, serverLabel, onManageServerRoutes, externalVersions
 * and onPlayAcrossServers are only passed through to EmbyScreen, apart from the feed check for
 * multiServer.
 */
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
        // The literal "VIDEO" matches MediaRoomPage.VIDEO.name, because an enum's name is its
        // declared identifier; this initial value is computed only on first composition, so later
        // changes in login or feed are handled by the effect below.
        mutableStateOf(
            if (multiServer && state.loggedIn) "VIDEO"
            else MediaRoomPage.ROOM.name
        )
    }

    // Promote ROOM to VIDEO once a multi-server feed is available and the
    // video server is logged in.
    LaunchedEffect(multiServer, state.loggedIn) {
        // Only ROOM is promoted, so a user who is already on MUSIC stays there; the effect reruns
        // whenever either key changes.
        if (multiServer && state.loggedIn && pageName == MediaRoomPage.ROOM.name) {
            pageName = MediaRoomPage.VIDEO.name
        }
    }

    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // music model survives recomposition and is shared by every page here.
    val musicModel: EmbyMusicViewModel = viewModel()
    // Both flows are collected as Compose state, so every emission recomposes the screen,
    // including the effects keyed on musicState fields.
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

    // The effect reruns only when the flag's value changes, so a request left at true would never
    // fire again; calling onConsumeOpenVideo lets the caller reset it.
    LaunchedEffect(openVideoFromHome) {
        if (openVideoFromHome) {
            // Only a logged-in server switches to VIDEO; the request is
            // consumed either way.
            if (state.loggedIn) {
                pageName = MediaRoomPage.VIDEO.name
            }
            // Because the request is consumed even when logged out, a request made while logged
            // out is dropped rather than applied at a later login.
            onConsumeOpenVideo()
        }
    }

    // This also runs on first composition, so a restored VIDEO page with a logged-out server drops
    // back to ROOM straight away.
    LaunchedEffect(state.loggedIn) {
        if (!state.loggedIn && pageName == MediaRoomPage.VIDEO.name) {
            pageName = MediaRoomPage.ROOM.name
        }
    }

    // stop() runs on every transition to logged out, and also on first composition when music is
    // not logged in, whichever page is showing.
    LaunchedEffect(musicState.loggedIn) {
        if (!musicState.loggedIn) {
            if (pageName == MediaRoomPage.MUSIC.name) {
                pageName = MediaRoomPage.ROOM.name
            }
            musicModel.stop()
        }
    }

    // Keyed on the page too, so the permission is requested again each time the user enters MUSIC
    // while logged in, not just once.
    LaunchedEffect(pageName, musicState.loggedIn) {
        if (pageName == MediaRoomPage.MUSIC.name && musicState.loggedIn) {
            onRequestNotificationPermission()
        }
    }

    LaunchedEffect(musicState.message) {
        musicState.message?.let {
            onMusicMessage(it)
            musicModel.consumeMessage()
        }
    }

    // Errors go through the same onMusicMessage callback as ordinary messages, so the caller
    // receives both as plain strings and cannot tell them apart.
    LaunchedEffect(musicState.error) {
        musicState.error?.let {
            onMusicMessage(it)
            musicModel.consumeError()
        }
    }

    // The first clause already covers VIDEO, so the handler is active on every page except ROOM;
    // on ROOM the back press falls through to outer handlers.
    BackHandler(enabled = page != MediaRoomPage.ROOM || (page == MediaRoomPage.VIDEO && hasVideoBackStack)) {
        // On VIDEO with a detail page, search or breadcrumbs, goBack pops one level; otherwise
        // this handler closes music navigation and returns to ROOM, so from MUSIC it goes straight
        // to ROOM instead of stepping back through music browsing.
        if (page == MediaRoomPage.VIDEO && hasVideoBackStack) {
            viewModel.goBack()
        } else {
            musicModel.closeMusicNavigation()
            pageName = MediaRoomPage.ROOM.name
        }
    }

    when (page) {
        MediaRoomPage.ROOM -> {
            // Opening video resets its navigation so VIDEO starts at its root, and refresh reloads
            // both servers together.
            MediaRoomHome(
                videoState = state,
                musicState = musicState,
                onOpenVideo = {
                    viewModel.resetVideoNavigation()
                    pageName = MediaRoomPage.VIDEO.name
                },
                onOpenMusic = {
                    if (musicState.loggedIn) {
                        // Music navigation is closed before the switch so the music page opens at
                        // its start instead of where it was last left.
                        musicModel.closeMusicNavigation()
                        pageName = MediaRoomPage.MUSIC.name
                    }
                },
                onRefresh = {
                    viewModel.refreshMediaRoom()
                    musicModel.refresh()
                },
                onVideoServerUrlChange = viewModel::setServerUrl,
                onVideoUsernameChange = viewModel::setUsername,
                onVideoPasswordChange = viewModel::setPassword,
                onVideoLogin = viewModel::login,
                onMusicServerUrlChange = musicModel::setServerUrl,
                onMusicUsernameChange = musicModel::setUsername,
                onMusicPasswordChange = musicModel::setPassword,
                onMusicLogin = musicModel::login,
                onPlayMusic = { item, queue -> musicModel.play(item, queue) }
            )
        }

        MediaRoomPage.VIDEO -> {
            // The multi-server parameters reach only this branch; ROOM and MUSIC ignore them.
            EmbyScreen(
                state = state,
                viewModel = viewModel,
                unifiedLibraries = unifiedLibraries,
                serverLabel = serverLabel,
                onManageServerRoutes = onManageServerRoutes,
                externalVersions = externalVersions,
                onPlayAcrossServers = onPlayAcrossServers
            )
        }

        MediaRoomPage.MUSIC -> {
            // This branch can still see a logged-out state, for example with a restored MUSIC
            // page, for the frame before the logout effect above switches to ROOM; the login page
            // covers that frame.
            if (musicState.loggedIn) {
                // Nearly every callback is a direct method reference on the music model; note that
                // the pause action is wired to toggle while play is wired to resume.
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

// Media room home layout: a lazy column with a header, then the video block and the
// music block, each showing its content when logged in and its login form otherwise.
@Composable
private fun MediaRoomHome(
    videoState: EmbyUiState,
    musicState: EmbyMusicUiState,
    onOpenVideo: () -> Unit,
    onOpenMusic: () -> Unit,
    onRefresh: () -> Unit,
    onVideoServerUrlChange: (String) -> Unit,
    onVideoUsernameChange: (String) -> Unit,
    onVideoPasswordChange: (String) -> Unit,
    onVideoLogin: () -> Unit,
    onMusicServerUrlChange: (String) -> Unit,
    onMusicUsernameChange: (String) -> Unit,
    onMusicPasswordChange: (String) -> Unit,
    onMusicLogin: () -> Unit,
    onPlayMusic: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit
) {
    // Recent history is de-duplicated, unwrapped, stripped of music types and then cut to 10, so
    // the filter runs before the limit: 12 unique entries with 3 music items give 9 video cards.
    val videoRecent = deduplicateRecentHistory(videoState.recentItems).map { it.item }.filterNot { it.isMusicItem() }.take(10)
    // The fallback to videoState.items applies only when no section has that exact title; a
    // matching section with no items yields an empty row rather than the fallback.
    val videoUpdated = (videoState.homeSections.firstOrNull { it.title == "最近更新" }?.items ?: videoState.items).filterNot { it.isMusicItem() }.take(10)
    // The header is always first; the video and music blocks each show either their library
    // preview or their login form, depending on their own login flag.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { MediaRoomHomeHeaderItem(videoState, musicState, onRefresh) }
        if (videoState.loggedIn) {
            item { MediaRoomHomeVideoLibraryItem(videoRecent, videoUpdated, onOpenVideo) }
        } else {
            item {
                MediaRoomHomeVideoLoginItem(
                    videoState = videoState,
                    onVideoServerUrlChange = onVideoServerUrlChange,
                    onVideoUsernameChange = onVideoUsernameChange,
                    onVideoPasswordChange = onVideoPasswordChange,
                    onVideoLogin = onVideoLogin
                )
            }
        }
        // The items are unkeyed, so when music logs in or out, the library block and the login
        // block replace each other in the same slot.
        if (musicState.loggedIn) item { MediaRoomHomeMusicLibraryItem(musicState, onOpenMusic, onPlayMusic) }
        else item {
            MediaRoomHomeMusicLoginItem(
                musicState = musicState,
                onMusicServerUrlChange = onMusicServerUrlChange,
                onMusicUsernameChange = onMusicUsernameChange,
                onMusicPasswordChange = onMusicPasswordChange,
                onMusicLogin = onMusicLogin
            )
        }
    }
}

// Music login page: lays out the Emby music login card centred in a padded box.
@Composable
private fun MusicLoginPage(
    state: EmbyMusicUiState,
    model: EmbyMusicViewModel,
) {
    // The login card fills the screen with 16 dp padding and is centred; input values, error and
    // loading all come straight from the music state.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        EmbyMusicLoginCard(
            title = "Emby 音乐库",
            subtitle = "使用独立线路和账号登录音乐库",
            serverUrl = state.serverUrlInput,
            username = state.usernameInput,
            password = state.passwordInput,
            error = state.error,
            loading = state.loading,
            onServerUrlChange = model::setServerUrl,
            onUsernameChange = model::setUsername,
            onPasswordChange = model::setPassword,
            onLogin = model::login,
        )
    }
}

// Section card: a header row with icon, title, subtitle and action button, followed by the content.
@Composable
internal fun MediaRoomLibrarySection(
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit,
    actionLabel: String,
    onOpen: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The weighted column takes all width left over after the icon and button, so long titles
    // shrink the text area and the action button stays at the right edge.
    SectionCard(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
            }
            TextButton(onClick = onOpen) {
                Text(actionLabel)
            }
        }
        content()
    }
}

// Shows a titled row of media items, or an empty message when there are none.
@Composable
internal fun MediaRoomPreviewRow(
    title: String,
    items: List<EmbyMediaItem>,
    emptyMessage: String,
    music: Boolean = false,
    onPlayMusic: ((EmbyMediaItem, List<EmbyMediaItem>) -> Unit)? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(text = title, color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.width(7.dp))
            // The count shows the size of the list that was passed in, including tiles that are
            // scrolled out of view.
            Text(text = "${items.size} 项", color = HDSkyMuted, fontSize = 10.sp)
        }

        if (items.isEmpty()) {
            Text(
                text = emptyMessage,
                color = HDSkyMuted,
                fontSize = 11.sp
            )
        } else {
            LazyRow(
                contentPadding = PaddingValues(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys are prefixed by kind, and LazyRow requires unique keys, so each list passed
                // here must not contain two items with the same id.
                items(
                    items,
                    key = { item -> if (music) "music-${item.id}" else "media-${item.id}" }
                ) { item ->
                    if (music) {
                        // Tapping a music tile plays it with the whole row as its queue; if no
                        // onPlayMusic is given, the tap does nothing.
                        MusicPreviewTile(item) { onPlayMusic?.invoke(item, items) }
                    } else {
                        RoomVideoCard(item)
                    }
                }
            }
        }
    }
}

/**
 * Fixed-width video tile: at 184 dp wide and a 1.78 aspect ratio, the backdrop is about 103 dp
 * tall, with two text lines below.
 */
@Composable
private fun RoomVideoCard(item: EmbyMediaItem) {
    Column(
        modifier = Modifier.width(184.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        EmbyBackdropImage(
            item = item,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.78f),
        )
        // A non-blank series name takes precedence, so an episode is labelled with its series
        // rather than its own episode title.
        Text(
            text = item.seriesName?.takeIf { it.isNotBlank() } ?: item.name,
            color = HDSkyText,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 4.dp, top = 5.dp),
        )
        // The type check ignores case; an Episode with indexNumber 5 shows "第 5 集", and a missing
        // or non-positive index shows "剧集"; other types show a positive year such as 2021, or "影视"
        // when the year is missing or not positive.
        Text(
            text = if (item.type.equals("Episode", true)) {
                item.indexNumber?.takeIf { it > 0 }?.let { "第 $it 集" } ?: "剧集"
            } else {
                item.year?.takeIf { it > 0 }?.toString() ?: "影视"
            },
            color = HDSkyMuted,
            fontSize = 10.sp,
            modifier = Modifier.padding(start = 4.dp, top = 1.dp),
        )
    }
}

/**
 * Case-insensitive match on three music types, used to keep audio, albums and artists out of the
 * video rows on the home page.
 */
private fun EmbyMediaItem.isMusicItem(): Boolean {
    return type.equals("Audio", true) ||
        type.equals("MusicAlbum", true) ||
        type.equals("MusicArtist", true)
}
