/*
 * Turns batches of ledger rows into drops to show, remembering the highest id seen so that later
 * batches yield only newer rows.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.GameDropLedgerRow

class GameDropCursor {
    var afterId: Long? = null
        private set

    fun accept(rows: List<GameDropLedgerRow>, now: Long): List<ChatRandomDrop> {
        val startAfter = afterId
        val startUsable = startAfter ?: 0L
        val newest = rows.maxOfOrNull(GameDropLedgerRow::id) ?: 0L
        // afterId never moves backwards: with afterId 40 and a batch whose top id is 35, it stays
        // at 40.
        afterId = maxOf(startUsable, newest)
        // The first batch only positions the cursor; nothing is shown from it.
        if (startAfter == null) return emptyList()
        // Rows pass only if they are newer than the starting id and have a positive amount. They
        // must also be at most 60 seconds old, so rows with future timestamps (negative age) are
        // dropped.
        return rows.distinctBy(GameDropLedgerRow::id)
            .sortedBy(GameDropLedgerRow::id)
            .filter { row ->
                row.id > startAfter &&
                    row.amount > 0L &&
                    (now - row.createdAtMs).let { age -> age in 0..60_000L }
            }
            .map { row -> ChatRandomDrop("game-ledger-${row.id}", row.amount, message = row.message) }
    }
}
