/*
 * No-argument callback that writes its captured life into lifeOpened, replacing whatever value,
 * possibly null, was held there.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.SecretaryLife

private class OpenLifeAction(
    private val life: SecretaryLife,
    private val lifeOpened: MutableState<SecretaryLife?>,
) : () -> Unit {

    override fun invoke() {
        lifeOpened.value = life
    }
}
