/*
 * Callback that passes its String and Long arguments, in order, to the view model's
 * horseRaceAction.
 */
package de.brasatra.hdsky.ui

internal class PortalViewModelHorseRaceAction(private val receiver: PortalViewModel) : Function2<String, Long, Unit> {
    override fun invoke(p1: String, p2: Long) {
        receiver.horseRaceAction(p1, p2)
    }
}
