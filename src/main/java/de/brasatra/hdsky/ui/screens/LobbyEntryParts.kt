/*
 * Provides the drag-to-reorder and up/down sorting helpers for lobby entries, plus two entry
 * views: the banner overlay and the quick-game card. The drag helpers share three pieces of state
 * owned by the caller: draggingEntry holds the entry being dragged, dragOffset holds its offset,
 * and orderedEntries holds the current order. Starting a drag sets the held entry and zeroes the
 * offset, while ending or cancelling clears both. The moving itself is done by DragPointerChange,
 * GameLobbyDragGesture, MoveEntryUp and MoveEntryDown, which these functions only build and
 * invoke.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

// Drag handling of the sortable lobby entries (long press, then drag onto another entry).

internal fun gameLobbyDragStart(entry: LobbyEntry, draggingEntry: MutableState<LobbyEntry?>, dragOffset: MutableFloatState): (Offset) -> Unit = {
    draggingEntry.value = entry
    dragOffset.floatValue = 0f
}

/**
 * Setting draggingEntry to null marks that no drag is in progress, and zeroing the offset makes
 * the next drag start from 0.
 */
internal fun gameLobbyDragEnd(draggingEntry: MutableState<LobbyEntry?>, dragOffset: MutableFloatState): () -> Unit = {
    draggingEntry.value = null
    dragOffset.floatValue = 0f
}

/**
 * A cancelled drag is handled exactly like a finished one, so an interrupted drag leaves no entry
 * marked.
 */
internal fun gameLobbyDragCancel(draggingEntry: MutableState<LobbyEntry?>, dragOffset: MutableFloatState): () -> Unit =
    gameLobbyDragEnd(draggingEntry, dragOffset)

/**
 * Returns the callback for each move. currentIndex is captured by value when the callback is
 * built.
 */
internal fun gameLobbyDrag(
    entry: LobbyEntry,
    listState: LazyListState,
    currentIndex: Int,
    draggingEntry: MutableState<LobbyEntry?>,
    dragOffset: MutableFloatState,
    orderedEntries: MutableState<List<LobbyEntry>>,
    context: Context,
): (PointerInputChange, Offset) -> Unit = DragPointerChange(entry, listState, currentIndex, draggingEntry, dragOffset, orderedEntries, context)

/**
 * Suspends for as long as the gesture object's detectDrag runs, inside the pointer input
 * coroutine.
 */
internal suspend fun PointerInputScope.lobbyEntryDragHandler(
    sortEditing: MutableState<Boolean>,
    entry: LobbyEntry,
    draggingEntry: MutableState<LobbyEntry?>,
    dragOffset: MutableFloatState,
    listState: LazyListState,
    currentIndex: Int,
    orderedEntries: MutableState<List<LobbyEntry>>,
    context: Context,
) = with(GameLobbyDragGesture(sortEditing, entry, draggingEntry, dragOffset, listState, currentIndex, orderedEntries, context)) { detectDrag() }

/**
 * Builds the move object and invokes it at once, returning whatever that call returns.
 */
internal fun lobbySortUpAction(currentIndex: Int, orderedEntries: MutableState<List<LobbyEntry>>, context: Context) =
    MoveEntryUp(currentIndex, orderedEntries, context)()

internal fun lobbySortDownAction(currentIndex: Int, orderedEntries: MutableState<List<LobbyEntry>>, context: Context) =
    MoveEntryDown(currentIndex, orderedEntries, context)()

/**
 * Shows a 1-based position, so index 0 prints "1.". The first entry cannot move up and the last
 * entry cannot move down.
 */
@Composable
internal fun LobbySortRow(entry: LobbyEntry, index: Int, isFirst: Boolean, isLast: Boolean, onUp: () -> Unit, onDown: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("${index + 1}. ${entry.title}", color = HDSkyText, modifier = Modifier.weight(1f))
        TextButton(onClick = onUp, enabled = !isFirst) { Text("上移") }
        TextButton(onClick = onDown, enabled = !isLast) { Text("下移") }
    }
}

/** Title over the entry's banner; tapping opens the game. */
@Composable
internal fun BoxScope.LobbyEntryArtworkOverlay(
    entry: LobbyEntry,
    onOpenTexas: () -> Unit,
    state: PortalUiState,
    onWalletRefresh: () -> Unit,
    onOpenDice: () -> Unit,
    onOpenScratch: () -> Unit,
    lobbyState: GameLobbyUiState,
    onOpenGame: (GameKind) -> Unit,
    onOpenTable: (GameKind, GameTable, Int, Int) -> Unit,
    onCreateTable: (GameKind, (Long) -> Unit) -> Unit,
    onStartHorseRace: (GameKind) -> Unit,
) {
    // TEXAS, DICE and SCRATCH have their own callbacks. Any other entry opens its gameKind, and an
    // entry without one does nothing when tapped. The trailing Unit makes the lambda return Unit
    // whatever the when branch yields.
    val open = {
        when (entry) {
            LobbyEntry.TEXAS -> onOpenTexas()
            LobbyEntry.DICE -> onOpenDice()
            LobbyEntry.SCRATCH -> onOpenScratch()
            else -> entry.gameKind?.let(onOpenGame)
        }
        Unit
    }
    // The table count is 0 when the entry has no gameKind or the lobby state has no game for it,
    // and the line below is then hidden.
    val tables = entry.gameKind?.let { lobbyState.games[it]?.tables?.size } ?: 0
    // Only the title column is clickable, not the whole banner.
    Column(Modifier.align(Alignment.CenterStart).padding(18.dp).clickable(onClick = open), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(entry.title, color = HDSkyText, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        if (tables > 0) Text("$tables 桌进行中", color = HDSkyMuted, fontSize = 12.sp)
    }
}

/** Small card of the quick-games row. */
@Composable
internal fun QuickGameCard(entry: LobbyEntry, state: PortalUiState, onClick: () -> Unit) {
    // The border takes the text colour when this entry's game is the selected one. An entry with a
    // null gameKind is highlighted only while selectedGame is also null.
    Surface(
        modifier = Modifier.width(120.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanelSoft,
        border = BorderStroke(1.dp, if (entry.gameKind == state.selectedGame) HDSkyText else HDSkyLine),
    ) {
        Text(entry.title, color = HDSkyText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp))
    }
}
