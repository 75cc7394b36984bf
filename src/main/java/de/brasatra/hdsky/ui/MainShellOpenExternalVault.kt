/*
 * Callback that sets the shared state to true to mark the external vault as open. It never sets
 * the state back to false.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

private class MainShellOpenExternalVault(
    private val externalVaultOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { externalVaultOpen.value = true }
}
