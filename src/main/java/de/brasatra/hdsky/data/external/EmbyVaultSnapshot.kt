/*
 * Holds the external Emby accounts, their sessions keyed by string, the built-in account label, a
 * display order and a hidden set; every field defaults to empty.
 */
package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.model.EmbySession

data class EmbyVaultSnapshot(
    val accounts: List<ExternalEmbyAccount> = emptyList(),
    val sessions: Map<String, EmbySession> = emptyMap(),
    val builtInLabel: String = "HDSky",
    val order: List<String> = emptyList(),
    val hidden: Set<String> = emptySet(),
) {
    /** Keeps account and session data out of logs. */
    override fun toString() = "EmbyVaultSnapshot"
}
