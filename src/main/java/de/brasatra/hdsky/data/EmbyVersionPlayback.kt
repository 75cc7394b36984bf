/*
 * Carries a media item together with its playback source and season list as one value.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbySeason

data class EmbyVersionPlayback(
    val item: EmbyMediaItem,
    val source: EmbyPlaybackSource,
    val seasons: List<EmbySeason>
)
