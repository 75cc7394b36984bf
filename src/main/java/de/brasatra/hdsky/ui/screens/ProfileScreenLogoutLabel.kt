/*
 * Renders the content of a logout button inside a Row: an icon followed by the caption "log out of
 * current account".
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon's contentDescription is null because the caption beside it already names the action,
 * and 8 dp start padding separates the text from the icon.
 */
internal val ProfileScreenLogoutLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Logout, contentDescription = null)
    androidx.compose.material3.Text(text = "退出当前账号", modifier = Modifier.padding(start = 8.dp))
}
