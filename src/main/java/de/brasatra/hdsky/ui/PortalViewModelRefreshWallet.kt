/*
 * No-argument callback that forwards each call to the view model's refreshWallet.
 */
package de.brasatra.hdsky.ui

internal class PortalViewModelRefreshWallet(private val receiver: PortalViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.refreshWallet()
    }
}
