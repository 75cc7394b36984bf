/*
 * Holds the routes, the active route, per-route health and the callbacks a playback screen needs
 * to test, pick or reload a route.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth

/**
 * onReload defaults to a no-op, so callers without reload support may leave it out.
 */
data class EmbyPlaybackRouteControls(
    val routes: List<EmbyRoute>,
    val activeRouteId: String,
    val health: Map<String, EmbyRouteHealth>,
    val switching: Boolean,
    val onTest: () -> Unit,
    val onSelect: (routeId: String, positionMs: Long, wasPlaying: Boolean, onError: (Boolean) -> Unit) -> Unit,
    val onReload: (positionMs: Long, wasPlaying: Boolean) -> Unit = { _, _ -> }
)
