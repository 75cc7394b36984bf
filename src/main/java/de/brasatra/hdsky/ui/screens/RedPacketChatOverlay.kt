/*
 * Wraps chat content with a horizontal strip of live red packets and a dialog for the selected
 * one, all driven by the view model's state flow. The model is bound to the uid while this
 * composable lives and is polled every fifteen seconds while the screen is started. The list is
 * refiltered against the model's clock once a second.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.RedPacketViewModel
import kotlinx.coroutines.delay

/**
 * The content lambda receives the modifier it must apply, which carries the top offset kept clear
 * for the packet strip.
 */
@Composable
fun RedPacketChatOverlay(
    uid: Long,
    onWalletRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    val model: RedPacketViewModel = viewModel()
    val state by model.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val tick = remember { mutableLongStateOf(0L) }
    // Keyed on uid, so a new uid unbinds the old one before binding the new one.
    DisposableEffect(uid) { model.bind(uid); onDispose { model.unbind() } }
    // repeatOnLifecycle cancels this loop when the lifecycle drops below STARTED and restarts it
    // on return, so each start refreshes at once.
    LaunchedEffect(uid, lifecycleOwner) { lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { while (true) { model.refresh(); model.ping(); delay(15_000) } } }
    // Ticks once a second so expired packets drop out of the list.
    LaunchedEffect(uid) { while (true) { tick.longValue += 1; delay(1_000) } }
    // Recomputed on every tick or state change; the model's clock, not the system's, decides
    // expiry.
    val now = remember(tick.longValue, state) { model.now() }
    // The comparison is strict, so a packet expiring exactly at now is already dropped.
    val active = state.packets.filter { it.status == "active" && it.expiresAt > now }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The 42dp top padding applies only while the strip is shown.
        content(Modifier.fillMaxSize().padding(top = if (active.isEmpty()) 0.dp else 42.dp))
        if (active.isNotEmpty()) {
            LazyRow(Modifier.align(Alignment.TopStart).fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(active.size, key = { active[it].id }) { index -> RedPacketItem(index, active, model) }
            }
        }
    }
    // An id of zero or less means no selection.
    if (state.selected > 0L) {
        Dialog(onDismissRequest = { model.dismiss() }) {
            Surface(shape = RoundedCornerShape(22.dp), color = HDSkyPanel) {
                RedPacketDialogContent(now, model, state, onWalletRefresh)
            }
        }
    }
}
