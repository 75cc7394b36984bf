/*
 * Runs one lottery store refresh from a suspending call site.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.ui.LotteryStore.refresh

internal suspend fun activateEntryRefresh() {
    refresh()
}
