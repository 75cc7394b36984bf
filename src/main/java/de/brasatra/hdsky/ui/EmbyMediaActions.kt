/*
 * Applies favorite and played toggles optimistically to the UI state, then sends them to the Emby
 * server in a coroutine. Each toggle stamps a per-key sequence number. A per-key mutex makes syncs
 * run one at a time, and any sync whose stamp is no longer the latest stops. The pending target is
 * kept on the item and in the intent store until the server calls succeed. replaceMediaItem
 * carries an updated item into every list of the UI state.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyPersonalIntentStore
import de.brasatra.hdsky.data.personalIntentKey
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EmbyMediaActions(
    private val api: EmbyApi,
    private val scope: CoroutineScope,
    private val sessionProvider: () -> EmbySession?,
    private val updateState: ((EmbyUiState) -> EmbyUiState) -> Unit,
    private val showError: (String) -> Unit,
    context: Context? = null,
    private val stateProvider: (() -> EmbyUiState)? = null,
    private val publicMembers: (EmbyMediaItem) -> List<EmbyMediaItem> = { emptyList() },
) {
    // One lazily created Mutex per server, user and item-flag key, so syncs for the same key never
    // overlap.
    private val locks = ConcurrentHashMap<String, Mutex>()
    // Stamp of the newest toggle or cancel per key; a sync keeps going only while its own stamp is
    // still the stored one.
    private val latest = ConcurrentHashMap<String, Long>()
    // Null when no context is given; intents are then never saved, restored or cleared, and
    // cancelPending returns early.
    private val intents = context?.let { EmbyPersonalIntentStore(it) }

    // Returns the item unchanged when there is no session or no intent store.
    fun restore(item: EmbyMediaItem): EmbyMediaItem {
        val session = sessionProvider() ?: return item
        return intents?.restore(session, item) ?: item
    }

    fun toggleFavorite(item: EmbyMediaItem) = toggle(item, markFavorite = true)
    fun togglePlayed(item: EmbyMediaItem) = toggle(item, markFavorite = false)

    fun cancelPending(item: EmbyMediaItem, favorite: Boolean) {
        val session = sessionProvider() ?: return
        // Returns before bumping the sequence or touching state when intents is null or its clear
        // yields null.
        intents?.clear(session, item, favorite) ?: return
        // Bumping the sequence makes any running sync for this key stop.
        latest["${session.serverUrl}|${session.userId}|${personalIntentKey(item, favorite)}"] = System.nanoTime()
        // Setting personalStateKnown to false makes toggle refuse this item until a copy with
        // known state replaces it.
        val cleared = if (favorite) item.copy(pendingFavoriteTarget = null, personalStateKnown = false)
        else item.copy(pendingPlayedTarget = null, personalStateKnown = false)
        updateState { it.replaceMediaItem(cleared) }
    }

    private fun toggle(item: EmbyMediaItem, markFavorite: Boolean) {
        // Refused until personal state is known, so the target is never derived from an unread
        // flag.
        if (!item.personalStateKnown) {
            showError("正在读取个人状态，请稍后重试")
            return
        }
        val session = sessionProvider() ?: return showError("请先登录 Emby")
        // A pending target wins over flipping: with isFavorite false and pendingFavoriteTarget
        // true, a second tap targets true again and retries the sync instead of undoing it.
        val target = if (markFavorite) item.pendingFavoriteTarget ?: !item.isFavorite
        else item.pendingPlayedTarget ?: !item.isPlayed
        val state = stateProvider?.invoke()
        // Related copies: none without a stateProvider; for played on an episode, detail-season
        // episodes with the same work, season and episode number; otherwise detail versions plus
        // publicMembers.
        val versions = if (state == null) {
            emptyList()
        } else if (!markFavorite && item.type.equals("Episode", ignoreCase = true)) {
            state.detailSeasons.flatMap { it.episodes }.filter {
                it.directoryWorkID == item.directoryWorkID &&
                    it.parentIndexNumber == item.parentIndexNumber &&
                    it.indexNumber == item.indexNumber
            }
        } else {
            state.detailVersions + publicMembers(item)
        }
        // A blank work ID limits the toggle to the item itself; favorites never spread to
        // episodes, and duplicate ids are dropped.
        val related = if (item.directoryWorkID.isBlank()) listOf(item)
        else (versions + rawMediaVersions(item)).filter {
            it.directoryWorkID == item.directoryWorkID &&
            (!markFavorite || !it.type.equals("Episode", ignoreCase = true))
        }.distinctBy { it.id }
        // Falls back to the item's own id when nothing matched; sorting makes the order stable,
        // e.g. ["b", "a"] becomes ["a", "b"].
        val targets = related.map { it.id }.ifEmpty { listOf(item.id) }.sorted()
        // Marking a favorite writes only the first sorted id, e.g. ["a", "b"] gives ["a"];
        // unfavoriting and played changes go to every id.
        val favoriteTargets = if (markFavorite && target) targets.take(1) else targets
        val key = "${session.serverUrl}|${session.userId}|${personalIntentKey(item, markFavorite)}"
        val sequence = System.nanoTime()
        // Stored before launching, so an older sync still running for this key sees a different
        // stamp and stops.
        latest[key] = sequence
        // The returned intent is passed to clear once the sync has succeeded.
        val intent = intents?.save(session, item, markFavorite, target, favoriteTargets)
        val updated = if (markFavorite) item.copy(isFavorite = target, pendingFavoriteTarget = target)
        else item.copy(isPlayed = target, pendingPlayedTarget = target)
        // The UI shows the target at once, before any server call.
        updateState { it.replaceMediaItem(updated) }
        scope.launch {
            val lock = locks.getOrPut(key) { Mutex() }
            lock.withLock {
                try {
                    // A newer toggle or a cancel for the same key supersedes this sync.
                    if (latest[key] != sequence) return@launch
                    // The stamp is checked before each id, so a newer toggle or cancel stops the
                    // remaining calls; ensureActive stops on scope cancellation.
                    favoriteTargets.forEach { id ->
                        if (latest[key] != sequence) return@launch
                        coroutineContext.ensureActive()
                        if (markFavorite) api.setFavorite(session, id, target)
                        else api.setPlayed(session, id, target)
                    }
                    if (latest[key] != sequence) return@launch
                    // Runs only after every server call has succeeded and the stamp is still
                    // current.
                    intents?.clear(session, item, markFavorite, intent)
                    // The UI is updated only if the same session is still active. The item's
                    // current copy keeps what newer toggles of the other flag changed meanwhile.
                    if (sessionProvider() == session) updateState {
                        // Falls back to the optimistic copy when the item is no longer in any
                        // list.
                        val current = it.currentMediaItem(item.id) ?: updated
                        it.replaceMediaItem(current.copy(
                            pendingFavoriteTarget = if (markFavorite) null else current.pendingFavoriteTarget,
                            pendingPlayedTarget = if (markFavorite) current.pendingPlayedTarget else null,
                        ))
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation is not reported as a sync failure.
                    throw error
                } catch (error: Exception) {
                    // Shown only for the latest toggle in the same session; the pending target
                    // stays, so the user can retry.
                    if (sessionProvider() == session && latest[key] == sequence) showError(
                        "同步尚未确认。联网后点击待同步按钮，可重试或撤销本地操作。"
                    )
                }
            }
        }
    }
}

/** Replaces the item (and any nested stacked versions) with [updated] by id, leaving the rest untouched. */
private fun EmbyMediaItem.replaceItem(updated: EmbyMediaItem): EmbyMediaItem =
    if (id == updated.id) {
        updated
    } else {
        // Recurses into stacked versions, so a nested copy with the same id is replaced at any
        // depth.
        copy(versions = versions.map { it.replaceItem(updated) })
    }

