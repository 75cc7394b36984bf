/*
 * Disposal result that calls onGameChatActive(false) when its disposable effect leaves
 * composition.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class GamesScreenGameChatDisposer(
    private val onGameChatActive: (Boolean) -> Unit,
) : DisposableEffectResult {

    override fun dispose() {
        onGameChatActive(false)
    }
}
