/*
 * Ends a Compose disposable effect by removing the given observer from its lifecycle, so it gets
 * no events after disposal.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class HeroForegroundDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
