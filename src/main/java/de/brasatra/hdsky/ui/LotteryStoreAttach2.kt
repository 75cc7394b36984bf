/*
 * Watches the portal state and, once loading has finished, passes each account value to a
 * LotteryStoreAttachCollector bound to the given scope.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.PortalUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

internal class LotteryStoreAttach2(
    private val appState: StateFlow<PortalUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Repeated emissions of an equal account are skipped, so the collector sees only changes.
        appState
            .filter { state -> !state.loading }
            .map { state -> state.account }
            .distinctUntilChanged()
            .collect(LotteryStoreAttachCollector(scope))
    }
}
