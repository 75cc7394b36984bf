package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.EmbyMusicViewModel

// Music login page: lays out the Emby music login card centred in a padded box.
@Composable
private fun MusicLoginPage(
    state: EmbyMusicUiState,
    model: EmbyMusicViewModel,
) {
    // Filling the screen before centring puts the card in the middle of the whole page, and the
    // 16dp padding keeps it off the screen edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Field values come from state and every edit goes back through the view model, so the
        // card only shows what the model holds.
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
