package de.brasatra.hdsky.ui

import android.app.Application

import de.brasatra.hdsky.data.PlaybackNetworkProfile
import de.brasatra.hdsky.data.PlaybackSelectionPolicy
import de.brasatra.hdsky.model.EmbySession

/**
 * Builds the playback selection policy for a session from the network profile
 * and the stored player preferences.
 */
internal class EmbyPlaybackPolicyProvider(
    private val application: Application,
    private val viewModel: EmbyViewModel,
) : (EmbySession) -> PlaybackSelectionPolicy {
    /**
     * Preferences are reloaded on every call, so a changed setting applies to the next policy
     * built. Only the session's server URL is used.
     */
    override fun invoke(owner: EmbySession): PlaybackSelectionPolicy = PlaybackNetworkProfile.policy(
        context = application,
        route = owner.serverUrl,
        value = viewModel.playerPreferencesStore.load(),
    )
}
