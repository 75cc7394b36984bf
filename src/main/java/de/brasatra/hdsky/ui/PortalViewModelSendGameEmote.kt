/*
 * Callback that passes its String and Long arguments, in order, to the view model's sendGameEmote.
 */
package de.brasatra.hdsky.ui

internal class PortalViewModelSendGameEmote(private val receiver: PortalViewModel) : Function2<String, Long, Unit> {
    override fun invoke(p1: String, p2: Long) {
        receiver.sendGameEmote(p1, p2)
    }
}
