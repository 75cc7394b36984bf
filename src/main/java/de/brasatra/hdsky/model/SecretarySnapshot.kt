/*
 * Holds server time, revision and optional drop and life sections.
 */
package de.brasatra.hdsky.model

data class SecretarySnapshot(
    val serverTimeMs: Long,
    val revision: Long,
    val cici: SecretaryDrop?,
    val life: SecretaryLife?,
)
