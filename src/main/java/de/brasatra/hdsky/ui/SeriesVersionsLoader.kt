/*
 * Resolves a series item's versions against the controller's current state snapshot, then loads
 * their details through controller.api. The steps are the same as MovieVersionsLoader's, applied
 * to series.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.loadVersionDetails
import de.brasatra.hdsky.data.resolveMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

internal class SeriesVersionsLoader(
    private val controller: EmbyDetailsController,
    private val activeSession: EmbySession,
    private val item: EmbyMediaItem
) {
    suspend fun run(): List<EmbyMediaItem> {
        val versions = controller.api.resolveMediaVersions(activeSession, item, controller.state.value)
        return controller.api.loadVersionDetails(activeSession, versions)
    }
}
