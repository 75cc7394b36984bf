/*
 * Lets the playback screen switch between alternative Emby routes while a Media3 player runs.
 * PlaybackRouteMenuButton lists the routes held by controls, each with its latest test result, and
 * passes the chosen one to onSelectRoute. requestMedia3PlaybackRouteSwitch can serve as that
 * callback: it pauses the player, hands its position to controls.onSelect and restores playback if
 * the switch fails. The colours and labels come from controls.health, a map keyed by route id, and
 * are recomputed on each recomposition.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.media3.exoplayer.ExoPlayer

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Captures the play state and position before pausing, so onSelect knows where to resume and
 * whether to keep playing. A successful switch takes no action here; only a false result resumes
 * the player and calls onFailure.
 */
internal fun requestMedia3PlaybackRouteSwitch(
    player: ExoPlayer,
    route: EmbyRoute,
    controls: EmbyPlaybackRouteControls,
    onFailure: () -> Unit
) {
    val wasPlaying = player.playWhenReady
    // Clamped so onSelect never receives a negative position; a player reporting -5 passes 0.
    val position = player.currentPosition.coerceAtLeast(0L)
    // Pause while switching; resume playback if the switch fails.
    if (wasPlaying) player.pause()
    controls.onSelect(route.id, position, wasPlaying) { success ->
        if (!success) {
            // runCatching stops an exception from play() from skipping onFailure; the player is
            // resumed only if it was playing before the switch.
            if (wasPlaying) runCatching { player.play() }
            onFailure()
        }
    }
}

@Composable
internal fun PlaybackRouteMenuButton(
    controls: EmbyPlaybackRouteControls,
    onSelectRoute: (EmbyRoute) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Keyed on the active route id, so the menu closes once a switch changes that id; the first
    // run only sets the initial false again.
    LaunchedEffect(controls.activeRouteId) { expanded = false }
    // A route with no health entry yet gives null, which falls through to the default text tint.
    val health = controls.health[controls.activeRouteId]
    val tint = when (health?.status) {
        EmbyRouteTestStatus.ONLINE -> Color(0xFF8EE0BF)
        EmbyRouteTestStatus.TESTING -> HDSkyCyan
        EmbyRouteTestStatus.OFFLINE -> Color(0xFFFF9A9F)
        else -> HDSkyText
    }
    Box {
        // A speed test starts only when this click opens the menu, not when it closes it.
        IconButton(onClick = {
            expanded = !expanded
            if (expanded) controls.onTest()
        }) {
            Icon(Icons.Filled.NetworkCheck, contentDescription = "测速与切换线路", tint = tint)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            if (controls.switching) {
                DropdownMenuItem(
                    text = { Text("正在切换…") },
                    onClick = {},
                    enabled = false
                )
            }
            if (controls.routes.isEmpty()) {
                DropdownMenuItem(
                    text = { Text("未配置备用线路") },
                    onClick = { expanded = false }
                )
            }
            // Clicking the route that is already active just closes the menu. All route rows are
            // disabled while a switch runs, so no second switch can start from here.
            controls.routes.forEach { route ->
                val active = route.id == controls.activeRouteId
                // An untested route gets a default EmbyRouteHealth instead of null, so the label
                // and colour below always have a status to read.
                val routeHealth = controls.health[route.id] ?: EmbyRouteHealth()
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                route.name,
                                color = if (active) HDSkyCyan else HDSkyText,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                routeResultLabel(routeHealth),
                                color = when (routeHealth.status) {
                                    EmbyRouteTestStatus.ONLINE -> Color(0xFF8EE0BF)
                                    EmbyRouteTestStatus.TESTING -> HDSkyCyan
                                    EmbyRouteTestStatus.OFFLINE -> Color(0xFFFF9A9F)
                                    // IDLE gets its own colour here, while the icon tint above
                                    // maps it to the default text colour.
                                    EmbyRouteTestStatus.IDLE -> Color(0xFF8FA3B8)
                                },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    },
                    onClick = {
                        if (!active) onSelectRoute(route)
                        expanded = false
                    },
                    enabled = !controls.switching
                )
            }
            // Unlike the route rows, this item leaves the menu open, so the results update in
            // place as the tests run.
            DropdownMenuItem(text = { Text("测速") }, onClick = controls.onTest, enabled = !controls.switching)
        }
    }
}

private fun routeResultLabel(result: EmbyRouteHealth): String = when (result.status) {
    EmbyRouteTestStatus.ONLINE -> "在线 · 延迟 ${result.latencyMs} ms"
    EmbyRouteTestStatus.TESTING -> "测速中…"
    // A blank error message falls back to a fixed text, so the label never ends in a bare
    // separator.
    EmbyRouteTestStatus.OFFLINE -> "不可用 · ${result.errorMessage.ifBlank { "连接失败" }}"
    EmbyRouteTestStatus.IDLE -> "等待测速"
}
