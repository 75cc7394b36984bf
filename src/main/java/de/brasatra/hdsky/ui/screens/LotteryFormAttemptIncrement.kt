/*
 * Callable that adds one to the given attempt counter state each time it is invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState

private class LotteryFormAttemptIncrement(private val attempt: MutableIntState) : () -> Unit {
    override fun invoke() { attempt.intValue += 1 }
}
