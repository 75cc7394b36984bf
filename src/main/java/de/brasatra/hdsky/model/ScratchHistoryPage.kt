/*
 * One page of scratch history: totals, records and next cursor.
 */
package de.brasatra.hdsky.model

data class ScratchHistoryPage(
    val cardCount: Long,
    val cells: Long,
    val net: Long,
    val records: List<ScratchHistoryRecord>,
    val nextCursor: String?
)
