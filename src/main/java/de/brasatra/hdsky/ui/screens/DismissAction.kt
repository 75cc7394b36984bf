/*
 * Wraps the model's dismiss call as a no-argument function.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.RedPacketViewModel

class DismissAction(private val model: RedPacketViewModel) : () -> Unit {
    override fun invoke() = model.dismiss()
}
