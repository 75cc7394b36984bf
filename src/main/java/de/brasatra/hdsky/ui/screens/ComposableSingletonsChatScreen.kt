/*
 * Holds two shared row-scoped labels: a cancel text in muted 11 sp, and a send text drawn in the
 * HDSkyBackground colour at default size.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyMuted

@Suppress("KotlinLocalizedString")
object ComposableSingletonsChatScreen {

  internal val lambda_1: @Composable RowScope.() -> Unit = {
      Text(text = "取消", color = HDSkyMuted, fontSize = 11.sp)
    }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
      Text(text = "发送", color = HDSkyBackground)
    }
}
