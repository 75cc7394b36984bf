/*
 * Builds and renders the multi-server watch feed. rememberMultiEmbyFeed loads one ServerFeed per
 * connected account in a keyed effect. It appends a feed built from the UI state's recent and
 * favourite items, then derives resume cards and update lists off the main thread. The resulting
 * MultiEmbyFeed is what the row composables, FeedCard and the search dialog read from and open
 * items through. Loaded feeds and derived rows are rebuilt whenever the shelves uid or connections
 * version changes, and search sends one query to every account.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalMediaRef
import de.brasatra.hdsky.data.external.ExternalTitle
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.FeedItem
import de.brasatra.hdsky.data.external.FeedResume
import de.brasatra.hdsky.data.external.FeedResumeCard
import de.brasatra.hdsky.data.external.FeedUpdate
import de.brasatra.hdsky.data.external.ServerFeed
import de.brasatra.hdsky.data.external.buildFeedResume
import de.brasatra.hdsky.data.external.buildFeedUpdates
import de.brasatra.hdsky.data.external.feedWork
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.ExternalVaultUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Same derivation as resolveMultiEmbyFeeds: resume cards come from every feed's resume entries
 * flattened in feed order, followed by buildFeedUpdates with false and then with true.
 */
internal suspend fun buildFeedRows(
    feeds: List<ServerFeed>,
): Triple<List<FeedResumeCard>, List<FeedUpdate>, List<FeedUpdate>> {
    val resume = buildFeedResume(feeds.flatMap { it.resume })
    return Triple(resume, buildFeedUpdates(feeds, false), buildFeedUpdates(feeds, true))
}

/**
 * The WATCH tab without a built-in login: search / routes / connect buttons, the multi-server
 * resume, update and favourite rows, then the unified library rows (external libraries only).
 */
internal fun LazyListScope.multiEmbyFeedRows(
    feed: MultiEmbyFeed?,
    libraries: UnifiedWatchLibraries,
    vault: ExternalVaultUi,
    embyState: EmbyUiState,
    onOpenSearch: () -> Unit,
    onOpenRoutes: (ExternalEmbyAccount?) -> Unit,
    onShowInternalLogin: () -> Unit,
    onShowLibrariesSettings: () -> Unit,
) {
    item(key = "feed-actions") {
        Row {
            TextButton(onClick = onOpenSearch) { Text("搜索全部") }
            TextButton(onClick = { onOpenRoutes(null) }) { Text("线路") }
            TextButton(onClick = onShowInternalLogin) { Text("连接 " + vault.builtInLabel) }
        }
    }
    // While there is no feed, only the action buttons and the library section are shown.
    if (feed != null) {
        item(key = "feed-resume") { MultiEmbyResumeRow(feed, home = false) }
        item(key = "feed-following") { MultiEmbyUpdateRow(feed, "追更提醒", feed.following, true) }
        item(key = "feed-updates") { MultiEmbyUpdateRow(feed, "最近更新", feed.updates, false) }
        item(key = "feed-favorites") { MultiEmbyFavorites(feed) }
    }
    item(key = "feed-libraries-header") {
        // The header is given the unified library settings in place of those held in embyState.
        LibraryHomeHeader(state = embyState.copy(librarySettings = libraries.settings), onOpenSettings = onShowLibrariesSettings)
    }
    // Without a built-in login there are no native library rows to show.
    libraries.rows(this) { }
}

