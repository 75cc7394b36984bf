/*
 * Carries a cloud vault revision with its optional ciphertext string.
 */
package de.brasatra.hdsky.data.external

data class CloudEmbyVault(
    val revision: Long,
    val ciphertext: String?,
)
