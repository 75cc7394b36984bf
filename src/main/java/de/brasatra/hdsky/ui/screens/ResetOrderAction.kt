/*
 * Clears the drag state and then passes defaultLobbyOrder() to updateOrder, along with context and
 * the shared orderedEntries.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ResetOrderAction(
    private val draggingEntry: MutableState<LobbyEntry?>,
    private val dragOffset: MutableFloatState,
    private val context: Context,
    private val orderedEntries: MutableState<List<LobbyEntry>>,
) : () -> Unit {
    override fun invoke() {
        draggingEntry.value = null
        dragOffset.floatValue = 0f
        updateOrder(context, orderedEntries, defaultLobbyOrder())
    }
}
