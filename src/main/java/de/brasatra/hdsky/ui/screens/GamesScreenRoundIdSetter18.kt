/*
 * Callback that writes each long it receives into the shared roundId state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableLongState

private class GamesScreenRoundIdSetter18(private val roundId: MutableLongState) : (Long) -> Unit {

    override fun invoke(value: Long): Unit {
        roundId.longValue = value
    }
}
