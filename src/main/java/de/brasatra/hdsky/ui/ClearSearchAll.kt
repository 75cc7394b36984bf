/*
 * Function object that resets the shared search-all flag to false when it is invoked.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

internal class ClearSearchAll(
    private val searchAll: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        searchAll.value = false
    }
}
