/*
 * Handles one drag step for a lobby entry. It adds the vertical movement to the shared offset,
 * finds which visible item lies under the dragged item's center, and moves the entry to that
 * item's position in orderedEntries through updateOrder. It acts only while draggingEntry holds
 * this exact instance, so DragStartAction must run first.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragPointerChange(
    private val entry: LobbyEntry,
    private val listState: LazyListState,
    private val currentIndex: Int,
    private val draggingEntry: MutableState<LobbyEntry?>,
    private val dragOffset: MutableFloatState,
    private val orderedEntries: MutableState<List<LobbyEntry>>,
    private val context: Context,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // The event is consumed before the identity check, so even a drag that belongs to another
        // entry is consumed here.
        change.consume()
        if (draggingEntry.value !== entry) return
        dragOffset.floatValue += offset.y
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        val draggedInfo = visibleItems.firstOrNull {
            // If the dragged item has scrolled out of view, the step ends here, although the
            // offset has already grown.
            it.key == entry.storageKey
        } ?: return
        // Move the entry to the visible item that lies under the dragged item's center.
        val center = draggedInfo.offset + dragOffset.floatValue + draggedInfo.size / 2
        // Bounds are inclusive, so on a shared edge the first visible match wins. For example,
        // with offset 100, drag 70 and size 60 the center is 200, which falls in an item spanning
        // 180 to 240.
        val targetIndex = visibleItems.firstOrNull {
            it.key != entry.storageKey
                && center >= it.offset
                && center <= it.offset + it.size
        }?.let { info ->
            orderedEntries.value.indexOfFirst { it.storageKey == info.key }
        } ?: -1
        if (targetIndex >= 0 && targetIndex != currentIndex) {
            val newOrder = orderedEntries.value.toMutableList()
            // With [A,B,C], currentIndex 0 and target 2, A is removed to leave [B,C] and is then
            // inserted at 2, giving [B,C,A].
            newOrder.add(targetIndex, newOrder.removeAt(currentIndex))
            updateOrder(context, orderedEntries, newOrder)
            // The item now lays out at its new slot, so keeping the old offset would count the
            // same movement twice.
            dragOffset.floatValue = 0f
        }
    }
}
