/*
 * Plays an external playback in a fullscreen player and lets the user hop between the variants of
 * several alternative sources. The player reports position and settings changes back into local
 * state. A chosen variant is looked up among the alternatives and handed to change with the
 * current position. A playback error swaps the player for a launch screen that can only close.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.data.external.ExternalPlayback
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.sourceForVariant
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.ui.HDSkyTheme

@Composable
internal fun ExternalPlaybackPage(
    playing: ExternalPlayback,
    alternatives: List<ExternalPlayback>,
    preferences: EmbyPlayerPreferences,
    seasons: List<EmbySeason>,
    viewing: ExternalViewing,
    change: (ExternalPlayback) -> Unit,
    close: () -> Unit,
    playEpisode: (EmbyMediaItem) -> Unit
) {
    val activity = LocalContext.current.findActivity()
    EmbyPlayerFullscreenEffect(activity)
    EmbyPlayerWindowEffects(activity, true)
    // Seeded from resumeMs once; later updates come from the player's position callback.
    var position by remember { mutableLongStateOf(playing.resumeMs) }
    var paused by remember { mutableStateOf(false) }
    // Keyed on preferences, so new incoming preferences discard local setting edits.
    var settings by remember(preferences) { mutableStateOf(preferences) }
    val url = playing.source.url
    // Keyed on the URL, so switching to another source clears a previous error.
    var failure by remember(url) { mutableStateOf<String?>(null) }
    // Offer the variants of all alternatives, one per URL
    val source = playing.source.copy(variants = alternatives.flatMap { it.source.variants }.distinctBy { it.url })
    HDSkyTheme(true) {
        // While an error is set, back closes the page instead of reaching the player.
        if (failure != null) {
            BackHandler(onBack = close)
            EmbyPlayerLaunchScreen(playing.owner.item, close, failure)
        } else key(source.url) {
            EmbyHdrTestPlayer(playing.owner.item, source, position, seasons, settings, EmbyContentPlaybackPreference(), paused, EmbyPlaybackRouteControls(emptyList(), "", emptyMap(), false, {}, { _, _, _, done -> done(false) }), false, 0, null, {}, {}, {}, { viewing.report(playing, it) }, { false }, { position = it }, { settings = it }, playEpisode, { option ->
                val target = alternatives.firstOrNull { playback ->
                    playback.source.variants.any { it.url == option.url }
                }
                // A variant URL found in no alternative changes nothing.
                target?.let {
                    // Without a switch position the current one is kept, e.g. 90000 stays 90000.
                    position = option.switchPositionMs ?: position
                    paused = !option.switchWasPlaying
                    change(
                        it.copy(
                        source = sourceForVariant(it.source, option),
                        resumeMs = position
                    )
                    )
                }
                // Tells the player whether the switch was accepted, including when no target
                // exists.
                option.onSwitchPrepared?.invoke(target != null)
            }, {}, {}, { EmbySilverDropClaimResult() }, { failure = "\u64ad\u653e\u5931\u8d25\uff0c\u53ef\u4ee5\u8fd4\u56de\u540e\u9009\u62e9\u5176\u4ed6\u7247\u6e90" }, close)
        }
    }
}
