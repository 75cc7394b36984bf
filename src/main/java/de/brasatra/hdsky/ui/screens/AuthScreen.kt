/*
 * Renders a sign-in screen purely from a PortalUiState snapshot and sends every edit and tap back
 * out through callbacks, so the caller owns all state changes. state.authStep chooses between a
 * UID entry form and a verification-code form. state.busy disables the submit and Telegram buttons
 * and swaps each submit label for a spinner, so the caller must set and clear it around its
 * requests. A non-null telegramChallenge shows its expiry and an open-Telegram button, and blocks
 * starting another Telegram request.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.AuthStep
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard

/**
 * Apart from scroll position, nothing is remembered here: the fields display state.uidInput and
 * state.codeInput, so typed text appears only if the caller writes it back into state from
 * onUidChange or onCodeChange.
 */
@Composable
fun AuthScreen(
    state: PortalUiState,
    onUidChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSubmitUid: () -> Unit,
    onSubmitCode: () -> Unit,
    onChangeUid: () -> Unit,
    onTelegramLogin: () -> Unit,
    onOpenTelegram: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(HDSkyBackground), contentAlignment = Alignment.Center) {
        // Padding comes after verticalScroll, so it sits inside the scrolling content. The scroll
        // keeps the whole form reachable when it is taller than the screen.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("H", color = HDSkyCyan, fontSize = 48.sp, fontWeight = FontWeight.Black)
            Text("HDSky 社区", color = HDSkyCyan, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Text("社区通行证", color = HDSkyText, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
            Text("用 HDSky UID 进入社区游戏，登录后可以查看统一账本并参与 TG / Web 同场游戏。", color = HDSkyMuted, lineHeight = 22.sp)

            SectionCard {
                Text("验证你的社区身份", color = HDSkyGold, fontWeight = FontWeight.Bold)
                // Only AuthStep.UID shows the UID form; every other step value falls through to
                // the code form in the else branch.
                if (state.authStep == AuthStep.UID) {
                    // KeyboardType.Number only picks the soft keyboard layout, so onUidChange can
                    // still receive non-digit text such as pasted input. ImeAction.Done has no
                    // keyboardActions attached, so pressing Done does not submit.
                    OutlinedTextField(
                        value = state.uidInput,
                        onValueChange = onUidChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("HDSky UID") },
                        placeholder = { Text("1001") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        singleLine = true,
                    )
                    Button(
                        onClick = onSubmitUid,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) {
                        // While busy, the button is disabled and its label becomes a spinner,
                        // which stops a second submission until the caller clears busy.
                        if (state.busy) CircularProgressIndicator(strokeWidth = 2.dp, color = HDSkyText)
                        else Text("发送站内信验证码", color = HDSkyText)
                    }
                } else {
                    // loginHint is shown exactly as the caller supplies it.
                    Text(state.loginHint, color = HDSkyMuted)
                    OutlinedTextField(
                        value = state.codeInput,
                        onValueChange = onCodeChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("验证码") },
                        placeholder = { Text("6 位数字") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        singleLine = true,
                    )
                    Button(
                        onClick = onSubmitCode,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) {
                        if (state.busy) CircularProgressIndicator(strokeWidth = 2.dp, color = HDSkyText)
                        else Text("登录社区", color = HDSkyText)
                    }
                    // This only invokes onChangeUid. The form switches back only if the caller
                    // changes state.authStep.
                    TextButton(onClick = onChangeUid, modifier = Modifier.fillMaxWidth()) {
                        Text("更换 UID")
                    }
                }
                Divider(color = HDSkyPanel)
                // Stays disabled both while busy and while a challenge exists, so at most one
                // Telegram request is started from this screen until the caller clears
                // telegramChallenge.
                OutlinedButton(
                    onClick = onTelegramLogin,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && state.telegramChallenge == null,
                ) {
                    Text("Telegram 登录")
                }
                // expiresIn is printed as given and is not counted down here; the number changes
                // only when the caller passes a new state.
                state.telegramChallenge?.let { challenge ->
                    Text("已创建 Telegram 登录请求，${challenge.expiresIn} 秒内在机器人中确认。", color = HDSkyMuted)
                    TextButton(onClick = onOpenTelegram, modifier = Modifier.fillMaxWidth()) {
                        Text("打开 Telegram")
                    }
                }
            }
            Text("魔力和银元沿用社区统一账本；请勿把验证码转发给其他人。", color = HDSkyMuted, fontSize = 12.sp)
            // Adds 20.dp of bottom padding as empty space, on top of the column's 16.dp spacing,
            // below the last text.
            Spacer(Modifier.padding(bottom = 20.dp))
        }
    }
}
