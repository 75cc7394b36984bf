package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("KotlinLocalizedString", "UNCHECKED_CAST")
object `ComposableSingletons$ChatMediaContentKt` {

  /**
   * Row-scoped close label, held once in this object and reused on every composition.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1802976698, false, @Composable { _: RowScope ->
      Text("关闭")
    }) as Function3<RowScope, Composer, Int, Unit>
}
