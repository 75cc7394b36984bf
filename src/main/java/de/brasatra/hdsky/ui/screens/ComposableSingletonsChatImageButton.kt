package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Labels are literal strings, not resources. The casts give each lambda the call shape the
 * composer invokes it with: a Composer and an Int of change flags.
 */
@Suppress("KotlinLocalizedString", "UNCHECKED_CAST")
object `ComposableSingletons$ChatImageButtonKt` {

  /**
   * Each lambda is built once per process and reused. The integer is its composer group key, and
   * false marks it untracked.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1483276454, false, `ComposableSingletons$ChatImageButtonKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> =
    composableLambdaInstance(1184326189, false, `ComposableSingletons$ChatImageButtonKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
    composableLambdaInstance(645530262, false, `ComposableSingletons$ChatImageButtonKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * RowScope-first lambdas fit row content slots, such as a button's label.
   */
  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1004927150, false, `ComposableSingletons$ChatImageButtonKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1907847728, false, `ComposableSingletons$ChatImageButtonKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1361449355, false, `ComposableSingletons$ChatImageButtonKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-655764993, false, @Composable { _: RowScope ->
      Text("关闭")
    }) as Function3<RowScope, Composer, Int, Unit>
}
