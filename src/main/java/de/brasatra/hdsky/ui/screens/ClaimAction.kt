/*
 * Wraps the model's claim call as a no-argument function, handing it the wallet refresh callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.RedPacketViewModel

class ClaimAction(
    private val model: RedPacketViewModel,
    private val onWalletRefresh: () -> Unit,
) : () -> Unit {
    override fun invoke() = model.claim(onWalletRefresh)
}
