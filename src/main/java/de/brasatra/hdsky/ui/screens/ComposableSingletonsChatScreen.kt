package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyMuted

@Suppress("KotlinLocalizedString", "UNCHECKED_CAST")
object `ComposableSingletons$ChatScreenKt` {

  /**
   * Cancel label in a muted colour at 11.sp.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-299206305, false, @Composable { _: RowScope ->
      Text(text = "取消", color = HDSkyMuted, fontSize = 11.sp)
    }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The text uses the background colour, so its legibility depends on the colour of the container
   * around it.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1412744399, false, @Composable { _: RowScope ->
      Text(text = "发送", color = HDSkyBackground)
    }) as Function3<RowScope, Composer, Int, Unit>
}
