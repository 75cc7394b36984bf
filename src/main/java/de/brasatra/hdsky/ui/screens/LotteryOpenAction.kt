/*
 * Click handler that passes the captured lottery's id to the open callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.Lottery

private class LotteryOpenAction(
    private val open: (Long) -> Unit,
    private val lottery: Lottery
) : () -> Unit {
    override fun invoke() {
        open(lottery.id)
    }
}
