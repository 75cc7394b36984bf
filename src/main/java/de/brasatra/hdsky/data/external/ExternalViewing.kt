/*
 * Looks up titles, seasons, episodes, version labels and direct-play sources on external Emby
 * servers for a user, and queues playback events for reporting. Each server call goes through
 * read, which uses the built-in session for the "hdsky-built-in" server and otherwise takes a
 * session from ExternalEmbyMedia with the user's active route swapped in. Events enter a bounded
 * channel through report and are sent only while reportPlaybackEvents is running in some
 * coroutine. Cross-server matching compares imdb, tmdb and tvdb ids first, then falls back to a
 * unique match on normalized title and year.
 */
package de.brasatra.hdsky.data.external

import android.os.SystemClock
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyPlaybackApi
import de.brasatra.hdsky.data.EmbyRouteTestResult
import de.brasatra.hdsky.data.mediaVersionLabel
import de.brasatra.hdsky.data.parseEmbyMediaItem
import de.brasatra.hdsky.data.parseEmbyStreams
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * One instance owns the event channel, so report and reportPlaybackEvents must be called on the
 * same object for queued events to be sent.
 */
internal class ExternalViewing(
    private val media: ExternalEmbyMedia,
    internal val routes: ExternalRouteStore,
    private val builtInSession: () -> EmbySession?
) {
    internal val client = ExternalEmbyClient()
    /**
     * Redirects are not followed, so a 3xx reply reaches the caller as is instead of leading to
     * another host; this client is shared by api and reporting.
     */
    private val secureHttp = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    internal val api = EmbyApi(secureHttp)
    private val reporting = EmbyPlaybackApi().also { it.client = secureHttp }
    /**
     * Holds at most 64 pending events; the session travels with each event so reporting does not
     * need to look it up again.
     */
    private val events = Channel<Pair<EmbySession, EmbyPlaybackEvent>>(64)

    /**
     * The channel is never closed in this class, so the loop ends only when the calling coroutine
     * is cancelled.
     */
    suspend fun reportPlaybackEvents() {
        for ((session, event) in events) {
            try {
                reporting.report(session, event)
            } catch (e: CancellationException) {
                // Without this rethrow the Exception clause below would swallow cancellation and
                // keep the loop alive.
                throw e
            } catch (e: Exception) {
                // A failed report is dropped; the next event is still sent.
            }
        }
    }

    fun report(playback: ExternalPlayback, event: EmbyPlaybackEvent) {
        // An event from another play session, such as one left over from an earlier source, does
        // not match and is ignored.
        if (event.source.playSessionId != playback.source.playSessionId) return
        // trySend never suspends; with 64 events already queued it fails and the event is lost.
        events.trySend(playback.session to event)
    }

    suspend fun <T> read(uid: Long, server: ExternalEmbyAccount, action: suspend (EmbySession) -> T): T {
        // The built-in server skips routes and ExternalEmbyMedia entirely; if it has no session,
        // the call fails with ExternalEmbyError(401).
        if (server.id == "hdsky-built-in") return action(builtInSession() ?: throw ExternalEmbyError(401))
        // The user's active route for this server replaces the session's own address.
        return media.withSession(uid, server) { session ->
            action(session.copy(routes.active(uid, server)?.url ?: session.serverUrl))
        }
    }

    /**
     * Only the first 50 search results are kept.
     */
    suspend fun searchFeed(uid: Long, server: ExternalEmbyAccount, query: String) = read(uid, server) { session ->
        api.search(session, query).take(50).map { FeedItem(server, it) }
    }

    /**
     * The last argument is false only for the built-in server.
     */
    suspend fun feed(uid: Long, server: ExternalEmbyAccount) = read(uid, server) { session ->
        readServerFeed(api, session, server, server.id != "hdsky-built-in")
    }

    /**
     * The address is accepted only if its public id equals the stored serverId and the user's
     * session can list views there; otherwise the call throws.
     */
    suspend fun validateRoute(uid: Long, server: ExternalEmbyAccount, address: String) {
        val route = normalizeExternalEmbyAddress(address)
        val result = client.publicId(route)
        require(result == server.serverId) { "该地址不属于此 Emby 服务器" }
        media.withSession(uid, server) { session -> client.views(session.copy(route)) }
    }

    /**
     * Only the views call is timed, and the result is at least 1 ms, so a very fast reply never
     * reports 0.
     */
    suspend fun testRoute(uid: Long, server: ExternalEmbyAccount, route: EmbyRoute): EmbyRouteTestResult {
        val url = normalizeExternalEmbyAddress(route.url)
        val result = client.publicId(url)
        require(result == server.serverId) { "服务器身份不匹配" }
        return media.withSession(uid, server) { session ->
            val started = SystemClock.elapsedRealtime()
            client.views(session.copy(url))
            EmbyRouteTestResult((SystemClock.elapsedRealtime() - started).coerceAtLeast(1L))
        }
    }

    suspend fun item(uid: Long, ref: ExternalMediaRef) = read(uid, ref.server) { session ->
        ServerTitle(ref.server, api.itemDetails(session, ref.title.id))
    }

    /**
     * Titles that are not series return an empty list without contacting the server.
     */
    suspend fun seasons(uid: Long, title: ServerTitle): List<EmbySeason> =
        if (!title.item.type.equals("Series", true)) emptyList() else read(uid, title.server) { session ->
            api.seriesDetails(session, title.item.id)
        }

    suspend fun match(uid: Long, server: ExternalEmbyAccount, item: EmbyMediaItem): ServerTitle? = read(uid, server) { session ->
        val query = linkedMapOf("Recursive" to "true", "IncludeItemTypes" to item.type, "Fields" to "ProviderIds,OriginalTitle", "Limit" to "60")
        // Only imdb, tmdb or tvdb ids made of ASCII letters and digits are sent, e.g. {imdb=tt42,
        // tmdb=7} becomes "imdb.tt42,tmdb.7" in the filter below.
        val ids = item.providerIds.filterKeys(providers::contains).filterValues { it.matches(Regex("[A-Za-z0-9]+")) }
        suspend fun lookup(filter: Map<String, String>): List<EmbyMediaItem> {
            val array = client.read(session, listOf("Users", session.userId, "Items"), query + filter)
                .optJSONArray("Items") ?: return emptyList()
            // Rows are parsed on the default dispatcher.
            return withContext(Dispatchers.Default) {
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { row -> api.parseEmbyMediaItem(row, session) } }
            }
        }
        // An ExternalEmbyError from the id lookup only skips it; without ids, or without a
        // candidate that passes sameExternalWork, the name search below decides.
        val found = if (ids.isNotEmpty()) try {
            lookup(mapOf("AnyProviderIdEquals" to ids.entries.joinToString(",") { "${it.key}.${it.value}" })).firstOrNull { sameExternalWork(item, it) }
        } catch (e: ExternalEmbyError) {
            null
        } else null
        (found ?: selectServerMatch(item, lookup(mapOf("SearchTerm" to item.name))))?.let { ServerTitle(server, it) }
    }

    suspend fun matchingEpisode(uid: Long, title: ServerTitle, episode: EmbyMediaItem): EmbyMediaItem? = read(uid, title.server) { session ->
        if (episode.indexNumber <= 0) return@read null
        // Reads up to 100 episodes of the same season; a row matches only when both IndexNumber
        // and ParentIndexNumber agree, and optInt reads a missing number as 0.
        client.read(session, listOf("Shows", title.item.id, "Episodes"), mapOf(
            "UserId" to session.userId,
            "Season" to episode.parentIndexNumber.toString(),
            "Fields" to "MediaSources,MediaStreams",
            "Limit" to "100"
        )).optJSONArray("Items")?.let { array ->
            (0 until array.length())
                .mapNotNull { array.optJSONObject(it) }
                .firstOrNull { it.optInt("IndexNumber") == episode.indexNumber && it.optInt("ParentIndexNumber") == episode.parentIndexNumber }
                ?.let { api.parseEmbyMediaItem(it, session) }
        }
    }

    /**
     * Returns one label per media source, deduplicated by id or, when the id is blank, by label.
     */
    suspend fun versionLabels(uid: Long, title: ServerTitle, episode: EmbyMediaItem?, episodeIsLocal: Boolean): List<ServerFormat> {
        // A series needs an episode: a local one is used as is, otherwise its match on this
        // server, and no match gives an empty list.
        val item = when {
            !title.item.type.equals("Series", true) -> title.item
            episode == null -> return emptyList()
            episodeIsLocal -> episode
            else -> matchingEpisode(uid, title, episode) ?: return emptyList()
        }
        return read(uid, title.server) { session ->
            val sources = client.read(
                session,
                listOf("Items", item.id, "PlaybackInfo"),
                mapOf("UserId" to session.userId, "IsPlayback" to "false", "AutoOpenLiveStream" to "false")
            ).optJSONArray("MediaSources")
            // With no sources, a single format is built from the item details with an empty id.
            if (sources == null || sources.length() == 0) {
                val details = api.itemDetails(session, item.id)
                listOf(ServerFormat(id = "", label = serverFormatLabel(details, "", details.mediaStreams, details.container)))
            } else {
                (0 until sources.length()).mapNotNull { sources.optJSONObject(it) }.map { source ->
                    val container = source.optString("Container", item.container)
                    // forSource clears the item's streams so the label is built from this source's
                    // streams alone.
                    val playableItem = item.forSource(source.optString("Path"), container)
                    ServerFormat(
                        id = source.optString("Id"),
                        label = serverFormatLabel(
                            playableItem,
                            source.optString("Name"),
                            parseEmbyStreams(source.optJSONArray("MediaStreams")),
                            container
                        )
                    )
                }.distinctBy { it.id.ifBlank { it.label } }
            }
        }
    }

    /**
     * Toggles the flag held in title.item, so a stale item sends the opposite of what the server
     * currently has.
     */
    suspend fun personal(uid: Long, title: ServerTitle, favorite: Boolean): JSONObject =
        read(uid, title.server) { session ->
            if (favorite) api.setFavorite(session, title.item.id, !title.item.isFavorite)
            else api.setPlayed(session, title.item.id, !title.item.isPlayed)
        }

    /**
     * Only direct play is offered: transcoding is disabled and each usable source becomes one
     * variant.
     */
    suspend fun playback(uid: Long, title: ServerTitle, resume: Boolean = true, preferredSource: String? = null) = read(uid, title.server) { session ->
        val playbackInfo = client.read(session, listOf("Items", title.item.id, "PlaybackInfo"), mapOf("UserId" to session.userId, "IsPlayback" to "true", "EnableTranscoding" to "false"))
        val playSessionId = playbackInfo.optString("PlaySessionId")
        // A reply without MediaSources is treated as unplayable (422).
        val sources = playbackInfo.optJSONArray("MediaSources") ?: throw ExternalEmbyError(422)
        val variants = (0 until sources.length()).mapNotNull { index ->
            val source = sources.optJSONObject(index) ?: return@mapNotNull null
            // A source that does not state SupportsDirectPlay is assumed to support it.
            if (!source.optBoolean("SupportsDirectPlay", true)) return@mapNotNull null
            val sourceId = source.optString("Id").takeIf(String::isNotBlank) ?: return@mapNotNull null
            // The extension is used only when the container is alphanumeric, e.g. "mkv" gives
            // "stream.mkv", while a blank container gives "stream".
            val ext = source.optString("Container", title.item.container).takeIf { it.matches(Regex("[A-Za-z0-9]+")) }?.let { ".$it" } ?: ""
            // The access token is placed in the URL as api_key, so the URL alone can authorize the
            // stream.
            val url = endpoint(session.serverUrl, "Videos", title.item.id, "stream$ext").newBuilder()
                .addQueryParameter("Static", "true").addQueryParameter("MediaSourceId", sourceId)
                .addQueryParameter("PlaySessionId", playSessionId).addQueryParameter("api_key", session.accessToken).build()
            val streams = parseEmbyStreams(source.optJSONArray("MediaStreams"))
            val container = source.optString("Container", title.item.container)
            EmbyPlaybackVariant(
                url.toString(), sourceId, method = EmbyPlayMethod.DIRECT_PLAY, name = "${title.server.label} · ${
                    serverFormatLabel(title.item.forSource(source.optString("Path"), container), source.optString("Name"), streams, container)
                }", container = container, sourceBitrate = source.optInt("Bitrate"), streams = streams, item = title.item, playSessionId = playSessionId
            )
        }
        // Failing to read user data is not fatal; playback then starts from 0.
        val userData = if (resume) try {
            client.read(session, listOf("Users", session.userId, "Items", title.item.id))
                .optJSONObject("UserData")
        } catch (e: ExternalEmbyError) {
            null
        } else null
        // Ticks are 100 ns units, so 36_000_000_000 ticks become 3_600_000 ms; negative positions
        // are clamped to 0.
        val resumeMs = (userData?.optLong("PlaybackPositionTicks") ?: 0L).coerceAtLeast(0L) / 10_000L
        // The preferred source wins if present, else the first variant; an empty list means no
        // direct-play source and fails with 422.
        val selected = variants.firstOrNull { it.mediaSourceId == preferredSource }
            ?: variants.firstOrNull()
            ?: throw ExternalEmbyError(422)
        ExternalPlayback(
            title,
            session,
            EmbyPlaybackSource(
                url = selected.url,
                playSessionId = playSessionId,
                mediaSourceId = selected.mediaSourceId,
                method = selected.method,
                container = selected.container,
                sourceBitrate = selected.sourceBitrate,
                streams = selected.streams,
                variants = variants,
                selectedVariantName = selected.name,
                originUrl = session.serverUrl,
            ),
            resumeMs
        )
    }
}

