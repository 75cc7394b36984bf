/*
 * Runs LotteryStore.refresh when invoked and does not use the given scope.
 */
package de.brasatra.hdsky.ui

import kotlinx.coroutines.CoroutineScope

internal class LotteryStoreHost : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LotteryStore.refresh()
    }
}
