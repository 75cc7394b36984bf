/*
 * No-argument callback that forwards each call to the view model's clearChatReplyTarget.
 */
package de.brasatra.hdsky.ui

internal class PortalViewModelClearChatReplyTarget(private val receiver: PortalViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.clearChatReplyTarget()
    }
}
