/*
 * Callback that passes the given draft string unchanged to the view model's setChatDraft.
 */
package de.brasatra.hdsky.ui

internal class PortalViewModelSetChatDraft(private val receiver: PortalViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.setChatDraft(p1)
    }
}
