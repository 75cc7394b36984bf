/*
 * Maps an Emby playback source to a local URL served by a caching gateway, or to null for native
 * ISO sources or when caching is disabled. The disc stream URL wins over the plain source URL.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import de.brasatra.hdsky.media.EmbyLocalPlaybackGateway
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences

@Composable
fun rememberEmbyLocalPlaybackUrl(context: Context, itemId: String, source: EmbyPlaybackSource, preferences: EmbyPlayerPreferences): String? { if (source.isNativeIso) return null
    val upstreamUrl = media3DiscStreamUrl(source) ?: source.url
    // A new gateway is built whenever the item, session, upstream URL or cache settings change,
    // and no gateway is built when caching is off.
    val gateway = remember(itemId, source.playSessionId, upstreamUrl, preferences.playbackCacheEnabled, preferences.playbackCacheSizeMb) { if (preferences.playbackCacheEnabled) EmbyLocalPlaybackGateway(context, preferences.playbackCacheSizeMb) else null }
    // Disc streams register as "video/mp2t" and everything else as "application/octet-stream". The
    // length is -1 when the disc index has no byte count.
    val localUrl = remember(gateway, upstreamUrl) { gateway?.register(upstreamUrl, if (media3DiscStreamUrl(source) != null) "video/mp2t" else "application/octet-stream", source.discIndex?.streamBytes ?: -1L) }
    // Keyed on the gateway, so a replaced gateway is closed, and so is the last one when this
    // leaves composition.
    DisposableEffect(gateway) { onDispose { gateway?.close() } }
    return localUrl }
