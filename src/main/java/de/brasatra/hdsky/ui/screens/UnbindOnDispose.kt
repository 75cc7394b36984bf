package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.brasatra.hdsky.ui.SecretaryViewModel

/**
 * Compose calls dispose() when this effect leaves composition or its keys change.
 */
private class UnbindOnDispose(
    private val model: SecretaryViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        // Binding to id 0 detaches the model when the effect leaves composition.
        model.bind(0L)
    }
}
