/*
 * Builds the profile and settings screen: a header, a TV-login scan entry and category tabs,
 * followed by the section items for the one selected category. The selected category and three
 * dialog triggers are screen-local Compose state. The dialog flags and the logout target are
 * passed down as MutableState objects, so child sections can open a dialog by writing to them. The
 * dialogs are drawn after the list and read those same state objects. Every persistent change goes
 * out through the callback parameters; nothing here stores preferences itself.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Stateless with respect to app data: every value comes in as a parameter and every change leaves
 * through a callback.
 */
@Composable
fun ProfileScreen(
    state: PortalUiState,
    embyState: EmbyUiState,
    onLogout: () -> Unit,
    onEmbyLogout: () -> Unit,
    onDailyCheckin: () -> Unit,
    miniAppOpacity: Float,
    onMiniAppOpacityChange: (Float) -> Unit,
    systemOverlayAllowed: Boolean,
    onEnableSystemOverlay: () -> Unit,
    avatarPath: String?,
    onAvatarClick: () -> Unit,
    playerPreferences: EmbyPlayerPreferences,
    onUpdatePlayerPreferences: (EmbyPlayerPreferences) -> Unit,
    embyMusicLibraryEnabled: Boolean,
    onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
    gameVoiceEnabled: Boolean,
    onGameVoiceEnabledChange: (Boolean) -> Unit,
    onScanTvLogin: () -> Unit,
    onOpenExternalEmby: (() -> Unit)? = null,
) {
    // rememberSaveable keeps the chosen tab across configuration changes, while the dialog flags
    // below use plain remember and start closed again.
    var category by rememberSaveable { mutableStateOf("外观") }
    // The MutableState object is kept alongside its delegate so the same instance can be handed to
    // children that open the dialog.
    val playerSettingsState = remember { mutableStateOf(false) }
    var playerSettingsVisible by playerSettingsState
    val playbackCacheSettingsState = remember { mutableStateOf(false) }
    var playbackCacheSettingsVisible by playbackCacheSettingsState
    // Null means no confirmation dialog is shown; a non-null value both opens the dialog and picks
    // its wording.
    val logoutTargetState = remember { mutableStateOf<LogoutTarget?>(null) }
    var logoutTarget by logoutTargetState

    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ProfileScreenHeader(state, embyState, avatarPath, onAvatarClick) }
        item { ProfileScreenScanTvLogin(onScanTvLogin) }
        item { ProfileScreenCategoryTabs(category, onCategoryChange = { category = it }) }
        // Exactly one category string matches at a time, so only its blocks emit items. The two
        // blocks for the account category still appear together, with ActionSection first and the
        // logout item last.
        if (category == "外观") {
            item { AppearanceSection() }
            item { BackgroundColorPicker() }
        }
        if (category == "账号与应用") {
            item { ActionSection() }
        }
        if (category == "播放") {
            item { MediaSection() }
            // The external-player entry appears only when the caller supplies a handler.
            if (onOpenExternalEmby != null) {
                item { ProfileScreenOpenExternalEmby(onOpenExternalEmby) }
            }
            item { PlayerSection() }
            item {
                ProfileScreenAccountSettings(
                    embyState = embyState,
                    logoutTarget = logoutTargetState,
                    playerPreferences = playerPreferences,
                    playerSettingsVisible = playerSettingsState,
                    playbackCacheSettingsVisible = playbackCacheSettingsState,
                    embyMusicLibraryEnabled = embyMusicLibraryEnabled,
                    onEmbyMusicLibraryEnabledChange = onEmbyMusicLibraryEnabledChange,
                )
            }
        }
        if (category == "聊天与游戏") {
            item {
                ProfileScreenVoice(
                    gameVoiceEnabled = gameVoiceEnabled,
                    onGameVoiceEnabledChange = onGameVoiceEnabledChange,
                )
            }
            item {
                ProfileScreenOverlay(
                    miniAppOpacity = miniAppOpacity,
                    onMiniAppOpacityChange = onMiniAppOpacityChange,
                    systemOverlayAllowed = systemOverlayAllowed,
                    onEnableSystemOverlay = onEnableSystemOverlay,
                )
            }
            item { GamesSection() }
            item { DanmakuSection() }
        }
        if (category == "账号与应用") {
            item { SettingsSection() }
            item { PrivacySection(state) }
            item { ProfileScreenAppInfo(state) }
            item { ProfileScreenLogoutItem(logoutTarget = logoutTargetState) }
        }
    }
    // The dialog flags do not depend on the selected tab, so an open dialog stays open if the tab
    // changes. Both dialogs save through the same preferences callback.
    if (playerSettingsVisible) {
        PlayerSettingsDialog(
            preferences = playerPreferences,
            onSave = onUpdatePlayerPreferences,
            onDismiss = { playerSettingsVisible = false },
        )
    }
    if (playbackCacheSettingsVisible) {
        PlaybackCacheSettingsDialog(
            preferences = playerPreferences,
            onSave = onUpdatePlayerPreferences,
            onDismiss = { playbackCacheSettingsVisible = false },
        )
    }
    // The target is cleared before the logout callback runs, so the dialog closes even if that
    // call recomposes the screen. PORTAL calls onLogout, and any other target calls onEmbyLogout.
    logoutTarget?.let { target ->
        LogoutConfirmationDialog(
            target = target,
            onDismiss = { logoutTarget = null },
            onConfirm = {
                logoutTarget = null
                if (target == LogoutTarget.PORTAL) onLogout() else onEmbyLogout()
            },
        )
    }
}

/**
 * For example, a logged-in state with a blank userName and an activeRouteId matching no route
 * yields "Emby 用户 · 主线路". When the state is logged out, the text is a prompt to log in instead.
 */
internal fun embyDescription(state: EmbyUiState): String {
    if (!state.loggedIn) return "前往影音页登录并连接媒体库"
    // When no route id matches, firstOrNull returns null and the default route label is used.
    val route = state.routes.firstOrNull { it.id == state.activeRouteId }
    val routeName = route?.name ?: "主线路"
    val userName = state.userName.ifBlank { "Emby 用户" }
    return "$userName · $routeName"
}

/**
 * The summary joins the subtitle scale as its string form with the episode mode. For example, a
 * scale printing as 1.2 with autoNextEpisode true gives "字幕 1.2 · 自动连播".
 */
internal fun playerPreferenceSummary(preferences: EmbyPlayerPreferences): String = buildString {
    append("字幕 ")
    append(preferences.subtitleScale)
    append(" · ")
    append(if (preferences.autoNextEpisode) "自动连播" else "手动选集")
}

@Composable
private fun LogoutConfirmationDialog(
    target: LogoutTarget,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // isPortal selects the button label, title and body text, so the two targets share one dialog
    // layout.
    val isPortal = target == LogoutTarget.PORTAL
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyDanger),
            ) {
                Text(if (isPortal) "退出账号" else "断开 Emby")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text(if (isPortal) "退出当前账号？" else "断开 Emby 服务？", color = HDSkyText) },
        text = {
            Text(
                text = if (isPortal) {
                    "退出后需要重新验证身份，本机偏好设置会继续保留。"
                } else {
                    "断开后需要在影音页重新登录，播放偏好不会被清除。"
                },
                color = HDSkyMuted,
            )
        },
    )
}
