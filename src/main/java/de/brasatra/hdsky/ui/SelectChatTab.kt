/*
 * No-argument callback that asks the view model to switch to the chat tab.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.AppTab

internal class SelectChatTab(private val viewModel: PortalViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.selectTab(AppTab.CHAT)
    }
}
