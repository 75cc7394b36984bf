/*
 * Composes the sort bar from the current editing flag, entries, dragged entry and offset. Reading
 * these state values here makes the item recompose whenever they change.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SortBarItem(
    private val draggingEntry: MutableState<LobbyEntry?>,
    private val dragOffset: MutableFloatState,
    private val sortEditing: MutableState<Boolean>,
    private val context: Context,
    private val orderedEntries: MutableState<List<LobbyEntry>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on the three state holders, so the same action is kept across recompositions while
        // they stay the same.
        val resetDrag = remember(draggingEntry, dragOffset, sortEditing) {
            ResetDragAction(draggingEntry, dragOffset, sortEditing)
        }
        // The first callback toggles only when the requested value differs from the current one,
        // so repeated identical requests change nothing. The third callback starts a drag just as
        // DragStartAction does.
        lobbySortBar(sortEditing.value, orderedEntries.value, draggingEntry.value, dragOffset.floatValue, context,
            { if (it != sortEditing.value) resetDrag() },
            { updateOrder(context, orderedEntries, it) },
            { draggingEntry.value = it; dragOffset.floatValue = 0f },
        )
    }
}
