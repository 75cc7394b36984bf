/*
 * Builds one user-ordered list of library rows from the native libraries plus the libraries found
 * on each external account, and renders it into a lazy list. Discovery runs once per account in
 * keyed effects and fills snapshot maps of results, failures and retry counts. The rows are then
 * merged, de-duplicated and sorted by a saved list of id/visibility pairs. That list lives in a
 * mutable state stored in SharedPreferences under a per-uid key and is mirrored to a cloud sync
 * object, which can also push a remote order back in. Move, toggle and reset all pass through
 * keepUnavailableOrder before saving, so libraries that are not loaded right now keep their slots.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.external.ExternalLibrary
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.ui.EmbyLibraryCloudSync
import de.brasatra.hdsky.ui.PortalLibraryCloudApi
import de.brasatra.hdsky.ui.cloudId
import de.brasatra.hdsky.ui.localId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray

/** 聚合库显隐、顺序与媒体流共用的 UI 依赖包。 */
class UnifiedWatchLibraries(
    val settings: List<EmbyLibrarySetting>,
    val move: (String, Int) -> Unit,
    val visibility: (String, Boolean) -> Unit,
    val reset: () -> Unit,
    internal val feed: MultiEmbyFeed?,
    internal val rows: LazyListScope.((String) -> Unit) -> Unit,
)

private const val NATIVE = "mac-multi/hdsky/"

private const val PREFIX = "mac-multi/"

/** Limits how many library discoveries run at the same time. */
private val discoveryPermits = Semaphore(3)

