package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.deduplicateRecentHistory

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
    // Deduplicating before take(10) keeps the ten slots for distinct entries, and music items are
    // dropped so they show only in the music block.
    val videoRecent = deduplicateRecentHistory(videoState.recentItems).map { it.item }.filterNot { isMusicItem(it) }.take(10)
    // The title must match exactly. If no such section exists, the full item list is used instead,
    // so the block still fills before home sections load.
    val videoUpdated = (videoState.homeSections.firstOrNull { it.title == "最近更新" }?.items ?: videoState.items).filterNot { isMusicItem(it) }.take(10)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { MediaRoomHeader(videoState, musicState, onRefresh) }
        // Each block shows its content or its login form depending on its own state, so one
        // service can be logged in while the other is not.
        if (videoState.loggedIn) {
            item { MediaRoomVideoContent(onOpenVideo, videoRecent, videoUpdated) }
        } else {
            item {
                MediaRoomVideoLogin(
                    state = videoState,
                    onServerUrlChange = onVideoServerUrlChange,
                    onUsernameChange = onVideoUsernameChange,
                    onPasswordChange = onVideoPasswordChange,
                    onLogin = onVideoLogin
                )
            }
        }
        if (musicState.loggedIn) item { MediaRoomMusicContent(onOpenMusic, musicState, onPlayMusic) }
        else item {
            MediaRoomMusicLogin(
                state = musicState,
                onServerUrlChange = onMusicServerUrlChange,
                onUsernameChange = onMusicUsernameChange,
                onPasswordChange = onMusicPasswordChange,
                onLogin = onMusicLogin
            )
        }
    }
}
