/*
 * One scratch-history entry, with status, timing, opened count and prizes.
 */
package de.brasatra.hdsky.model

data class ScratchHistoryRecord(
    val id: Long,
    val status: String,
    val atMs: Long,
    val opened: Int,
    val net: Long,
    val positions: String,
    val prizes: String
)
