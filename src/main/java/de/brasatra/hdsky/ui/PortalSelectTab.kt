/*
 * Callback forwarding a tab to the view model's tab selection, with no other side effects.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.AppTab

internal class PortalSelectTab(
    private val viewModel: PortalViewModel,
) : (AppTab) -> Unit {
    override fun invoke(tab: AppTab) = viewModel.selectTab(tab)
}
