/*
 * Wraps a lottery as a no-argument callback that opens it by id through LotteryStore.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.Lottery
import de.brasatra.hdsky.ui.LotteryStore

class OpenLotteryAction(private val lottery: Lottery) : () -> Unit {
    override fun invoke() = LotteryStore.open(lottery.id)
}
