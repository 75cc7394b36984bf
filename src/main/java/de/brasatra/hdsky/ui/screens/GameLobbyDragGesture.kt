/*
 * Installs a long-press drag detector for one lobby entry, wiring its start, end, cancel and drag
 * callbacks to shared mutable state that holds the dragged entry, its offset and the ordered list.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GameLobbyDragGesture(
    private val sortEditing: MutableState<Boolean>,
    private val entry: LobbyEntry,
    private val draggingEntry: MutableState<LobbyEntry?>,
    private val dragOffset: MutableFloatState,
    private val listState: LazyListState,
    private val currentIndex: Int,
    private val orderedEntries: MutableState<List<LobbyEntry>>,
    private val context: Context,
) {
    suspend fun PointerInputScope.detectDrag() {
        // Outside sort-editing mode the function returns before installing any detector, so no
        // drag is recognised.
        if (!sortEditing.value) return

        detectDragGesturesAfterLongPress(
            onDragStart = gameLobbyDragStart(entry, draggingEntry, dragOffset),
            onDragEnd = gameLobbyDragEnd(draggingEntry, dragOffset),
            onDragCancel = gameLobbyDragCancel(draggingEntry, dragOffset),
            onDrag = gameLobbyDrag(entry, listState, currentIndex, draggingEntry, dragOffset, orderedEntries, context),
        )
    }
}
