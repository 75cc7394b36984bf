/*
 * Shows two read-only rows, community identity and sensitive-operation protection, followed by
 * SecurityNotice, as a composable function value. Only the identity detail depends on the state
 * passed in.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

private class SecurityContent(
    private val state: PortalUiState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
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
