/*
 * Click handler that, when invoked, sets the shared overview-visibility state to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ShowOverviewAction(
    private val overviewVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        overviewVisible.value = true
    }
}
