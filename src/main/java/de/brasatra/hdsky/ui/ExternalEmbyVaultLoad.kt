/*
 * Reads the stored vault for one uid from the view model's storage.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.external.LocalEmbyVault

internal class ExternalEmbyVaultLoad(
    private val viewModel: ExternalEmbyVaultViewModel,
    private val uid: Long
) {
    suspend fun load(): LocalEmbyVault = viewModel.storage.read(uid)
}
