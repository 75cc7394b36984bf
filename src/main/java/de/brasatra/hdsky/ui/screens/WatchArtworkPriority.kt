/*
 * Gates artwork loading in a scrolling list: content inside sees LocalWatchArtworkAllowed as true
 * only while the enclosing level allows it and this list has been still for 180 ms. Scroll state
 * is also reported to WatchScrollGate for each list. With sharedQueue, the shared metadata queue
 * is paused whenever the flag is false. Nested calls read the same local they provide, so an inner
 * list is allowed only when every outer level is.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.data.EmbySharedMetadata
import de.brasatra.hdsky.ui.WatchScrollGate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Defaults to false, so without an outer provider supplying true, ready never becomes true.
 */
val LocalWatchArtworkAllowed: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

@Composable
fun WatchArtworkPriority(
    list: LazyListState,
    sharedQueue: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Clears this list's scrolling entry on dispose so the gate keeps no stale state.
    DisposableEffect(list) { onDispose { WatchScrollGate.update(list, false) } }
    LaunchedEffect(list) {
        snapshotFlow { list.isScrollInProgress }.collect {
            WatchScrollGate.update(list, it)
        }
    }
    val watchAllowed = LocalWatchArtworkAllowed.current
    val context = LocalContext.current.applicationContext
    val ready by produceState(initialValue = false, list, watchAllowed) {
        try {
            snapshotFlow { watchAllowed && !list.isScrollInProgress }
                .collectLatest { allowed ->
                    value = false
                    // Pausa a fila compartilhada enquanto não está liberado; só libera
                    // 180 ms depois de o scroll parar.
                    if (sharedQueue) EmbySharedMetadata.shared(context).pause(true)
                    // collectLatest cancels a pending delay if scrolling resumes within 180 ms, so
                    // ready stays false.
                    if (!allowed) return@collectLatest
                    delay(180)
                    value = true
                    if (sharedQueue) EmbySharedMetadata.shared(context).pause(false)
                }
        } finally {
            // Unpauses when the producer is cancelled by a key change or by leaving composition.
            if (sharedQueue) EmbySharedMetadata.shared(context).pause(false)
        }
    }
    CompositionLocalProvider(LocalWatchArtworkAllowed provides ready) { content() }
}
