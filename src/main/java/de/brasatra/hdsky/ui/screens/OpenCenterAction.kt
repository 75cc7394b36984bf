/*
 * Adapts a LotteryStore into a no-argument function that calls its openCenter method.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.LotteryStore

internal class OpenCenterAction(private val receiver: LotteryStore) : Function0<Unit> {
  override fun invoke() {
    receiver.openCenter()
  }
}
