/*
 * Keeps one shared row-scoped label meaning delete failed message, drawn in muted 11 sp text so it
 * stays small inside its row.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted

@Suppress("KotlinLocalizedString")
object ComposableSingletonsChatMessageBubble {

  internal val lambda_1: @Composable RowScope.() -> Unit = {
      Text(text = "删除失败消息", color = HDSkyMuted, fontSize = 11.sp)
    }
}
