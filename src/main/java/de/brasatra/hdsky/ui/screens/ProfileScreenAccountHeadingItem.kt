/*
 * Renders the account-and-security section heading as a lazy-list item, with the subtitle "login
 * status and sensitive-operation protection" and 8 dp top padding.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ProfileScreenAccountHeadingItem: @Composable LazyItemScope.() -> Unit = {
    ProfileSectionHeading(
        title = "账号与安全",
        subtitle = "登录状态和敏感操作保护",
        modifier = Modifier.padding(top = 8.dp),
    )
}
