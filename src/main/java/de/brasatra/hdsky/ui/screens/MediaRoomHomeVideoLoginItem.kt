/*
 * Wraps EmbyLoginCard as a lazy list item for the video library login, with a fixed title and
 * subtitle. Each edit and the login tap go back through the callbacks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyUiState

@Composable
internal fun LazyItemScope.MediaRoomHomeVideoLoginItem(
    videoState: EmbyUiState,
    onVideoServerUrlChange: (String) -> Unit,
    onVideoUsernameChange: (String) -> Unit,
    onVideoPasswordChange: (String) -> Unit,
    onVideoLogin: () -> Unit,
) {
    // The whole videoState is handed over, so the card reads the inputs, error and loading itself.
    // The 16dp horizontal padding matches the music login item.
    EmbyLoginCard(
        title = "Emby 影视库",
        subtitle = "登录后进入观影主界面",
        state = videoState,
        onServerUrlChange = onVideoServerUrlChange,
        onUsernameChange = onVideoUsernameChange,
        onPasswordChange = onVideoPasswordChange,
        onLogin = onVideoLogin,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}
