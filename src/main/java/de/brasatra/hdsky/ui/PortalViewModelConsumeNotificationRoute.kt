/*
 * No-argument callback that forwards each call to the view model's consumeNotificationRoute.
 */
package de.brasatra.hdsky.ui

internal class PortalViewModelConsumeNotificationRoute(private val receiver: PortalViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.consumeNotificationRoute()
    }
}
