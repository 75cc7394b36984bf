/*
 * Restores a saved window screen brightness when the effect is disposed, and does nothing when no
 * value was saved.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

private class BrightnessRestore(
    private val previous: Float?,
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        previous ?: return
        // The attributes are assigned back to the window so the changed brightness takes effect.
        activity.window.attributes = activity.window.attributes.also { it.screenBrightness = previous }
    }
}
