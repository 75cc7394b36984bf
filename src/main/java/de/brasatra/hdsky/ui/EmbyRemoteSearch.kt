/*
 * Searches the session's server for items named like the cached details' series.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.ClassifiedDetails
import de.brasatra.hdsky.model.EmbySession

internal suspend fun remoteSearch(
    controller: EmbyDetailsController,
    session: EmbySession, cached: ClassifiedDetails
) = controller.api.search(session, cached.series.name)
