/*
 * Refreshes every ten seconds while the portal is foregrounded, an owner is set, and a host, the
 * center or a selected lottery wants data.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.ui.LotteryStore.hosts
import de.brasatra.hdsky.ui.LotteryStore.refresh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun pollLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        if (PortalForegroundStore.active.value && LotteryStore.state.value.owner.isNotBlank() && (hosts > 0 || LotteryStore.state.value.centerVisible || LotteryStore.state.value.selected > 0L)) refresh()
        delay(10_000)
    }
}
