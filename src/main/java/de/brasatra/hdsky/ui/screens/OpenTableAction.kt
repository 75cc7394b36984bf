/*
 * Pins a GameKind to the open-table callback; table, join flag and default bet are forwarded
 * unchanged after it.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable

internal class OpenTableAction(
    private val onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    private val kind: GameKind,
) : (GameTable, Boolean, Long) -> Unit {
    override fun invoke(
        table: GameTable,
        canJoin: Boolean,
        defaultBet: Long,
    ) = onOpenTable(kind, table, canJoin, defaultBet)
}