/** The top-level copy of the item with [id] from the lists [replaceMediaItem] updates, or null. */
private fun EmbyUiState.currentMediaItem(id: String): EmbyMediaItem? =
    (listOfNotNull(detailItem) + detailVersions + (detailSeasons + playbackSeasons).flatMap { it.episodes } + items + favoriteItems +
        recentItems.map { it.item } + homeSections.flatMap { it.items } + librarySections.flatMap { it.items })
        .firstOrNull { it.id == id }

/**
 * Swaps [updated] into every place it appears in the state: the recently-watched history, the
 * detail item and its stacked versions, seasons, favorites, the home rows and library sections.
 * Also keeps the favorites list in sync: a now-favorite item is inserted, an un-favorited one dropped.
 */
fun EmbyUiState.replaceMediaItem(updated: EmbyMediaItem): EmbyUiState {
    var favorites = favoriteItems.map { it.replaceItem(updated) }
    // The updated item is put at the front before deduplicateFavoriteItems runs; an unfavorited
    // item is filtered out.
    favorites = if (updated.isFavorite) {
        deduplicateFavoriteItems(listOf(updated) + favorites)
    } else {
        deduplicateFavoriteItems(favorites
            .filterNot { it.id == updated.id })
    }
    // recentItems entries are matched only on their top-level item, not on nested versions.
    return copy(
        recentItems = recentItems.map { entry ->
            if (entry.item.id == updated.id) entry.copy(item = updated) else entry
        },
        favoriteItems = favorites,
        detailItem = detailItem?.replaceItem(updated),
        detailVersions = detailVersions.map { it.replaceItem(updated) },
        detailSeasons = detailSeasons.map { season ->
            season.copy(episodes = season.episodes.map { it.replaceItem(updated) })
        },
        playbackSeasons = playbackSeasons.map { season ->
            season.copy(episodes = season.episodes.map { it.replaceItem(updated) })
        },
        items = items.map { it.replaceItem(updated) },
        homeSections = homeSections.map { section ->
            section.copy(items = section.items.map { it.replaceItem(updated) })
        },
        librarySections = librarySections.map { section ->
            section.copy(items = section.items.map { it.replaceItem(updated) })
        },
    )
}
