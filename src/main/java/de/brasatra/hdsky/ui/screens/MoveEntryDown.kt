/*
 * Moves one lobby entry one step toward the end and passes the new list to updateOrder.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class MoveEntryDown(
    private val currentIndex: Int,
    private val orderedEntries: MutableState<List<LobbyEntry>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The last entry is left where it is.
        if (currentIndex < orderedEntries.value.lastIndex) {
            val next = orderedEntries.value.toMutableList()
            // Index 1 in [A,B,C] yields [A,C,B].
            next.add(currentIndex + 1, next.removeAt(currentIndex))
            updateOrder(context, orderedEntries, next)
        }
    }
}
