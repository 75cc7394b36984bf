/*
 * Callback passing edited chat draft text to the view model.
 */
package de.brasatra.hdsky.ui

internal class PortalSetChatDraft(
    private val viewModel: PortalViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setChatDraft(value)
}
