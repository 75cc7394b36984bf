/*
 * Keeps reusable composable lambdas as singleton values, so each caller passes the same instance
 * instead of building a new one.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("KotlinLocalizedString")
object ComposableSingletonsChatImageButton {

  /**
   * Lambdas one to six are empty and render nothing.
   */
  internal val lambda_1: @Composable () -> Unit = { }

  internal val lambda_2: @Composable () -> Unit = { }

  internal val lambda_3: @Composable () -> Unit = { }

  internal val lambda_4: @Composable RowScope.() -> Unit = { }

  internal val lambda_5: @Composable RowScope.() -> Unit = { }

  internal val lambda_6: @Composable () -> Unit = { }

  /**
   * Row content showing the Chinese label for close.
   */
  internal val lambda_7: @Composable RowScope.() -> Unit = {
      Text("关闭")
    }
}
