/*
 * Loads seasons for the given series versions through controller.api under the given session, with
 * no filtering or caching of its own.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.loadVersionSeasons
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession

internal class SeriesSeasonsLoader(
    private val controller: EmbyDetailsController,
    private val activeSession: EmbySession,
    private val versions: List<EmbyMediaItem>
) {
    suspend fun run(): List<EmbySeason> = controller.api.loadVersionSeasons(activeSession, versions)
}
