/*
 * Builds the Profile screen's list content: an account header card, a category tab strip, section
 * headings, action and info rows, and preference switches. Most functions take their data as
 * parameters and report taps through callbacks or by writing the MutableState they are handed.
 * GamesSection and DanmakuSection instead read and write ShellPreferenceStore directly, and
 * recompose whenever its state emits. Several LazyItemScope functions build an item holder from
 * their arguments and invoke it at once, so callers must run them inside a lazy list item. The
 * cards, headings and rows come from the shared widgets in ProfileWidgets.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.ShellPreferenceStore
import de.brasatra.hdsky.ui.UserAvatar
import de.brasatra.hdsky.ui.cachedAccountName
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.readableGold

// The Profile list's items, in the order ProfileScreen places them.

@Composable
internal fun ProfileScreenHeader(
    state: PortalUiState,
    embyState: EmbyUiState,
    avatarPath: String?,
    onAvatarClick: () -> Unit,
) {
    val context = LocalContext.current
    // cachedAccountName runs again only when state.account changes; with no account the result is
    // null, and the texts below fall back to placeholder labels.
    val account = remember(state.account) { state.account?.let { cachedAccountName(context, it) } }
    ProfileGroupCard {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Tapping the avatar calls onAvatarClick; the click label gives accessibility services
            // a name for that action, and fallbackName comes from the cached display name.
            UserAvatar(
                avatarPath,
                Modifier.size(64.dp).clickable(onClickLabel = "更换头像", onClick = onAvatarClick),
                textSize = 24.sp,
                fallbackName = account?.displayName.orEmpty(),
            )
            // weight(1f) gives the text column all the width left after the 64 dp avatar and the
            // 14 dp gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(account?.displayName ?: "社区用户", color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // The UID line appears only for a positive hdskyUid; a null, zero or negative
                // value shows the unbound label instead, e.g. 0L shows the unbound text.
                Text(
                    account?.hdskyUid?.takeIf { it > 0L }?.let { "HDSky UID $it" } ?: "未绑定 HDSky UID",
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
                // Balance and Emby status share one gold line, e.g. a logged-in Emby state puts
                // the connected label after the formatted balance.
                Text(
                    "${formatNumber(state.wallet.balance)} 银元 · ${if (embyState.loggedIn) "Emby 已连接" else "Emby 未连接"}",
                    color = readableGold(),
                    fontSize = 13.sp,
                )
            }
        }
    }
}

@Composable
internal fun ProfileScreenScanTvLogin(onScan: () -> Unit) {
    ProfileGroupCard {
        // A single action row whose tap calls onScan; danger is left at its default, so the fixed
        // status label is cyan.
        ProfileActionRow(
            icon = Icons.Outlined.QrCodeScanner,
            title = "扫码登录电视",
            detail = "扫描电视上的二维码，在手机上确认登录",
            status = "扫码",
            onClick = onScan,
        )
    }
}

/**
 * The labels double as category values: the selected tab is the one equal to the category string,
 * and a category matching no label highlights no tab.
 */
private val ProfileCategories = listOf("外观", "账号与应用", "播放", "聊天与游戏")

