/*
 * Immutable ledger row with all four fields required and no defaults.
 */
package de.brasatra.hdsky.model

data class GameDropLedgerRow(
    val id: Long,
    val amount: Long,
    val createdAtMs: Long,
    val message: String
)
