/*
 * Callback that resets the held free-spin prefill state to null on each call.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

internal class ClearFreeSpinPrefill(private val freeSpinPrefill: MutableState<Int?>) : Function0<Unit> {
    override fun invoke() {
        freeSpinPrefill.value = null
    }
}
