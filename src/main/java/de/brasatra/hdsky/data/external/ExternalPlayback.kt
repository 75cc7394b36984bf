/*
 * Bundles an owning server title, Emby session and playback source with a resume offset that
 * defaults to zero.
 */
package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbySession

data class ExternalPlayback(
    val owner: ServerTitle,
    val session: EmbySession,
    val source: EmbyPlaybackSource,
    val resumeMs: Long = 0,
)
