/*
 * Pairs a submission's code, message and optional amount with a snapshot.
 */
package de.brasatra.hdsky.model

data class SecretarySubmission(
    val code: String,
    val message: String,
    val amount: Long?,
    val snapshot: SecretarySnapshot,
)
