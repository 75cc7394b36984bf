/*
 * Builds the media room header inside a lazy list item from both the video and music Emby UI
 * states.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbyUiState

@Composable
internal fun LazyItemScope.MediaRoomHomeHeaderItem(
    videoState: EmbyUiState,
    musicState: EmbyMusicUiState,
    onRefresh: () -> Unit,
) {
    // Loading shows if either library is loading. The music server URL comes from the typed input
    // field, not from a separately stored value.
    MediaRoomHeader(
        videoLoggedIn = videoState.loggedIn,
        musicLoggedIn = musicState.loggedIn,
        videoUserName = videoState.userName,
        musicUserName = musicState.userName,
        musicServerUrl = musicState.serverUrlInput,
        onRefresh = onRefresh,
        loading = videoState.loading || musicState.loading,
    )
}
