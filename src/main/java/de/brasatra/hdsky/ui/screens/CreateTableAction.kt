/*
 * Fixes the GameKind for a create-table callback so callers pass only the default bet.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind

internal class CreateTableAction(
    private val onCreateTable: (GameKind, Long) -> Unit,
    private val kind: GameKind,
) : (Long) -> Unit {
    override fun invoke(defaultBet: Long) = onCreateTable(kind, defaultBet)
}
