/*
 * Keeps the favorite and played flags of the open detail screen in step with the server. start
 * launches one collector on the shared state flow. Each emission is reduced to a session, the
 * detail id and the ids that still lack personal state, and only a changed triple triggers a fetch
 * through repository.flags. The result is merged back into state unless the session or the detail
 * item changed during the fetch.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyHybridRepository
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class EmbyDetailPersonalController(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val session: () -> EmbySession?,
    private val repository: EmbyHybridRepository
) {
    /**
     * Set by the first start call and never cleared here, so repeated start calls launch no second
     * collector.
     */
    private var observer: Job? = null

    fun start() {
        if (observer != null) return
        observer = scope.launch {
            // Example: a detail item A with versions B and C, none known, and a selected season of
            // 40 episodes yields A, B, C plus the first 30 episode ids. After a merge those items
            // become known, the list shrinks to empty, and no further fetch happens.
            state.map { current ->
                Triple(
                    session().takeUnless { watchBackgroundBlocked(current) },
                    current.detailItem?.id,
                    buildList {
                        current.detailItem?.let(::add)
                        addAll(current.detailVersions)
                        current.detailSeasons.firstOrNull { it.id == current.selectedSeasonId }?.let { season ->
                            addAll(season.episodes.take(30))
                        }
                    }.filter { !it.personalStateKnown }.map { it.id }.distinct()
                )
            }.distinctUntilChanged().collectLatest { (gate, detailId, ids) ->
                val activeSession = gate ?: return@collectLatest
                // Nothing is fetched without a detail item, without unknown ids, or when the
                // repository reports the session inactive.
                if (detailId == null || ids.isEmpty() || !repository.active(activeSession)) return@collectLatest
                try {
                    val personal = repository.flags(activeSession, ids)
                    // The fetch suspends, so the session or the opened item may have changed
                    // meanwhile; stale flags are dropped instead of being written onto another
                    // item.
                    if (session() != activeSession || state.value.detailItem?.id != detailId) return@collectLatest
                    // Re-read the current state and merge only the personal flags into it.
                    state.update { current ->
                    current.copy(
                        detailItem = current.detailItem?.let { it.withPersonalState(personal) },
                        detailVersions = current.detailVersions.map { it.withPersonalState(personal) },
                        detailSeasons = current.detailSeasons.map { season ->
                            season.copy(episodes = season.episodes.map { it.withPersonalState(personal) })
                        },
                        playbackSeasons = current.playbackSeasons.map { season ->
                            season.copy(episodes = season.episodes.map { it.withPersonalState(personal) })
                        }
                    )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation by collectLatest, when a newer triple arrives,
                    // is not swallowed by the generic catch below.
                    throw e
                } catch (_: Exception) {
                    // Failures are ignored; the current state stays unchanged.
                }
            }
        }
    }

    /**
     * Items missing from the response or already known are returned unchanged. Otherwise a pending
     * favorite or played target wins over the server value, and optBoolean gives false for an
     * absent key.
     */
    private fun EmbyMediaItem.withPersonalState(personal: Map<String, JSONObject>): EmbyMediaItem {
        val flags = personal[id] ?: return this
        if (personalStateKnown) return this
        return copy(
            isFavorite = pendingFavoriteTarget ?: flags.optBoolean("IsFavorite"),
            isPlayed = pendingPlayedTarget ?: flags.optBoolean("Played"),
            personalStateKnown = true
        )
    }
}