@Composable
internal fun ProfileScreenCategoryTabs(category: String, onCategoryChange: (String) -> Unit) {
    // RoundedCornerShape(50) makes the 38 dp strip pill shaped; the 3 dp inner padding leaves a
    // rim around the highlighted tab.
    Row(
        Modifier.fillMaxWidth().height(38.dp).background(HDSkyPanelSoft, RoundedCornerShape(50)).padding(3.dp),
    ) {
        // Each tab takes an equal share of the width; a tap passes its label to onCategoryChange,
        // and the selection is marked both by a translucent text-coloured fill and by the Tab role
        // for accessibility.
        ProfileCategories.forEach { value ->
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .background(if (category == value) HDSkyText.copy(alpha = 0.22f) else Color.Transparent)
                    .selectable(selected = category == value, role = Role.Tab, onClick = { onCategoryChange(value) }),
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps a long label from wrapping inside the fixed-height strip.
                Text(value, color = HDSkyText, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

@Composable
internal fun LazyItemScope.AppearanceSection() {
    // Both preference items share one lazy item, 14 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        ProfileScreenAppearanceItem()
        ProfileScreenShellNavigationItem()
    }
}

@Composable
internal fun LazyItemScope.ActionSection() {
    ProfileScreenUpdateItem()
}

@Composable
internal fun MediaSection() {
    // Only a heading, with 8 dp of space above it; the external library row is emitted separately
    // by ProfileScreenOpenExternalEmby.
    ProfileSectionHeading(title = "影音服务", subtitle = "Emby 媒体库与外部片库", modifier = Modifier.padding(top = 8.dp))
}

@Composable
internal fun ProfileScreenOpenExternalEmby(onOpen: () -> Unit) {
    ProfileGroupCard {
        // Tapping calls onOpen; danger stays false, so the status label is cyan.
        ProfileActionRow(
            icon = Icons.Outlined.OpenInNew,
            title = "外部 Emby 片库",
            detail = "管理并浏览已添加的外部 Emby 服务",
            status = "打开",
            onClick = onOpen,
        )
    }
}

@Composable
internal fun PlayerSection() {
    // Unlike MediaSection, this heading adds no top padding.
    ProfileSectionHeading(title = "播放与缓存", subtitle = "播放器、字幕、本地预缓存和音乐库")
}

@Composable
internal fun LazyItemScope.ProfileScreenAccountSettings(
    embyState: EmbyUiState,
    logoutTarget: MutableState<LogoutTarget?>,
    playerPreferences: EmbyPlayerPreferences,
    playerSettingsVisible: MutableState<Boolean>,
    playbackCacheSettingsVisible: MutableState<Boolean>,
    embyMusicLibraryEnabled: Boolean,
    onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
) {
    // Builds the group item from the account and player arguments and invokes it in place; the
    // three MutableState values are passed as shared state, not copied, so any write the item
    // makes is seen by whoever holds them.
    with(
        ProfileGroupItem(
            embyState,
            logoutTarget,
            playerPreferences,
            playerSettingsVisible,
            playbackCacheSettingsVisible,
            embyMusicLibraryEnabled,
            onEmbyMusicLibraryEnabledChange,
        ),
    ) { invoke() }
}

@Composable
internal fun LazyItemScope.ProfileScreenVoice(gameVoiceEnabled: Boolean, onGameVoiceEnabledChange: (Boolean) -> Unit) {
    // Same construct-and-invoke pattern, for the game voice switch.
    with(GameAudioItem(gameVoiceEnabled, onGameVoiceEnabledChange)) { invoke() }
}

@Composable
internal fun LazyItemScope.ProfileScreenOverlay(
    miniAppOpacity: Float,
    onMiniAppOpacityChange: (Float) -> Unit,
    systemOverlayAllowed: Boolean,
    onEnableSystemOverlay: () -> Unit,
) {
    // Same pattern for the mini app opacity and system overlay controls, with every value passed
    // through unchanged.
    with(MiniAppPreferenceItem(miniAppOpacity, onMiniAppOpacityChange, systemOverlayAllowed, onEnableSystemOverlay)) {
        invoke()
    }
}

/** Game notices posted into the chat room. */
@Composable
internal fun GamesSection() {
    // The store is looked up from the current context; collectAsState makes this section recompose
    // each time the store's state emits new preferences.
    val store = ShellPreferenceStore.get(LocalContext.current)
    val preferences by store.state.collectAsState()
    ProfileGroupCard {
        // The switch writes straight to the store through a method reference, and its checked
        // value then follows from the collected state rather than from local state.
        ProfileSwitch(
            title = "聊天室游戏通知",
            detail = "在聊天室显示游戏开局与结算消息",
            checked = preferences.chatGameNotices,
            onCheckedChange = store::setChatGameNotices,
            icon = Icons.Outlined.Notifications,
        )
    }
}

/** The floating mini app (chat and games) over the player. */
@Composable
internal fun DanmakuSection() {
    val store = ShellPreferenceStore.get(LocalContext.current)
    val preferences by store.state.collectAsState()
    ProfileGroupCard {
        // Same store-backed switch as GamesSection, read from playbackMiniApp and written through
        // the store's playbackMiniApp method.
        ProfileSwitch(
            title = "播放时显示悬浮小程序",
            detail = "看片时也可以打开聊天与游戏小窗",
            checked = preferences.playbackMiniApp,
            onCheckedChange = store::playbackMiniApp,
            icon = Icons.Outlined.PictureInPicture,
        )
    }
}

@Composable
private fun ProfileSwitch(
    title: String,
    detail: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
) {
    // Same layout as ProfileSwitchRow in ProfileWidgets, except the title is not set in medium
    // weight.
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Decorative icon with no content description, since the title beside it names the
        // setting.
        androidx.compose.material3.Icon(icon, contentDescription = null, tint = HDSkyCyan, modifier = Modifier.size(22.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = HDSkyText)
            Text(detail, color = HDSkyMuted, fontSize = 12.sp)
        }
        // The switch shows checked exactly as passed, so it only moves once the caller's state
        // changes after onCheckedChange.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
internal fun LazyItemScope.SettingsSection() {
    ProfileScreenDiagnosticsItem()
}

@Composable
internal fun LazyItemScope.PrivacySection(state: PortalUiState) {
    // The heading's own 8 dp top padding sits above the first child, so the 14 dp spacing applies
    // only between the heading and the security item.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        ProfileScreenAccountHeadingItem()
        // SecurityItem is built from the portal state and invoked in place.
        with(SecurityItem(state)) { invoke() }
    }
}

@Composable
internal fun ProfileScreenAppInfo(state: PortalUiState) {
    ProfileGroupCard {
        // The account id appears only when positive, otherwise a dash, e.g. accountId 0 shows the
        // dash; the status follows state.authenticated.
        ProfileInfoRow(
            icon = Icons.Outlined.Info,
            title = "HDSky 社区",
            detail = "版本 0.7.64 (105) · 账号 ${state.account?.accountId?.takeIf { it > 0L } ?: "—"}",
            status = if (state.authenticated) "已登录" else "未登录",
        )
    }
}

@Composable
internal fun LazyItemScope.ProfileScreenLogoutItem(logoutTarget: MutableState<LogoutTarget?>) {
    // Same construct-and-invoke pattern; the logoutTarget state is handed on, not copied.
    with(LogoutButtonItem(logoutTarget)) { invoke() }
}
