/*
 * A lazy-list item that places the identity and protection rows plus SecurityNotice inside one
 * ProfileGroupCard. All text is fixed except the identity detail, which is taken from the portal
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

internal class SecurityItem(
    private val state: PortalUiState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ProfileGroupCard {
            ProfileInfoRow(
                icon = Icons.Outlined.VerifiedUser,
                title = "社区身份",
                detail = if (state.account?.telegramLinked == true) "Telegram 已验证并关联" else "社区会话已验证",
                status = "正常",
            )
            ProfileRowDivider()
            ProfileInfoRow(
                icon = Icons.Outlined.Lock,
                title = "敏感操作保护",
                detail = "兑换与转赠均由服务端再次确认",
                status = "已启用",
            )
            SecurityNotice()
        }
    }
}
