package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.R
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalMediaRef
import de.brasatra.hdsky.data.external.ExternalPlayback
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.data.external.ExternalTitle
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerFormat
import de.brasatra.hdsky.data.external.ServerTitle
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.frostedGlass
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@Composable
internal fun ExternalMediaPageScreen(
    shelves: ExternalShelves,
    target: ExternalMediaPageTarget,
    viewing: ExternalViewing,
    routes: ExternalRouteStore,
    account: ExternalEmbyAccount?,
    preferences: EmbyPlayerPreferences,
    openRoutes: (ExternalEmbyAccount?) -> Unit,
    close: () -> Unit,
) {
    var current by remember(target) { mutableStateOf(target.item) }
    val listState = rememberLazyListState()
    // A title opened from inside a library goes back to the library first.
    val back: () -> Unit = {
        if (current != null && target.library != null && target.item == null) {
            current = null
        } else {
            close()
        }
    }
    // The system back gesture takes the same path as the on-screen back buttons, so both end in
    // the same place.
    BackHandler(onBack = back)
    HDSkyTheme {
        Surface(Modifier.fillMaxSize(), color = HDSkyBackground) {
            val title = current
            // listState is created above this branch, so leaving a title and returning to the grid
            // keeps the grid's scroll position.
            if (title == null) ExternalLibraryPage(shelves, target, routes, listState, { current = it }, back)
            else ExternalWorkPage(shelves, ExternalMediaRef(target.server, title), viewing, routes, account, preferences, target.autoplay, target.resumeAutoplay, target.format, target.episode, openRoutes, back)
        }
    }
}

/**
 * Shows one library as a paged poster grid with an optional search box, and hands a tapped title
 * to open; it draws nothing when the target has no library.
 */
@Composable
internal fun ExternalLibraryPage(shelves: ExternalShelves, target: ExternalMediaPageTarget, routes: ExternalRouteStore, listState: LazyListState, open: (ExternalTitle) -> Unit, back: () -> Unit) {
    val library = target.library ?: return
    // Reading the revision here recomposes the page whenever the route store changes, and the
    // revision is part of the key that recomputes the active route below.
    val revision = routes.revision.intValue
    val route = remember(revision, target.server) { routes.active(shelves.uid, target.server) }
    val recentlyAdded = library.id == "hdsky.virtual.recently-added"
    var query by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf("") }
    // Keyed on target, route and search, so a new library, route or submitted query starts an
    // empty list from offset 0.
    var titles by remember(target, route, submitted) { mutableStateOf(emptyList<ExternalTitle>()) }
    // A null nextStart means there are no more pages to load; 0 means the first page has not been
    // loaded yet.
    var nextStart by remember(target, route, submitted) { mutableStateOf<Int?>(0) }
    // Bumping this token is the only way to rerun the loader for the same target, route and query,
    // which the load-more and retry button uses.
    var requestToken by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // When target, route or submitted changes, the keyed remembers above have already reset titles
    // to empty and nextStart to 0 during composition, so this run loads from offset 0.
    LaunchedEffect(target, route, requestToken, submitted) {
        // Once the last page has been reached, a further token bump does nothing.
        val start = nextStart ?: return@LaunchedEffect
        loading = true
        error = ""
        try {
            // The recently added shelf is a single page that is not filtered by a library.
            val page = shelves.media.page(shelves.uid, target.server, if (recentlyAdded) null else library.id, start, if (recentlyAdded) 20 else 48, route?.url, submitted)
            // Deduplicating by id keeps the first copy of each title, so pages that overlap add
            // nothing twice: [a, b] plus [b, c] gives [a, b, c].
            titles = (titles + page.titles).distinctBy(ExternalTitle::id)
            // The recently added shelf always stops after one page, whatever next value the server
            // returns.
            nextStart = if (recentlyAdded) null else page.next
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that a superseded load stops instead of being reported
            // as an error.
            throw cancellation
        } catch (exception: Exception) {
            // On failure, titles and nextStart stay unchanged, so the next tap retries the same
            // offset.
            error = externalError(exception)
        }
        loading = false
    }

    val posterWidth = rememberPosterWidth()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Columns are the poster slots that fit, each slot being a poster plus 8dp of spacing,
        // clamped to 2..6; for example, 400dp wide with a 92dp poster gives 400 / 100 = 4.
        val columnCount = (maxWidth / (posterWidth + 8.dp)).toInt().coerceIn(2, 6)
        LazyColumn(
            Modifier.statusBarsPadding().navigationBarsPadding(),
            listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(back) { Text(stringResource(R.string.web_back)) }
                    Text(library.title, Modifier.weight(1f).padding(horizontal = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(stringResource(R.string.external_library_private), color = HDSkyMuted, fontSize = 12.sp)
                }
            }
            if (!recentlyAdded) item {
                OutlinedTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.external_route_search)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submitted = query.trim() }),
                )
            }
            if (error.isNotBlank()) item { Text(error, color = HDSkyDanger, fontSize = 12.sp) }
            // While more pages exist, the button shows a checking label during a load, a retry
            // label when nothing has loaded yet, and a load-more label otherwise.
            if (nextStart != null) {
                item {
                    // Taps during a load are ignored, so one page is never requested twice at
                    // once.
                    FilledTonalButton({ if (!loading) requestToken++ }, Modifier.fillMaxWidth()) {
                        Text(if (loading) stringResource(R.string.external_route_checking) else if (titles.isEmpty()) stringResource(R.string.emby_retry) else stringResource(R.string.external_library_load_more))
                    }
                }
            }
            items(titles.chunked(columnCount)) { rowTitles ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    rowTitles.forEach { item -> Box(Modifier.weight(1f)) { ExternalPoster(shelves, ExternalMediaRef(target.server, item), grid = true) { open(item) } } }
                    // Spacers fill the short last row so its posters keep the same width as those
                    // above: 7 titles in 3 columns leave 1 poster and 2 spacers.
                    val missing = columnCount - rowTitles.size
                    repeat(missing) { Spacer(Modifier.weight(1f)) }
                }
            }
            // The empty notice waits until a load has finished, so it does not flash before the
            // first page arrives.
            if (titles.isEmpty() && !loading) item { Text(stringResource(R.string.external_library_empty), color = HDSkyMuted, fontSize = 12.sp) }
        }
    }
}