/** Combines the native libraries with the libraries of the external Emby accounts in the user's saved order. */
@Composable
fun rememberUnifiedWatchLibraries(
    uid: Long,
    native: List<EmbyLibrarySetting>,
    label: String,
    shelves: ExternalShelves?,
    feed: MultiEmbyFeed? = null,
): UnifiedWatchLibraries {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember(context) { context.getSharedPreferences("multi-server-library-layout", Context.MODE_PRIVATE) }
    val localStore = "layout_$uid"
    // Keyed on uid, so switching user reloads that user's layout; any malformed stored JSON falls
    // back to an empty order.
    val state = remember(preferences, uid) {
        val loaded = runCatching {
            val array = JSONArray(preferences.getString(localStore, "[]"))
            // Each stored entry is a two-element array of id and visibility.
            List(array.length()) { array.getJSONArray(it).let { pair -> pair.getString(0) to pair.getBoolean(1) } }
        }.getOrDefault(emptyList())
        androidx.compose.runtime.mutableStateOf(loaded)
    }
    // Only restore rows from this combined feed.
    val cloud = remember(uid, scope, preferences) {
        // An empty list after filtering leaves the stored order untouched instead of wiping it.
        EmbyLibraryCloudSync(scope, PortalLibraryCloudApi(PortalApi(context)), preferences) { list ->
            list.filter { it.first.startsWith(PREFIX) }.let { if (it.isNotEmpty()) persistOrder(preferences, localStore, state, it) }
        }
    }
    // The sync object follows the current uid and is set to 0 when this composable leaves.
    DisposableEffect(cloud, uid) { cloud.account(uid); onDispose { cloud.account(0L) } }
    val accounts = shelves?.state?.accounts.orEmpty()
    val discovered = remember(uid) { mutableStateMapOf<String, List<ExternalLibrary>>() }
    val failed = remember(uid) { mutableStateMapOf<String, Boolean>() }
    // The retry count is a key of the discovery effect, so bumping it reruns discovery for that
    // account.
    val attempt = remember(uid) { mutableStateMapOf<String, Int>() }
    accounts.forEach { account ->
        key(account.id) {
            val routeUrl = shelves?.routeUrl(account); val version = shelves?.state?.connectionsVersion
            // Discovery restarts when the account, its route, the connections version or the retry
            // count changes.
            LaunchedEffect(uid, account, routeUrl, version, attempt[account.id]) {
                val owner = shelves ?: return@LaunchedEffect
                val result: Result<List<ExternalLibrary>> = try {
                    Result.success(discoveryPermits.withPermit { owner.media.libraries(uid, account, routeUrl) })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                // A success, even an empty one, replaces the account's list and clears its failure
                // flag; a failure keeps any earlier list.
                result.onSuccess {
                    discovered[account.id] = it
                    failed.remove(account.id)
                }.onFailure { failed[account.id] = true }
            }
        }
    }
    // Only accounts present now contribute, so results left in the map for removed accounts are
    // ignored.
    val extras = accounts.flatMap { account -> discovered[account.id].orEmpty().map { ExtraLibrary(account, it) } }
    val nativeRows = native.map { row ->
        val nativeLibrary = row.library.copy("$NATIVE${cloudId(row.library.id)}", "${row.library.name} · $label")
        EmbyLibrarySetting(nativeLibrary, row.visible)
    }
    // Each account gets one virtual recently-added row, which needs no discovery.
    val extraRecents = accounts.map { ExtraLibrary(it, ExternalLibrary("hdsky.virtual.recently-added", "最近添加")) }
    val nativeRecentId = "$NATIVE${cloudId("hdsky:recent-added")}"
    // Recently-added rows come first, then the other native rows, then the discovered libraries.
    val allRows = nativeRows.filter { it.library.id == nativeRecentId } + extraRecents.map { it.setting } +
        nativeRows.filterNot { it.library.id == nativeRecentId } + extras.map { it.setting }
    // Keeps the first row for each id, so the earlier position in allRows wins.
    val uniqueRows = allRows.distinctBy { it.library.id }
    val visibleRows = applyUnifiedLibraryOrder(
        uniqueRows,
        state.orderState(),
    )
    val external = (extraRecents + extras).associateBy { it.setting.library.id }
    // Current display order with visibility; move and toggle start from this list.
    val presentation = visibleRows.map { it.library.id to it.visible }
    val move = { id: String, delta: Int ->
        val list = presentation.toMutableList()
        val index = list.indexOfFirst { it.first == id }
        val target = index + delta
        if (index >= 0 && target in list.indices) {
            // For example, moving the row at index 2 with delta -1 puts it at index 1; a target
            // outside the list does nothing.
            list.add(target, list.removeAt(index))
            saveOrder(cloud, preferences, localStore, state, keepUnavailableOrder(state.orderState(), list))
        }
    }
    val toggle = { id: String, on: Boolean ->
        val enabled = presentation.count { it.second }
        // The last visible library cannot be hidden.
        if (on || enabled > 1) {
            val stored = state.orderState()
            val visibility = presentation.map { if (it.first == id) id to on else it }
            saveOrder(cloud, preferences, localStore, state, keepUnavailableOrder(stored, visibility))
        }
    }
    val enableAll = {
        if (uniqueRows.isNotEmpty()) {
            val existing = state.orderState()
            // Resets every row to visible in the default merged order, because the slots in the
            // saved order are refilled in this list's order.
            val visibility = uniqueRows.map { it.library.id to true }
            saveOrder(cloud, preferences, localStore, state, keepUnavailableOrder(existing, visibility))
        }
    }
    val rows: (androidx.compose.foundation.lazy.LazyListScope, (String) -> Unit) -> Unit = { lazy, nativeScreen ->
        // Status rows for accounts whose libraries are still loading, failed or came back empty.
        (accounts - accounts.filter { discovered[it.id]?.isNotEmpty() == true && failed[it.id] != true }.toSet()).forEach { account ->
            lazy.item(key = "library-discovery-${account.id}") {
                // Retrying bumps the attempt count, which restarts that account's discovery
                // effect.
                if (failed[account.id] == true) TextButton(onClick = { attempt[account.id] = (attempt[account.id] ?: 0) + 1 }) { Text("${account.label} · 媒体库读取失败，重试") }
                else if (discovered.containsKey(account.id)) Text("${account.label} · 无可访问媒体库")
                else Text("${account.label} · 正在读取媒体库")
            }
        }
        visibleRows.filter { it.visible }.forEach { row ->
            val id = row.library.id
            // Native rows are handed back to the caller by their local id, and the caller emits
            // their items.
            if (id.startsWith(NATIVE)) nativeScreen(localId(id.removePrefix(NATIVE)))
            else external[id]?.let { value ->
                val currentShelves = shelves
                // External rows are emitted only while shelves exist.
                if (currentShelves != null) lazy.item(key = "unified-library-$id") { ExternalLibraryRow(currentShelves, value.server, value.library, 0) }
            }
        }
    }
    return UnifiedWatchLibraries(visibleRows, move, toggle, enableAll, feed, rows)
}

/**
 * The lambdas call this when they run, so they see the latest saved order rather than the one from
 * composition time.
 */
private fun androidx.compose.runtime.MutableState<List<Pair<String, Boolean>>>.orderState(): List<Pair<String, Boolean>> = value

private fun persistOrder(
    preferences: SharedPreferences,
    storageKey: String,
    state: androidx.compose.runtime.MutableState<List<Pair<String, Boolean>>>,
    values: List<Pair<String, Boolean>>,
) {
    // The state is set before the write, and apply() writes to disk asynchronously.
    state.value = values
    preferences.edit().putString(
        storageKey,
        JSONArray().also { array -> values.forEach { array.put(JSONArray().put(it.first).put(it.second)) } }.toString(),
    ).apply()
}

private fun saveOrder(
    cloud: EmbyLibraryCloudSync, preferences: SharedPreferences, key: String,
    state: androidx.compose.runtime.MutableState<List<Pair<String, Boolean>>>,
    values: List<Pair<String, Boolean>>,
) {
    persistOrder(preferences, key, state, values)
    // The cloud sync receives settings that use the id as both id and name.
    cloud.changed(values.map { EmbyLibrarySetting(EmbyLibrary(it.first, it.first), it.second) })
}

/** Sorts rows by the saved order and applies its visibility; rows missing from the order are appended unchanged. */
fun applyUnifiedLibraryOrder(
    rows: List<EmbyLibrarySetting>,
    order: List<Pair<String, Boolean>>,
): List<EmbyLibrarySetting> {
    val byId = rows.associateBy { it.library.id }.toMutableMap()
    // Example: rows a, b, c with order (c, false), (z, true), (a, true) give c hidden, a visible,
    // then b unchanged; z is skipped.
    return order.mapNotNull { (id, visible) -> byId.remove(id)?.copy(visible = visible) } + byId.values
}

/**
 * Writes the visible rows into the saved order in their slots, keeping saved rows that are not available right now;
 * visible rows without a slot are appended.
 */
fun keepUnavailableOrder(
    existing: List<Pair<String, Boolean>>,
    visibleRows: List<Pair<String, Boolean>>,
): List<Pair<String, Boolean>> {
    val visibleIds = visibleRows.map { it.first }.toSet()
    var next = 0
    // Example: existing a, x, b where x is not loaded now, and visible rows b, a, c give b, x, a,
    // c.
    return existing.distinctBy { it.first }.map { row -> if (row.first in visibleIds && next < visibleRows.size) visibleRows[next++] else row } +
        visibleRows.drop(next)
}
