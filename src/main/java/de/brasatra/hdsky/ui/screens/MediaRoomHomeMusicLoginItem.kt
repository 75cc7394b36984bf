/*
 * Wraps EmbyMusicLoginCard as a lazy list item for logging in to the music library with its own
 * server, username and password. The card only reads values from musicState and sends every edit
 * and the login tap back through the callbacks, so the caller's state holder owns the input text.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMusicUiState

@Composable
internal fun LazyItemScope.MediaRoomHomeMusicLoginItem(
    musicState: EmbyMusicUiState,
    onMusicServerUrlChange: (String) -> Unit,
    onMusicUsernameChange: (String) -> Unit,
    onMusicPasswordChange: (String) -> Unit,
    onMusicLogin: () -> Unit,
) {
    // Unlike the video login card, which takes its whole state object, this card gets each field
    // unpacked from musicState, including error and loading.
    EmbyMusicLoginCard(
        title = "Emby 音乐库",
        subtitle = "使用独立线路和账号登录音乐库",
        serverUrl = musicState.serverUrlInput,
        username = musicState.usernameInput,
        password = musicState.passwordInput,
        error = musicState.error,
        loading = musicState.loading,
        onServerUrlChange = onMusicServerUrlChange,
        onUsernameChange = onMusicUsernameChange,
        onPasswordChange = onMusicPasswordChange,
        onLogin = onMusicLogin,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}
