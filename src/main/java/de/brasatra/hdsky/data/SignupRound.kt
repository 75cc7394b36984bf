/*
 * Holds one signup round's phase, amount and join flags, with join bounds defaulting from zero up
 * to Long.MAX_VALUE.
 */
package de.brasatra.hdsky.data

data class SignupRound(
    val phase: String,
    val amount: Long,
    val joined: Boolean,
    val canJoin: Boolean,
    val joinAmount: Long = 0,
    val minAmount: Long = 0,
    val maxAmount: Long = Long.MAX_VALUE,
)