@Composable
internal fun rememberMultiEmbyFeed(
    shelves: ExternalShelves,
    account: ExternalEmbyAccount?,
    viewing: ExternalViewing,
    state: EmbyUiState,
    builtInKey: Long?,
    nativeResume: (EmbyMediaItem, Boolean) -> Unit,
): MultiEmbyFeed {
    // The optional account comes first, so its feed also leads serverFeeds and the search results.
    val accounts = listOfNotNull(account) + shelves.state.accounts
    // The map is recreated, and so emptied, when the shelves uid or connections version changes,
    // so no feed from the previous set survives.
    val feeds = remember(shelves.uid, shelves.state.connectionsVersion) { mutableStateMapOf<String, ServerFeed>() }
    accounts.forEach { item ->
        key(item.id) {
            // This value is part of the effect keys, so a change of the built-in artwork owner, or
            // of another account's route URL, reloads that account's feed.
            val artworkKey = if (item.id == "hdsky-built-in") state.artworkOwner else shelves.routeUrl(item)
            // builtInKey acts as a key only for the built-in account; for every other account
            // takeIf yields null, so changes to it leave their loads alone.
            LaunchedEffect(shelves.uid, item, artworkKey, shelves.state.connectionsVersion, builtInKey.takeIf { item.id == "hdsky-built-in" }) {
                // Cancellation is rethrown so a restarted or departed effect stops. Any other
                // failure is dropped, and the account keeps its earlier feed or has none.
                try {
                    feeds[item.id] = viewing.feed(shelves.uid, item)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
        }
    }
    // Loaded feeds come in account order; when an account is given, one more feed built from the
    // UI state's recent and favourite items is appended last.
    val serverFeeds = accounts.mapNotNull { item -> feeds[item.id] } + listOfNotNull(
        account?.let { item ->
            val works = feeds[item.id]?.works.orEmpty()
            // Series works come from that account's loaded feed, looked up by seriesId; when there
            // is none, feedWork derives a work from the entry's item.
            ServerFeed(
                resume = state.recentItems.map { entry ->
                    FeedResume(
                        FeedItem(
                            item,
                            entry.item,
                            works[entry.item.seriesId] ?: feedWork(entry.item),
                        ),
                        entry,
                    )
                },
                favorites = state.favoriteItems.map { favorite -> FeedItem(item, favorite) },
            )
        },
    )
    // The surrounding key discards the produced state when the uid or connections version changes,
    // so the rows fall back to the empty triple instead of showing the old set until the new one
    // is computed.
    val resolved by key(shelves.uid, shelves.state.connectionsVersion) {
        produceState(
            Triple(emptyList<FeedResumeCard>(), emptyList<FeedUpdate>(), emptyList<FeedUpdate>()),
            shelves.uid,
            serverFeeds,
        ) {
            // This runs on Dispatchers.Default and reruns whenever serverFeeds differs from its
            // value in the previous composition.
            value = withContext(Dispatchers.Default) {
                resolveMultiEmbyFeeds(serverFeeds = serverFeeds)
            }
        }
    }
    val (resume, movies, tv) = resolved
    // Favourites are merged across servers, and distinctBy keeps the first per key, so a loaded
    // feed's copy wins over the synthesized one appended last. Search is bound to the current
    // shelves uid.
    return MultiEmbyFeed(
        shelves,
        resume,
        serverFeeds.flatMap { item -> item.favorites }.distinctBy { item -> item.key },
        movies,
        tv,
        nativeResume,
        { item, query -> viewing.searchFeed(shelves.uid, item, query) },
        accounts,
    )
}

@Composable
internal fun MultiEmbyResumeRow(feed: MultiEmbyFeed, home: Boolean) {
    // Nothing is drawn, not even the title, while there are no resume cards.
    if (feed.resume.isEmpty()) return
    val all = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.Top) {
        Text("继续观看", modifier = Modifier.weight(1f))
        // On home the button is hidden; elsewhere it appears only beyond eight cards. For example,
        // nine cards show eight tiles plus the button.
        if (!home && feed.resume.size > 8) {
            TextButton({ all.value = true }) { Text("查看全部") }
        }
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        val rows = feed.resume.take(8)
        // Keys come from each card's primary source, so those keys must be distinct within the
        // row.
        items(
            rows,
            key = { card ->
                val (source, _) = card.primary
                source.key
            },
        ) { card ->
            FeedResumeTile(feed, card)
        }
    }
    if (all.value) {
        AlertDialog(
            onDismissRequest = { all.value = false },
            confirmButton = { TextButton({ all.value = false }) { Text("完成") } },
            title = { Text("继续观看") },
            text = {
                LazyColumn(
                    Modifier.heightIn(max = 440.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Opening a title from the full list also closes the dialog.
                    items(feed.resume) { card ->
                        FeedResumeTile(feed, card) { all.value = false }
                    }
                }
            },
        )
    }
}

@Composable
private fun FeedResumeTile(feed: MultiEmbyFeed, card: FeedResumeCard, onOpen: () -> Unit = {}) {
    val choices = remember { mutableStateOf(false) }
    val (item, entry) = card.primary
    // A non-positive duration means unknown length, which gives no progress bar and an empty
    // subtitle. Otherwise progress is position over duration clamped to 0..1; for example,
    // 1,200,000 of 3,000,000 ms gives 0.4.
    val progress = if (entry.durationMs <= 0) {
        null
    } else {
        (entry.positionMs.toFloat() / entry.durationMs.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
    }
    // Remaining minutes, rounded up.
    val minutesLeft = ((entry.durationMs - entry.positionMs).coerceAtLeast(0L) + 59_999L) / 60_000L
    Column {
        // onOpen runs first so the full-list dialog closes before opening; the primary source is
        // opened with play true.
        FeedCard(feed, item, if (progress == null) "" else "剩余 $minutesLeft 分钟", item.server.label, progress = progress) {
            onOpen()
            feed.open(item, true)
        }
        // Alternates offer the same title on other servers; picking one opens that server's item
        // instead of the primary.
        if (card.alternates.isNotEmpty()) {
            Box(contentAlignment = Alignment.TopStart) {
                TextButton({ choices.value = true }) { Text("选择版本") }
                DropdownMenu(choices.value, { choices.value = false }) {
                    card.alternates.forEach { alternate ->
                        DropdownMenuItem(
                            text = {
                                val (sourceItem, _) = alternate
                                Text(sourceItem.server.label)
                            },
                            onClick = {
                                choices.value = false
                                onOpen()
                                val (sourceItem, _) = alternate
                                feed.open(sourceItem, true)
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun MultiEmbyUpdateRow(
    feed: MultiEmbyFeed,
    title: String,
    rows: List<FeedUpdate>,
    play: Boolean,
) {
    // An empty update list renders nothing, not even the title.
    if (rows.isEmpty()) return
    Text(title)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(rows, key = { update -> update.primary.key }) { update ->
            FeedCard(feed, update.primary, "", update.primary.server.label) {
                // play decides whether opening starts playback; the caller passes true for the
                // feed.following row and false for the feed.updates row.
                feed.open(update.primary, play)
            }
        }
    }
}

@Composable
internal fun MultiEmbyFavorites(feed: MultiEmbyFeed) {
    if (feed.favorites.isEmpty()) return
    Text("我的收藏")
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(feed.favorites, key = { favorite -> favorite.key }) { favorite ->
            FeedCard(feed, favorite, "", favorite.server.label) {
                feed.open(favorite, false)
            }
        }
    }
}

@Composable
internal fun FeedCard(
    feed: MultiEmbyFeed,
    item: FeedItem,
    subtitle: String,
    label: String,
    progress: Float? = null,
    open: () -> Unit,
) {
    // An episode without progress is shown through its work; an episode with progress, and any
    // other type, is shown through the item itself.
    HomeWatchCard(
        if (item.item.type.equals("Episode", true) && progress == null) item.work else item.item,
        subtitle,
        progress,
        if (item.server.id == "hdsky-built-in") null else { imageModifier: Modifier ->
            ServerArtwork(
                feed.shelves,
                ExternalMediaRef(item.server, item.work.externalTitle()),
                imageModifier,
                true,
            )
        },
        label,
        open,
    )
}

/**
 * A year of zero or below becomes an empty string rather than a number.
 */
internal fun EmbyMediaItem.externalTitle(): ExternalTitle =
    ExternalTitle(
        id,
        name,
        year.takeIf { value -> value > 0 }?.toString().orEmpty(),
        type,
        overview,
        dateCreated,
    )

@Composable
internal fun MultiEmbySearch(feed: MultiEmbyFeed, dismiss: () -> Unit) {
    // text is the field's live value; submitted is the last query sent, and only a change to it
    // starts searches.
    val text = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf("") }
    // Both maps are recreated when the submitted query changes, so hits and failures from an
    // earlier query are cleared.
    val results = remember(submitted.value) { mutableStateMapOf<String, List<FeedItem>>() }
    val failed = remember(submitted.value) { mutableStateMapOf<String, Boolean>() }
    // Searching starts only after a non-blank submit. Submitting the same text again leaves
    // submitted unchanged and so runs no new search.
    if (submitted.value.isNotBlank()) feed.accounts.forEach { item ->
        key(item.id) {
            // There is one effect per account. Success stores that account's hits, and any
            // exception other than cancellation marks it failed without affecting the other
            // accounts.
            LaunchedEffect(item, submitted.value, feed.shelves.uid) { try { results[item.id] = feed.search(item, submitted.value) } catch (e: CancellationException) { throw e } catch (_: Exception) { failed[item.id] = true } }
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton({ submitted.value = text.value }, enabled = text.value.isNotBlank()) { Text("搜索") } },
        dismissButton = { TextButton(dismiss) { Text("关闭") } },
        title = { Text("跨站搜索") },
        text = {
            Column {
                OutlinedTextField(text.value, { value -> text.value = value }, label = { Text("搜索全部已连接服务器") }, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Results are listed account by account in feed.accounts order. A failed
                    // account shows only its label, and one still searching shows nothing.
                    feed.accounts.forEach { server ->
                        if (failed[server.id] == true) {
                            item { Text(server.label) }
                        }
                        items(results[server.id].orEmpty()) { source ->
                            FeedCard(feed, source, "", server.label) {
                                // The dialog is dismissed before the hit is opened, without
                                // starting playback.
                                dismiss()
                                feed.open(source, false)
                            }
                        }
                    }
                }
            }
        },
    )
}

/** Resume cards, new movies/episodes and the followed series' new episodes of all server feeds. */
private fun resolveMultiEmbyFeeds(serverFeeds: List<ServerFeed>): Triple<List<FeedResumeCard>, List<FeedUpdate>, List<FeedUpdate>> =
    Triple(buildFeedResume(serverFeeds.flatMap { it.resume }), buildFeedUpdates(serverFeeds, false), buildFeedUpdates(serverFeeds, true))