/**
 * Loads a title from its own server, looks for the same title on the other accounts, and loads
 * details and seasons for whichever server is selected. It starts playback on that server and
 * swaps in the playback page while something plays.
 */
@Composable
internal fun ExternalWorkPage(
    shelves: ExternalShelves,
    ref: ExternalMediaRef,
    viewing: ExternalViewing,
    routes: ExternalRouteStore,
    account: ExternalEmbyAccount?,
    preferences: EmbyPlayerPreferences,
    autoplay: EmbyMediaItem?,
    resumeAutoplay: Boolean,
    initialFormat: ServerFormat?,
    initialEpisode: EmbyMediaItem?,
    openRoutes: (ExternalEmbyAccount?) -> Unit,
    close: () -> Unit,
) {
    val uid = shelves.uid
    val scope = rememberCoroutineScope()
    val revision = routes.revision.intValue
    // Incrementing generation reruns the loading effects, which is how retry, refresh and the
    // favourite toggles reload the title.
    var generation by remember(ref) { mutableIntStateOf(0) }
    var error by remember(ref) { mutableStateOf<String?>(null) }
    var choices by remember(ref) { mutableStateOf<List<ServerTitle>>(emptyList()) }
    // selected holds a server id and starts on the server the page was opened for.
    var selected by remember(ref) { mutableStateOf(ref.server.id) }
    var detail by remember(ref) { mutableStateOf<ServerTitle?>(null) }
    var seasons by remember(ref) { mutableStateOf<List<EmbySeason>>(emptyList()) }
    var seasonId by remember(ref) { mutableStateOf("") }
    // The preferred format is paired with its server id, so play uses it only when the owner
    // server matches.
    var selectedSource by remember(ref) { mutableStateOf(initialFormat?.let { ref.server.id to it }) }
    // loading starts true so the first frame shows progress rather than an error.
    var loading by remember(ref) { mutableStateOf(true) }
    var playing by remember(ref) { mutableStateOf<ExternalPlayback?>(null) }
    // playbackBasis is the playback that alternative versions on other servers are looked up from.
    var playbackBasis by remember(ref) { mutableStateOf<ExternalPlayback?>(null) }
    var alternatives by remember(ref) { mutableStateOf<List<ExternalPlayback>>(emptyList()) }
    var playbackPending by remember(ref) { mutableStateOf(false) }

    // Loads the title on its own server first, then looks for the same title on the other accounts.
    LaunchedEffect(ref, generation, revision, shelves.state.connectionsVersion, account?.id) {
        try {
            val local = viewing.item(uid, ref)
            // The local result goes first while matches already found on other servers are kept,
            // so their cards stay visible during a reload.
            choices = listOf(local) + choices.filterNot { it.server.id == local.server.id }
            // The passed-in account is searched along with the stored accounts, but the title's
            // own server is never searched against itself.
            val others = (shelves.state.accounts + listOfNotNull(account)).filterNot { it.id == local.server.id }
            val matches = coroutineScope {
                // Each account is searched in parallel, and a failing account becomes null and is
                // dropped, so one bad server does not fail the others.
                others.map { other -> async { runCatching { viewing.match(uid, other, local.item) }.getOrNull() } }.awaitAll()
            }
            choices = listOf(local) + matches.filterNotNull()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            error = externalError(exception)
            // loading is cleared here only on failure; on success the detail effect below takes
            // over loading.
            loading = false
        }
    }

    val choice = choices.firstOrNull { it.server.id == selected }
    LaunchedEffect(choice, generation, revision) {
        if (choice == null) return@LaunchedEffect
        // The current season's number is read before seasons is cleared, so switching servers can
        // land on the same season number; otherwise the initial episode's season is used.
        val index = seasons.firstOrNull { it.id == seasonId }?.indexNumber ?: initialEpisode?.parentIndexNumber
        loading = true
        seasons = emptyList()
        error = null
        try {
            detail = viewing.item(uid, ExternalMediaRef(choice.server, ref.title.copy(id = choice.item.id)))
            // The season list is fetched from the fresh detail when it loaded, falling back to the
            // match result.
            val list = viewing.seasons(uid, detail ?: choice)
            seasons = list
            // The season keeps its id, then its season number, then falls back to the first
            // season, or to an empty id when the title has no seasons.
            seasonId = list.firstOrNull { it.id == seasonId || it.indexNumber == index }?.id ?: list.firstOrNull()?.id ?: ""
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            error = externalError(exception)
        }
        loading = false
    }

    LaunchedEffect(playbackBasis, choices) {
        val basis = playbackBasis ?: return@LaunchedEffect
        val item = basis.owner.item
        val versions = coroutineScope {
            // Every other server's copy is asked for a playback of the same item; entries that
            // come back null are dropped below.
            choices.filterNot { it.server.id == basis.owner.server.id }.map { other -> async { externalPlayback(item, other, viewing, uid) } }.awaitAll()
        }
        // If playback changed while the lookups ran, the stale results are discarded instead of
        // overwriting the newer list.
        if (playbackBasis == basis) alternatives = listOf(basis) + versions.filterNotNull()
    }

    // Keyed on ref, so autoplay fires at most once per opened title.
    var autoStarted by remember(ref) { mutableStateOf(false) }

    // Starts playback of an item on the selected server. It silently does nothing until details
    // for that server have loaded.
    fun play(item: EmbyMediaItem, resume: Boolean = true) {
        val owner = detail?.takeIf { it.server.id == selected } ?: return
        playbackPending = true
        scope.launch {
            try {
                // The chosen format id is passed only when the user picked it on this same server;
                // otherwise null is sent.
                val playback = viewing.playback(uid, owner.copy(item = item), resume, selectedSource?.takeIf { it.first == owner.server.id }?.second?.id)
                // Alternatives shrink to this playback alone until the effect above adds versions
                // from other servers.
                alternatives = listOf(playback)
                playing = playback
                playbackBasis = playback
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                // A fixed message replaces the exception text here, unlike the other failures,
                // which go through externalError.
                error = "播放资源暂不可用"
            }
            playbackPending = false
        }
    }

    LaunchedEffect(detail, loading, autoplay) {
        // Autoplay waits until details are loaded and no load is running, so play finds an owner
        // on the selected server.
        if (!autoStarted && autoplay != null && detail != null && !loading) {
            autoStarted = true
            play(autoplay, resumeAutoplay)
        }
    }
    // While something plays, the playback page replaces the details view, and it receives seasons
    // only when it plays from the selected server.
    playing?.let { current ->
        ExternalPlaybackPage(current, alternatives, preferences, if (current.owner.server.id == selected) seasons else emptyList(), viewing, { playing = it }, { playing = null; playbackBasis = null }, { play(it) })
        return
    }

    val currentSeasons = seasons.takeIf { detail?.server?.id == selected }
    val selectedSeason = currentSeasons?.firstOrNull { it.id == seasonId }
    val episodes = selectedSeason?.episodes.orEmpty()
    // The episode matching the initial episode's season and number is preferred for the version
    // cards, otherwise the first episode of the selected season.
    val sourceEpisode = episodes.firstOrNull { initialEpisode != null && it.parentIndexNumber == initialEpisode.parentIndexNumber && it.indexNumber == initialEpisode.indexNumber } ?: episodes.firstOrNull()
    // Details are shown only for the selected server; until they load, the bare match result
    // stands in.
    val title = detail?.takeIf { it.server.id == selected } ?: choice
    Box(Modifier.fillMaxSize()) {
        if (title == null) {
            Column(Modifier.statusBarsPadding().padding(16.dp)) {
                TextButton(close) { Text(stringResource(R.string.web_back)) }
                // Retry clears the error and bumps generation, which reruns both loading effects.
                if (loading) CircularProgressIndicator() else TextButton({ error = null; loading = true; generation++ }) { Text((error ?: "服务器暂不可用") + " · 重试") }
            }
        } else {
            // Busy state covers both the detail load and a pending playback request, so the screen
            // shows progress during either.
            EmbyDetailsScreen(
                EmbyUiState(detailItem = title.item, detailSeasons = seasons, selectedSeasonId = seasonId, detailLoading = loading || playbackPending, error = error),
                { if (!playbackPending) play(it) },
                {
                    scope.launch {
                        try {
                            // Marks the title with true through the personal call, then bumps
                            // generation so the title reloads.
                            viewing.personal(uid, title, true)
                            generation++
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (exception: Exception) {
                            error = externalError(exception)
                        }
                    }
                },
                {
                    scope.launch {
                        try {
                            // Calls personal with false, then bumps generation so the title
                            // reloads.
                            viewing.personal(uid, title, false)
                            generation++
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (exception: Exception) {
                            error = externalError(exception)
                        }
                    }
                },
                close,
                { generation++ },
                { seasonId = it },
                onOpenRoutes = { openRoutes(title.server) },
                onRestartItem = { if (!playbackPending) play(it, false) },
                serverSources = {
                    ServerVersionCards(choices, selected, selectedSource?.second, sourceEpisode, shelves.uid, viewing, revision) { server, format ->
                        if (!playbackPending) {
                            // Server and format changes are ignored while a playback request is
                            // pending, so play keeps one owner.
                            selected = server.server.id
                            selectedSource = format?.let { server.server.id to it }
                        }
                    }
                },
            )
            // This back button sits over the details screen at the top start corner.
            TextButton(close, Modifier.align(Alignment.TopStart).statusBarsPadding().padding(horizontal = 10.dp).frostedGlass()) { Text(stringResource(R.string.web_back)) }
        }
    }
}

/**
 * Shows a horizontal strip of version cards, one per format found on each server, and reports a
 * tapped server and format to onSelect.
 */
@Composable
internal fun ServerVersionCards(
    choices: List<ServerTitle>,
    selected: String,
    selectedFormat: ServerFormat?,
    episode: EmbyMediaItem?,
    uid: Long,
    viewing: ExternalViewing,
    routeRevision: Int = 0,
    onSelect: (ServerTitle, ServerFormat?) -> Unit,
) {
    // A new map is created whenever any key changes, and because the effect below is keyed on the
    // map, the labels are then fetched again.
    val formats = remember(uid, choices, selected, episode?.id, routeRevision) { mutableStateMapOf<String, List<ServerFormat>>() }
    LaunchedEffect(formats) {
        // Each server loads on its own coroutine; a failure stores an empty list, which shows that
        // server's placeholder card. The last argument is true only for the selected server.
        choices.forEach { server -> launch { formats[server.server.id] = runCatching { viewing.versionLabels(uid, server, episode, server.server.id == selected) }.getOrDefault(emptyList()) } }
    }
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        choices.forEach { server ->
            val list = formats[server.server.id].orEmpty()
            // An empty list, whether still loading or failed, shows one placeholder card: the
            // selected server is labelled active and every other server unavailable.
            if (list.isEmpty()) item(server.server.id) {
                Column(Modifier.width(236.dp).frostedGlass().padding(12.dp), Arrangement.spacedBy(5.dp)) {
                    Text(server.server.label, fontWeight = FontWeight.Bold)
                    Text(if (server.server.id == selected) stringResource(R.string.external_route_active) else stringResource(R.string.external_server_unavailable), color = if (server.server.id == selected) HDSkyMint else HDSkyDanger, fontSize = 12.sp)
                }
            }
            else items(list, key = { server.server.id to it.id }) { format ->
                val active = server.server.id == selected && selectedFormat?.id == format.id
                // Inactive cards get a zero-width border in the panel colour, so only the selected
                // format on the selected server stands out.
                Surface(Modifier.width(220.dp).clickable { onSelect(server, format) }, shape = RoundedCornerShape(12.dp), color = HDSkyPanel, border = BorderStroke(if (active) 1.5.dp else 0.dp, if (active) HDSkyCyan else HDSkyPanel)) {
                    Column(Modifier.frostedGlass().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(server.server.label, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(format.publicLabel(), color = HDSkyMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Formats without a measured speed are shown in the muted colour.
                        Text(throughputText(format.bytesPerSecond, 4), color = if (format.bytesPerSecond == null) HDSkyMuted else HDSkyMint, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * Searches the stored accounts for the given item, tells onResult whether any account had it, and
 * opens a tapped version as an external title page.
 */
@Composable
internal fun ExternalMatches(shelves: ExternalShelves, viewing: ExternalViewing, item: EmbyMediaItem, episode: EmbyMediaItem?, onResult: (EmbyMediaItem, Boolean) -> Unit) {
    // The search restarts when the user, connections, item id or provider ids change, and the list
    // stays empty until every account has answered.
    val matches by produceState(emptyList<ServerTitle>(), shelves.uid, shelves.state.connectionsVersion, item.id, item.providerIds) {
        value = coroutineScope {
            shelves.state.accounts.map { other -> async { runCatching { viewing.match(shelves.uid, other, item) }.getOrNull() } }.awaitAll().filterNotNull()
        }
    }
    // onResult runs after every composition, so the caller hears both the initial empty result and
    // the later matches.
    SideEffect { onResult(item, matches.isNotEmpty()) }
    // The fixed selected id here is passed where a server id is expected, so a card is marked
    // active and labels are fetched as selected only if some account has that id.
    if (matches.isNotEmpty()) ServerVersionCards(matches, "hdsky-built-in", null, episode, shelves.uid, viewing, shelves.routes.revision.intValue) { server, format ->
        val match = server.item
        // A year of zero or less becomes an empty string.
        val imported = ExternalTitle(match.id, match.name, match.year.takeIf { it > 0 }?.toString().orEmpty(), match.type, match.overview, match.dateCreated)
        // The episode and chosen format are carried into the new page, where they preselect that
        // format and that episode's season.
        shelves.onOpen(ExternalMediaPageTarget(server.server, item = imported, format = format, episode = episode))
    }
}

/** Measured speed of a format in MB/s to [digits] significant digits, e.g. 5,242,880 B/s and 4 give "5 MB/s". */
internal fun throughputText(bytesPerSecond: Long?, digits: Int): String =
    bytesPerSecond?.let { java.math.BigDecimal(it / 1_048_576.0).round(java.math.MathContext(digits)).stripTrailingZeros().toPlainString() + " MB/s" } ?: "未测速"
