/*
 * Float callback that writes the new opacity into Compose float state, then persists the same
 * value through the context.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState

internal class MiniAppOpacityChange(
    private val context: Context,
    private val miniAppOpacity: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        miniAppOpacity.floatValue = value
        context.saveMiniAppOpacity(value)
    }
}
