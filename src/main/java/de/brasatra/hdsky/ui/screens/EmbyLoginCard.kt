/*
 * Renders the Emby login form from an EmbyUiState and reports each edit and the login tap through
 * callbacks, holding no state of its own. The three fields read their values from the state, so
 * typed text only shows once the caller writes it back into the state passed in on the next
 * recomposition. EmbyLoginScreen wraps the card in a full-screen box for when it stands alone.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionCard

/** Server address, user name and password of the Emby login, with the state's error under them. */
@Composable
fun EmbyLoginCard(
    title: String,
    subtitle: String,
    state: EmbyUiState,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so fillMaxWidth is added to it rather than replacing it.
    SectionCard(modifier = modifier.fillMaxWidth()) {
        Text(title, fontWeight = FontWeight.Bold)
        Text(subtitle, color = HDSkyMuted)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = state.serverUrlInput,
                onValueChange = onServerUrlChange,
                label = { Text("服务器地址") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.usernameInput,
                onValueChange = onUsernameChange,
                label = { Text("用户名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The password transformation only changes how the text is drawn; passwordInput and
            // onPasswordChange still carry the plain text.
            OutlinedTextField(
                value = state.passwordInput,
                onValueChange = onPasswordChange,
                label = { Text("密码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // When error is null nothing is emitted, so no empty row is left between the fields
            // and the button.
            state.error?.let { Text(it, color = HDSkyDanger) }
            // While state.loading is true the button is disabled and its label switches, so a
            // second login can't start until the caller clears loading.
            Button(onClick = onLogin, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.loading) "正在登录…" else "登录")
            }
        }
    }
}

/** The login card alone on the screen, shown while no Emby session exists. */
@Composable
fun EmbyLoginScreen(
    title: String,
    subtitle: String,
    state: EmbyUiState,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
) {
    // statusBarsPadding keeps the card below the system status bar before the 16 dp margin
    // applies, and TopCenter pins it to the top instead of centring it vertically.
    Box(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), contentAlignment = Alignment.TopCenter) {
        EmbyLoginCard(title, subtitle, state, onServerUrlChange, onUsernameChange, onPasswordChange, onLogin)
    }
}
