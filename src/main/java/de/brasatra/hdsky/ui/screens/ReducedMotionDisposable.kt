/*
 * Ends a Compose disposable effect by unregistering the reduced-motion content observer, so
 * setting changes no longer update its state.
 */
package de.brasatra.hdsky.ui.screens

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult

internal class ReducedMotionDisposable(
    private val resolver: ContentResolver,
    private val observer: ReducedMotionObserver,
) : DisposableEffectResult {
    override fun dispose() {
        resolver.unregisterContentObserver(observer)
    }
}
