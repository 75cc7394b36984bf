package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalPlayback
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerTitle
import de.brasatra.hdsky.model.EmbyMediaItem
import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown rather than becoming null, so cancelling the caller's scope still stops
 * these parallel lookups.
 */
internal suspend fun externalPlayback(item: EmbyMediaItem, version: ServerTitle, viewing: ExternalViewing, uid: Long): ExternalPlayback? = try {
    // Episodes are resolved to the matching episode on the version's server;
    // anything else plays the version's own item. Failures yield null.
    val target = if (item.type.equals("Episode", true)) viewing.matchingEpisode(uid, version, item) ?: return null else version.item
    // The copy keeps the version's server but swaps in the resolved item.
    viewing.playback(uid, version.copy(item = target), false)
} catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { null }
