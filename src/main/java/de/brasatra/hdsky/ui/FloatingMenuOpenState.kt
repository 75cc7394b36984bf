package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial closed state for the remembered floating menu. */
internal object FloatingMenuOpenState : () -> MutableState<Boolean> {
    /**
     * Each call returns a new state holder that always starts closed.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
