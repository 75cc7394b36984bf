/*
 * Scratch state: cost, idle seconds, optional card and notice.
 */
package de.brasatra.hdsky.model

data class ScratchSnapshot(
    val cost: Long = 100,
    val idleSeconds: Int = 30,
    val card: ScratchCard? = null,
    val notice: String? = null
)
