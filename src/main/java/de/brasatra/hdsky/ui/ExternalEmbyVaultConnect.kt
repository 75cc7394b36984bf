/*
 * Logs in through viewModel.emby with the address and credentials given at construction, and
 * returns the resulting pair.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class ExternalEmbyVaultConnect(
    private val viewModel: ExternalEmbyVaultViewModel,
    private val address: String,
    private val username: String,
    private val password: String
) {
    /**
     * Only the username is trimmed; the address and password are passed as given.
     */
    suspend fun connect(): Pair<String, EmbySession> =
        viewModel.emby.login(address, username.trim(), password)
}
