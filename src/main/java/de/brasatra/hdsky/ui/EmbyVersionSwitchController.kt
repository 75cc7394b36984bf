/*
 * Switches playback between versions of the current media item. select prepares the chosen
 * variant's source in a coroutine, stops the original, swaps the UI state, and keeps a Pending
 * record until the player reports that the new source started or failed. started saves the chosen
 * media source as a remembered preference, while failed prepares the original item again and
 * restores its state. The generation counter and the single job field let only the newest request
 * change state, and cancel invalidates whatever is in flight.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyVersionPreferenceStore
import de.brasatra.hdsky.data.variantIdentity
import de.brasatra.hdsky.data.versionMemorySession
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class EmbyVersionSwitchController(
    private val scope: CoroutineScope,
    private val state: () -> EmbyUiState,
    private val update: ((EmbyUiState) -> EmbyUiState) -> Unit,
    private val session: () -> EmbySession?,
    private val preferences: EmbyVersionPreferenceStore,
    private val prepareTarget: suspend (EmbySession, EmbyMediaItem, EmbyPlaybackSource, EmbyPlaybackVariant) -> EmbyPlaybackSource,
    private val prepareOriginal: suspend (EmbySession, EmbyMediaItem) -> EmbyPlaybackSource,
    private val stopOriginal: (EmbyMediaItem, EmbyPlaybackSource, Long) -> Unit,
    internal val contentPreference: (String) -> EmbyContentPlaybackPreference,
    private val targetSeasons: suspend (EmbySession, EmbyMediaItem) -> List<EmbySeason>,
) {
    /**
     * Snapshot of a switch awaiting player confirmation: original is the state restored on
     * failure, and source is matched against player events by play session id and URL.
     */
    private data class Pending(
        val session: EmbySession, val original: EmbyUiState, val target: EmbyMediaItem,
        val source: EmbyPlaybackSource, val position: Long, val wasPlaying: Boolean,
    )

    // Bumped on every new request so that stale coroutines drop their results.
    private var generation = 0L
    private var job: Job? = null
    private var pending: Pending? = null

    /**
     * Each rejection reports false through onSwitchPrepared, including when another switch is
     * still pending or no variant in the source matches by variantIdentity.
     */
    fun select(variant: EmbyPlaybackVariant) {
        if (pending != null) return variant.onSwitchPrepared?.invoke(false) ?: Unit
        val current = state()
        val source = current.playbackSource ?: return reject(variant)
        val item = current.selectedItem ?: return reject(variant)
        val activeSession = session() ?: return reject(variant)
        val selected = source.variants.firstOrNull {
            variantIdentity(it) == variantIdentity(variant)
        } ?: return reject(variant)
        // A variant that carries its own item switches to that item; otherwise the current item is
        // kept with a different source.
        val targetId = selected.item?.id ?: item.id
        // Selecting the version that is already playing is a no-op.
        if (targetId == item.id && selected.mediaSourceId == source.mediaSourceId &&
            selected.method == source.method && selected.url == source.originUrl.ifBlank { source.url }
        ) return reject(variant)
        val target = selected.item ?: item
        // Uses the variant's switch position if set, else the resume position, clamping negatives,
        // so -500 becomes 0.
        val position = (variant.switchPositionMs ?: current.resumePositionMs).coerceAtLeast(0L)
        // Incrementing before launching marks any earlier coroutine stale; its later checks
        // against generation then fail.
        generation++
        val requestGeneration = generation
        job?.cancel()
        update { it.copy(switchingVariant = selected) }
        job = scope.launch {
            try {
                val targetSource = prepareTarget(activeSession, target, source, selected)
                // If the target is in the same series, the current season list is reused instead
                // of being fetched.
                val targetSeasonsList = if (target.seriesId == item.seriesId) item.let { current.playbackSeasons }
                else targetSeasons(activeSession, target)
                // After the suspending calls, the result is dropped if a newer request started,
                // the session changed, or the playing source was replaced meanwhile.
                if (requestGeneration != generation || session() != activeSession ||
                    state().playbackSource != source
                ) return@launch variant.onSwitchPrepared?.invoke(false) ?: Unit
                // Pending is recorded before the state update so that events from the newly loaded
                // source can be matched in started or failed.
                pending = Pending(activeSession, current, target, targetSource, position, variant.switchWasPlaying)
                stopOriginal(item, source, position)
                update {
                    it.copy(
                        selectedItem = target,
                        playbackSource = targetSource,
                        playbackSeasons = targetSeasonsList,
                        resumePositionMs = position,
                        contentPlaybackPreference = contentPreference(target.id),
                        switchingVariant = null,
                    )
                }
                variant.onSwitchPrepared?.invoke(true)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a superseded job ends without reporting failure
                // through onSwitchPrepared.
                throw error
            } catch (_: Exception) {
                variant.onSwitchPrepared?.invoke(false)
                // The indicator is cleared only for the current request, so a newer request's
                // switchingVariant is not erased.
                if (requestGeneration == generation && session() == activeSession) {
                    update { it.copy(switchingVariant = null) }
                }
            }
        }
    }

    /**
     * Events whose play session id, URL or session differ leave pending untouched; after a match,
     * the started source's mediaSourceId is saved for the target item.
     */
    fun started(event: EmbyPlaybackEvent) {
        val current = pending ?: return
        if (event.source.playSessionId != current.source.playSessionId ||
            event.source.url != current.source.url || session() != current.session
        ) return
        preferences.save(versionMemorySession(current.session, state()), current.target, event.source.mediaSourceId)
        pending = null
    }

    /**
     * Returns true only when the failure belongs to the pending switch and a fallback is launched;
     * false leaves the failure to the caller.
     */
    fun failed(failure: EmbyPlaybackFailure): Boolean {
        val current = pending ?: return false
        if (failure.source.playSessionId != current.source.playSessionId ||
            failure.source.url != current.source.url) return false
        pending = null
        generation++
        val requestGeneration = generation
        job?.cancel()
        // The switched-to version failed, so fall back to the original item.
        job = scope.launch {
            try {
                if (session() != current.session) return@launch
                val originalItem = current.original.selectedItem ?: return@launch
                val restored = prepareOriginal(current.session, originalItem)
                if (requestGeneration == generation && session() == current.session) {
                    update {
                        // The whole original snapshot replaces the current state, with a freshly
                        // prepared source and the position the switch started from.
                        current.original.copy(
                            selectedItem = originalItem,
                            playbackSource = restored,
                            resumePositionMs = current.position,
                            switchingVariant = null,
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (requestGeneration == generation && session() == current.session) {
                    update { it.copy(switchingVariant = null) }
                }
            }
        }
        return true
    }

    private fun reject(variant: EmbyPlaybackVariant) {
        variant.onSwitchPrepared?.invoke(false)
    }

    /**
     * Bumping generation makes running coroutines skip their updates, and clearing pending makes
     * later player events be ignored.
     */
    fun cancel() {
        generation++
        job?.cancel()
        job = null
        pending = null
    }
}
