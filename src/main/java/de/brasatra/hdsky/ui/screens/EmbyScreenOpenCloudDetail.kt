/*
 * Callable that sets the given cloud detail flag to true when invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class EmbyScreenOpenCloudDetail(
    private val detailCloud: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        detailCloud.value = true
    }
}