/**
 * Same literal that read and feed compare against.
 */
const val BUILT_IN_SERVER = "hdsky-built-in"

/**
 * The only provider keys compared or sent when matching across servers.
 */
internal val providers = setOf("imdb", "tmdb", "tvdb")

// Two items are the same work only if at least one provider id is present on both and all shared ids agree.
fun sameExternalWork(a: EmbyMediaItem, b: EmbyMediaItem): Boolean {
    // A year of 0 or less counts as unknown, so it only blocks a match when both years are known
    // and differ.
    if (!a.type.equals(b.type, true) || a.year > 0 && b.year > 0 && a.year != b.year) return false
    val checks = providers.mapNotNull { key ->
        val left = a.providerIds[key]?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        val right = b.providerIds[key]?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        left.equals(right, ignoreCase = true)
    }
    // E.g. equal imdb ids but different tmdb ids give [true, false], so the items are not the same
    // work.
    if (checks.isNotEmpty()) return checks.all { it }
    return false
}

/**
 * When mediaVersionLabel gives its placeholder, the container in upper case is used, then the
 * source name, then a fixed text; "mkv" becomes "MKV".
 */
internal fun serverFormatLabel(
    item: EmbyMediaItem,
    name: String,
    streams: List<EmbyMediaStreamInfo>,
    container: String,
): String = mediaVersionLabel(item, name, streams)
    .takeUnless { it == "版本信息待获取" }
    ?: container.uppercase().ifBlank { name.ifBlank { "格式未提供" } }

