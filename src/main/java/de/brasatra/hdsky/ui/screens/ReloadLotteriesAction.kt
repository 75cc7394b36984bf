/*
 * Launches an incremental load of lottery records in the given scope, sharing the loading, tab,
 * cursor, records and error state with the screen.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.Lottery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReloadLotteriesAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val tab: MutableState<String>,
    private val cursor: MutableLongState,
    private val records: MutableState<List<Lottery>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Passing false means a call made during an active load is ignored, and otherwise the next
        // page is appended at the current cursor.
        scope.launch { loadLotteries(loading, tab, cursor, records, error, false) }
    }
}
