package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Factory for the request amount state; each call creates a new state starting at 0.
 */
object RequestAmountState {
    /**
     * Not remembered here; without remember, every recomposition gets a fresh zero state.
     */
    operator fun invoke(): MutableState<Long> = mutableStateOf(0L)
}
