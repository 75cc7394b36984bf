/*
 * Moves one lobby entry one step toward the start and passes the new list to updateOrder.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class MoveEntryUp(
    private val currentIndex: Int,
    private val orderedEntries: MutableState<List<LobbyEntry>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The first entry is left where it is.
        if (currentIndex > 0) {
            val next = orderedEntries.value.toMutableList()
            // Index 1 in [A,B,C] yields [B,A,C].
            next.add(currentIndex - 1, next.removeAt(currentIndex))
            updateOrder(context, orderedEntries, next)
        }
    }
}
