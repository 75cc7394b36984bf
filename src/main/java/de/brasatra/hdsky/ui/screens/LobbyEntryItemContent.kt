/*
 * Renders one lobby list item: the entry's artwork with its game overlay, plus a sort row while
 * sort editing is on. The drag and sort state sits in MutableState holders shared with the caller,
 * so every item reads the same order list, dragged entry and offset. Each item finds its own
 * position in orderedEntries and shifts itself when it is the dragged entry. Pointer events go to
 * lobbyEntryDragHandler, and the screen callbacks pass straight through to the overlay.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState

/**
 * Bundles the shared sort and drag state with the screen callbacks, so one instance can render any
 * index of items.
 */
private class LobbyEntryItemContent(
    private val items: List<LobbyEntry>,
    private val dragOffset: MutableFloatState,
    private val orderedEntries: MutableState<List<LobbyEntry>>,
    private val draggingEntry: MutableState<LobbyEntry?>,
    private val sortEditing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val context: Context,
    private val onOpenTexas: () -> Unit,
    private val state: PortalUiState,
    private val onWalletRefresh: () -> Unit,
    private val onOpenDice: () -> Unit,
    private val onOpenScratch: () -> Unit,
    private val lobbyState: GameLobbyUiState,
    private val onOpenGame: (GameKind) -> Unit,
    private val onOpenTable: (GameKind, GameTable, Int, Int) -> Unit,
    private val onCreateTable: (GameKind, (Long) -> Unit) -> Unit,
    private val onStartHorseRace: (GameKind) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry comes from items, but its position comes from orderedEntries; the two lists
        // are read separately.
        val entry = items[index]
        // indexOf gives -1 when the entry is missing from orderedEntries, and that -1 reaches both
        // the drag handler and the sort actions.
        val currentIndex = orderedEntries.value.indexOf(entry)
        // Identity check, so only the exact object held in draggingEntry counts as dragging, not
        // an equal copy.
        val isDragging = draggingEntry.value === entry
        // zIndex 1 draws the dragged item above its neighbours while it is shifted over them.
        val itemModifier = Modifier
            .fillMaxWidth()
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer {
                // dragOffset is read inside the layer block, so offset changes only redraw the
                // layer.
                translationY = if (isDragging) dragOffset.floatValue else 0f
            }
            .pointerInput(sortEditing.value, entry, orderedEntries.value) {
                // The pointerInput keys restart this handler when sorting toggles, the entry
                // changes or the order list is replaced, so it captures the latest currentIndex.
                lobbyEntryDragHandler(
                    sortEditing = sortEditing,
                    entry = entry,
                    draggingEntry = draggingEntry,
                    dragOffset = dragOffset,
                    listState = listState,
                    currentIndex = currentIndex,
                    orderedEntries = orderedEntries,
                    context = context,
                )
            }

        Box(
            modifier = itemModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With four entries, index 0 gets isFirst and index 3 gets isLast.
                if (sortEditing.value) {
                    LobbySortRow(
                        entry = entry,
                        index = currentIndex,
                        isFirst = currentIndex == 0,
                        isLast = currentIndex == orderedEntries.value.lastIndex,
                        onUp = { lobbySortUpAction(currentIndex, orderedEntries, context) },
                        onDown = { lobbySortDownAction(currentIndex, orderedEntries, context) },
                    )
                }
                // storageKey selects the artwork, and the overlay is drawn as its content.
                GameArtwork(
                    id = entry.storageKey,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    LobbyEntryArtworkOverlay(
                        entry = entry,
                        onOpenTexas = onOpenTexas,
                        state = state,
                        onWalletRefresh = onWalletRefresh,
                        onOpenDice = onOpenDice,
                        onOpenScratch = onOpenScratch,
                        lobbyState = lobbyState,
                        onOpenGame = onOpenGame,
                        onOpenTable = onOpenTable,
                        onCreateTable = onCreateTable,
                        onStartHorseRace = onStartHorseRace,
                    )
                }
            }
        }
    }
}
