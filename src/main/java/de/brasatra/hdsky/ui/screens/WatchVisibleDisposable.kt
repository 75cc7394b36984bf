/*
 * Clears the view model's watch-visible flag when the owning effect leaves composition or
 * restarts.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.brasatra.hdsky.ui.EmbyViewModel

class WatchVisibleDisposable(
    private val viewModel: EmbyViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.setWatchVisible(false)
    }
}
