/*
 * Immutable snapshot of the external vault screen state, with accounts, flags and a message; any
 * change means building a new instance with copy.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.external.ExternalEmbyAccount

data class ExternalVaultUi(
    val uid: Long = 0L,
    val connectionsVersion: Long = 0,
    val accounts: List<ExternalEmbyAccount> = emptyList(),
    val builtInLabel: String = "HDSky",
    val needsLegacyKey: Boolean = false,
    val ready: Boolean = false,
    val dirty: Boolean = false,
    val revision: Long = 0,
    val busy: Boolean = false,
    val conflict: Boolean = false,
    val message: String = ""
)
