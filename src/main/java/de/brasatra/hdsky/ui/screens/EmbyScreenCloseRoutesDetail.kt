/*
 * Callable that sets the given routes detail flag to false when invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class EmbyScreenCloseRoutesDetail(
    private val detailRoutes: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        detailRoutes.value = false
    }
}
