/*
 * Click handler that first stores its account as the shared selection, then switches the shared
 * form state to REMOVE.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.external.ExternalEmbyAccount

internal class RemoveAccountAction(
    private val row: ExternalEmbyAccount,
    private val accountState: MutableState<ExternalEmbyAccount?>,
    private val formState: androidx.compose.runtime.MutableState<VaultForm>,
    ) : () -> Unit {
    override fun invoke() {
        accountState.value = row
        formState.value = VaultForm.REMOVE
    }
}
