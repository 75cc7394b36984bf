package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted

@Suppress("KotlinLocalizedString", "UNCHECKED_CAST")
object `ComposableSingletons$ChatMessageBubbleKt` {

  /**
   * Small muted 11.sp label for deleting a failed message, shaped as a row slot for button
   * content.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-710930472, false, @Composable { _: RowScope ->
      Text(text = "删除失败消息", color = HDSkyMuted, fontSize = 11.sp)
    }) as Function3<RowScope, Composer, Int, Unit>
}
