/*
 * Renders a floating-menu icon whose drawable is picked by name from a style and a remaining
 * count, plus a settings grid for choosing one of the styles. The count is clamped, split into two
 * slot values, turned into a resource name by the style, and resolved to a drawable id at run
 * time. The picker reuses the same image with a fixed count of 6 as each preview.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FloatingStyleImage(
    style: FloatingIconStyle,
    sharedRemaining: Int?,
    modifier: Modifier = Modifier,
    dark: Boolean = true,
) {
    val context = LocalContext.current
    // The shared remaining count is split over the left and right badge.
    val safeShared = (sharedRemaining ?: 0).coerceIn(0, 6)
    // slotA takes the odd unit: 5 gives slotA 3 and slotB 2, and 6 gives 3 and 3, so each slot
    // stays within 0..3.
    val slotA = (safeShared + 1) / 2
    val slotB = safeShared / 2
    val resourceName = style.resourceName(slotA, slotB)
    // The lookup is cached per context and resource name, so it runs again only when the style or
    // count yields a different name.
    val resId = remember(context, resourceName) {
        context.resources.getIdentifier(resourceName, "drawable", context.packageName)
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(id = resId),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        if (sharedRemaining == null || sharedRemaining < 0) {
            Text(
                text = "—",
                modifier = Modifier.align(Alignment.BottomCenter),
                color = if (dark) Color.White else Color(0xFF123E4A),
                fontSize = 10.sp,
            )
        }
    }
}

@Composable
internal fun FloatingIconStylePreference(value: FloatingIconStyle, onSelect: (FloatingIconStyle) -> Unit) {
    Text("悬浮菜单图标样式", color = HDSkyText)
    // Styles are laid out three per row, in declaration order.
    FloatingIconStyle.values().toList().chunked(3).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            row.forEach { style ->
                TextButton(
                    onClick = { onSelect(style) },
                    modifier = Modifier.weight(1f).frostedGlass(),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        FloatingStyleImage(
                            style = style,
                            sharedRemaining = 6,
                            modifier = Modifier.size(52.dp),
                            dark = rememberAppDarkMode(),
                        )
                        Text(
                            (if (value == style) "✓ " else "") + style.label,
                            color = HDSkyCyan,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Empty weighted spacers pad a short last row so its buttons keep the same width as
            // those in full rows.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    Text("左右徽记合计为聊天与游戏共享的剩余掉落次数，未取得额度时显示 —。", color = HDSkyMuted, fontSize = 12.sp)
}
