/*
 * Models a scratch card. open means the status is "open", and the counts and net use only opened
 * cells, with a null net counted as zero.
 */
package de.brasatra.hdsky.model

data class ScratchCard(val id: Long, val status: String, val expiresAt: Long, val cells: List<ScratchCell>) {
    val open: Boolean get() = status == "open"
    val openedCount: Int get() = cells.count { it.opened }
    val net: Long get() = cells.filter { it.opened }.sumOf { it.net ?: 0L }
}
