package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalLibrary
import de.brasatra.hdsky.data.external.ExternalTitle
import de.brasatra.hdsky.data.external.ServerFormat
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * What the external media page opens: a library of the server, or one title; play starts that
 * item at once (from its position when resume is set), format and episode preselect a version.
 */
class ExternalMediaPageTarget(
    val server: ExternalEmbyAccount,
    val library: ExternalLibrary? = null,
    val item: ExternalTitle? = null,
    val play: EmbyMediaItem? = null,
    val resume: Boolean = false,
    val format: ServerFormat? = null,
    val episode: EmbyMediaItem? = null,
) {
    val autoplay: EmbyMediaItem? get() = play
    val resumeAutoplay: Boolean get() = resume
    val initialFormat: ServerFormat? get() = format
    val initialEpisode: EmbyMediaItem? get() = episode
}
