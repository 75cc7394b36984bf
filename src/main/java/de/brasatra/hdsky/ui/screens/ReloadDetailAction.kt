/*
 * Click handler that asks the given LotteryStore to reload the detail.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.LotteryStore

internal class ReloadDetailAction(private val store: LotteryStore) : () -> Unit {
  override fun invoke() { store.reloadDetail() }
}
