package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.PortalUiState
import kotlinx.coroutines.awaitCancellation

@Composable
fun GameDropMonitoringEffect(
    state: PortalUiState,
    features: PortalScratchFeatures,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val accountKey = state.account?.takeIf { state.authenticated }?.let { "${it.identityType}:${it.hdskyUid}" }
    val resumedGamesTab = state.authenticated && state.selectedTab == AppTab.GAMES
    LaunchedEffect(lifecycleOwner, accountKey, resumedGamesTab) {
        // Off until the lifecycle reaches RESUMED, so a key change while paused never leaves
        // monitoring on.
        features.setActive(accountKey, false)
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            features.setActive(accountKey, resumedGamesTab)
            try {
                awaitCancellation()
            } finally {
                // Runs on pause and on effect restart, so leaving RESUMED always turns monitoring
                // off.
                features.setActive(accountKey, false)
            }
        }
    }
}
