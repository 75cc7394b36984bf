/*
 * Holds a vault snapshot alongside revision counters, a dirty flag and an optional recovery key.
 */
package de.brasatra.hdsky.data.external

data class LocalEmbyVault(
    val snapshot: EmbyVaultSnapshot = EmbyVaultSnapshot(),
    val revision: Long = 0,
    val dirty: Boolean = false,
    val recoveryKey: String? = null,
    val accountRevision: Long = 0,
) {
    /**
     * Fixed text keeps the recovery key and snapshot out of string output.
     */
    override fun toString(): String = "LocalEmbyVault"
}
