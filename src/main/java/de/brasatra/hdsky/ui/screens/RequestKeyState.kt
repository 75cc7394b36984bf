package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Factory for the request key state; each call creates a new state starting empty (null).
 */
object RequestKeyState {
    /**
     * Not remembered here; without remember, every recomposition gets a fresh null state.
     */
    operator fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
