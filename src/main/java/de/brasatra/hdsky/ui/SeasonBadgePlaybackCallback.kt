/*
 * Tells the season badge store whether playback is active, passing the flag straight through.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbySeasonBadgeStore

internal class SeasonBadgePlaybackCallback(
    private val store: EmbySeasonBadgeStore,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        store.playbackActive(active)
    }
}
