/*
 * Renders the media group's rows as a composable function value: the Emby connection, player and
 * subtitle settings, local pre-cache and the Emby music toggle, with dividers between them. The
 * row texts come from the Emby and player-preference snapshots passed in. The two settings rows
 * make their settings visible by writing true into the shared MutableState flags through opener
 * objects.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyUiState

internal class ProfileGroupContent(
    private val embyState: EmbyUiState,
    private val logoutTarget: MutableState<LogoutTarget?>,
    private val playerPreferences: EmbyPlayerPreferences,
    private val playerSettingsVisible: MutableState<Boolean>,
    private val playbackCacheSettingsVisible: MutableState<Boolean>,
    private val embyMusicLibraryEnabled: Boolean,
    private val onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ProfileActionRow(
            icon = Icons.Outlined.Movie,
            title = "Emby 媒体服务",
            detail = embyDescription(embyState),
            status = if (embyState.loggedIn) "断开" else "未连接",
            danger = embyState.loggedIn,
            onClick = if (embyState.loggedIn) {
                // Keyed on the state holder, so recompositions reuse one LogoutAction. Because
                // remember sits inside this branch, logging out drops it and the next login
                // creates a new one.
                remember(logoutTarget) { LogoutAction(logoutTarget) }
            } else {
                // A null handler is passed when logged out, so the row has no click action.
                null
            },
        )
        ProfileRowDivider()
        ProfileActionRow(
            icon = Icons.Outlined.Tune,
            title = "播放与字幕",
            detail = playerPreferenceSummary(playerPreferences),
            status = "设置",
            onClick = remember(playerSettingsVisible) {
                PlayerSettingsOpener(playerSettingsVisible)
            },
        )
        ProfileRowDivider()
        ProfileActionRow(
            icon = Icons.Outlined.Storage,
            title = "本地预缓存",
            detail = if (playerPreferences.playbackCacheEnabled) {
                "已开启 · 播放时写入硬盘，下一集预取片头"
            } else {
                "已关闭 · 播放时不使用本地缓存"
            },
            status = "${playerPreferences.playbackCacheSizeMb} MB",
            onClick = remember(playbackCacheSettingsVisible) {
                PlaybackCacheSettingsOpener(playbackCacheSettingsVisible)
            },
        )
        ProfileRowDivider()
        ProfileEmbyMusicRow(
            enabled = embyMusicLibraryEnabled,
            onEnabledChange = onEmbyMusicLibraryEnabledChange,
        )
    }
}
