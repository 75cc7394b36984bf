/*
 * Renders the play button and the favorite/played/restart action row for one Emby media item
 * inside a lazy list entry. The constructor captures the item, its playback target, an optional
 * resume entry and the callbacks, and invoke draws both controls from them. The button label
 * depends on explicitSeason, the recent items in state and isSeries. The action row reads the
 * item's personal-state flags and pending targets, and its taps pass item to the callbacks, except
 * restart, which receives target.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.detailPlaybackLabel

internal class EmbyDetailsItemContent(
    private val target: EmbyMediaItem?,
    private val item: EmbyMediaItem,
    private val resume: EmbyHistoryEntry?,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val explicitSeason: MutableState<Boolean>,
    private val state: EmbyUiState,
    private val isSeries: Boolean,
    private val onToggleFavorite: (EmbyMediaItem) -> Unit,
    private val onTogglePlayed: (EmbyMediaItem) -> Unit,
    private val onRestartItem: (EmbyMediaItem) -> Unit,
    private val onCancelPending: (EmbyMediaItem, Boolean) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
                Button(
                    onClick = OpenTargetAction(target, onOpenItem, explicitSeason),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = target != null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = HDSkyCyan
                    )
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Text(
                        when {
                            // A chosen season labels the button with the target's episode number,
                            // e.g. indexNumber 3 gives "播放 第 3 集"; with a null target only "播放 "
                            // remains.
                            explicitSeason.value -> "播放 ${target?.let { "第 ${it.indexNumber} 集" }.orEmpty()}"
                            else -> detailPlaybackLabel(item, state.recentItems)
                                ?: if (isSeries) "播放第一集" else "立即观看"
                        },
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }

                EmbyDetailActions(
                    favorite = item.isFavorite,
                    played = item.isPlayed,
                    canRestart = resume != null,
                    onFavorite = { onToggleFavorite(item) },
                    onPlayed = { onTogglePlayed(item) },
                    onRestart = { target?.let(onRestartItem) },
                    known = item.personalStateKnown,
                    favoritePending = item.pendingFavoriteTarget != null,
                    playedPending = item.pendingPlayedTarget != null,
                    onCancelPending = { cancelFavorite -> onCancelPending(item, cancelFavorite) }
                )
        }
    }
}
