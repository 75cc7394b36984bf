/*
 * Label text follows the overlay permission state, while the colour stays HDSkyCyan either way.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.ui.HDSkyCyan

@Composable
internal fun RowScope.SystemOverlayButtonLabel(systemOverlayAllowed: Boolean) {
    Text(
        if (systemOverlayAllowed) "启动系统悬浮窗" else "开启悬浮窗权限",
        color = HDSkyCyan,
    )
}
