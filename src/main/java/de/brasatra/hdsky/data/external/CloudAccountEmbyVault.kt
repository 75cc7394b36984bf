/*
 * Pairs an account vault's revision and legacy revision with an optional snapshot.
 */
package de.brasatra.hdsky.data.external

data class CloudAccountEmbyVault(
    val revision: Long,
    val legacyRevision: Long,
    val snapshot: EmbyVaultSnapshot?,
)
