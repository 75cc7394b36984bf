/*
 * Wraps a vote as a no-argument function: invoking it calls model.vote with the life's id, session
 * id, the option id and the wallet refresh callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SecretaryChoice
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.ui.SecretaryViewModel

private class VoteAction(
    private val model: SecretaryViewModel,
    private val life: SecretaryLife,
    private val option: SecretaryChoice,
    private val refreshWallet: () -> Unit
) : () -> Unit {
    override fun invoke() {
        model.vote(
            life.lifeId,
            life.sessionId,
            option.id,
            refreshWallet
        )
    }
}
