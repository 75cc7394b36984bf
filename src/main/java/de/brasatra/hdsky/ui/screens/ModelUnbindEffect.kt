/*
 * Disposal result that rebinds the model to 0 when the effect leaves composition.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import de.brasatra.hdsky.ui.RedPacketViewModel

class ModelUnbindEffect(private val model: RedPacketViewModel) : DisposableEffectResult {
    override fun dispose() = model.bind(0)
}
