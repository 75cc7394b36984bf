/*
 * No-argument callback that forwards each call to the view model's sendChat.
 */
package de.brasatra.hdsky.ui

internal class PortalViewModelSendChat(private val receiver: PortalViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.sendChat()
    }
}
