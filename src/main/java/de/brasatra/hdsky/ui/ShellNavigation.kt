package de.brasatra.hdsky.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.AppTab

/** The tabs the bottom bar and the floating menu offer, in their order. */
val MAIN_TABS: List<AppTab> = AppTab.entries.toList()

fun tabLabel(tab: AppTab): String = when (tab) {
    AppTab.HOME -> "大厅"
    AppTab.WATCH -> "影音"
    AppTab.GAMES -> "游戏"
    AppTab.CHAT -> "聊天"
    AppTab.WALLET -> "钱包"
    AppTab.RESOURCES -> "资源"
    AppTab.PROFILE -> "我的"
}

fun tabIcon(tab: AppTab): ImageVector = when (tab) {
    AppTab.HOME -> Icons.Outlined.Home
    AppTab.WATCH -> Icons.Outlined.Movie
    AppTab.GAMES -> Icons.Outlined.SportsEsports
    AppTab.CHAT -> Icons.Outlined.Chat
    AppTab.WALLET -> Icons.Outlined.AccountBalanceWallet
    AppTab.RESOURCES -> Icons.Outlined.CloudDownload
    AppTab.PROFILE -> Icons.Outlined.Person
}

/** Home greeting: the account's avatar and name over the page title. */
@Composable
fun AppHeader(
    accountName: String,
    title: String,
    avatarPath: String?,
    onAvatarClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        UserAvatar(
            avatarPath,
            Modifier.size(44.dp).then(
                if (onAvatarClick != null) Modifier.clickable(onClickLabel = "更换头像", onClick = onAvatarClick) else Modifier,
            ),
            fallbackName = accountName,
        )
        Column {
            Text("你好，${accountName.ifBlank { "社区用户" }}", color = HDSkyMuted, fontSize = 13.sp)
            Text(title, color = HDSkyText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}