/**
 * An id-confirmed candidate is always preferred over the title fallback.
 */
fun selectServerMatch(item: EmbyMediaItem, candidates: List<EmbyMediaItem>): EmbyMediaItem? {
    candidates.firstOrNull { sameExternalWork(item, it) }?.let { return it }
    // Without a known year the title fallback is too loose, so no match is returned.
    if (item.year <= 0) return null
    // Fallback: a unique candidate with the same type, year and normalized title and no conflicting provider id.
    val title = item.name.normalizedServerTitle()
    return candidates
        .filter { candidate ->
            candidate.type.equals(item.type, true) &&
                candidate.year == item.year &&
                candidate.name.normalizedServerTitle() == title &&
                title.isNotBlank() &&
                providers.all { key ->
                    val left = item.providerIds[key].orEmpty()
                    val right = candidate.providerIds[key].orEmpty()
                    // A missing id on either side is not a conflict; only two different non-blank
                    // ids exclude a candidate.
                    left.isBlank() || right.isBlank() || left.equals(right, true)
                }
        }
        .distinctBy { it.id }
        .singleOrNull()
}

/**
 * Keeps only lower-case letters and digits after NFKC, so "Up! (Part 2)" becomes "uppart2"; a
 * title with no letters or digits is blank and never matches.
 */
private fun String.normalizedServerTitle(): String =
    Normalizer.normalize(this, Normalizer.Form.NFKC).lowercase()
        .filter(Char::isLetterOrDigit)

/**
 * Gives a copy tied to one media source, with user flags and streams reset so nothing from the
 * parent item leaks into the source's label.
 */
internal fun EmbyMediaItem.forSource(path: String, container: String): EmbyMediaItem =
    copy(
        container = container,
        path = path,
        isFavorite = false,
        isPlayed = false,
        mediaStreams = emptyList(),
    )
