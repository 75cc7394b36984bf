/*
 * Tab callback that clears the game focus flag, then forwards the tab to the view model's tab
 * selection.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.AppTab

private class PortalTabSelected(
    private val viewModel: PortalViewModel,
    private val gameFocused: MutableState<Boolean>,
) : (AppTab) -> Unit {
    override fun invoke(tab: AppTab) {
        gameFocused.value = false
        viewModel.selectTab(tab)
    }
}
