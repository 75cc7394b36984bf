/*
 * Callback that passes both String arguments, in order, to the view model's horseAction.
 */
package de.brasatra.hdsky.ui

internal class PortalViewModelHorseAction(private val receiver: PortalViewModel) : Function2<String, String, Unit> {
    override fun invoke(p1: String, p2: String) {
        receiver.horseAction(p1, p2)
    }
}
