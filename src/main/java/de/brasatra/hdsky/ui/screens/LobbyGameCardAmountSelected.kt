/*
 * Amount-picked callback that stores the amount for its game kind and then creates the table with
 * it.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import de.brasatra.hdsky.model.GameKind

private class LobbyGameCardAmountSelected(
    private val context: Context,
    private val kind: GameKind,
    private val onCreateTable: (Long) -> Unit,
) : (Long) -> Unit {
    override fun invoke(amount: Long) {
        // Saved before onCreateTable runs.
        rememberGameAmount(context, kind, amount)
        onCreateTable(amount)
    }
}
