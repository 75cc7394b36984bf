/*
 * Provides one shared row-scoped composable that shows the Chinese label for close, kept as a
 * single reusable instance.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("KotlinLocalizedString")
object ComposableSingletonsChatMediaContent {

  internal val lambda_1: @Composable RowScope.() -> Unit = {
      Text("关闭")
    }
}
