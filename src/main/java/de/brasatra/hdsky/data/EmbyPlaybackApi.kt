/*
 * Turns an Emby item into a playable source and reports playback progress back to the server.
 * `prepare` fetches PlaybackInfo and turns each media source into a variant with a URL and play
 * method. It ranks and filters the variants, picks the first one (or a synthetic fallback), and
 * adds chapter markers and version labels. `report` posts playback events and marks an item played
 * once a stop lands near its end. Every HTTP call is a blocking OkHttp call that goes through
 * `requestBuilder`'s auth headers, and the public suspend functions move that work onto
 * `Dispatchers.IO`.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.isEmbyIsoResource
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * `labelCache` is optional; without it, variants keep their parsed names. `policy` is called once
 * per `prepare` call, with that call's session.
 */
class EmbyPlaybackApi(
    private val labelCache: EmbyVersionLabelCache? = null,
    private val policy: (EmbySession) -> PlaybackSelectionPolicy = { PlaybackSelectionPolicy() }
) {
    // Every request reads this field at call time, so replacing it affects all later calls from
    // this instance.
    internal var client: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .build()

    // With `recoveryStep` below `DIRECT_STREAM_RECOVERY_STEP`, direct play is requested; steps 0
    // and 1 send true, and step 2 or higher sends false. The step is also passed into URL
    // selection and copied onto the result.
    suspend fun prepare(
        session: EmbySession,
        item: EmbyMediaItem,
        recoveryStep: Int = 0,
        capabilities: EmbyDevicePlaybackCapabilities = EmbyDevicePlaybackCapabilities(),
        routeLatencyMs: Long = 0L,
        loadMarkers: Boolean = true
    ): EmbyPlaybackSource = withContext(Dispatchers.IO) {
        // `addQuery` drops blank values, so a blank `userId` leaves `UserId` out of the request
        // entirely.
        val query = mutableMapOf(
            "UserId" to session.userId,
            "StartTimeTicks" to "0",
            "IsPlayback" to "true",
            "AutoOpenLiveStream" to "true",
            "EnableDirectPlay" to (recoveryStep < DIRECT_STREAM_RECOVERY_STEP).toString(),
            "EnableDirectStream" to "true",
            // 服务端转码始终关闭。
            "EnableTranscoding" to "false"
        )
        val info = requestObject(
            addQuery(endpoint(session, "Items/${item.id}/PlaybackInfo"), query),
            session
        )
        val sources = info.optJSONArray("MediaSources") ?: JSONArray()
        // When the response has no `PlaySessionId` key, a random UUID is used. The same id is then
        // shared by every variant, stream URL and later report.
        val playSessionId = info.optString("PlaySessionId", UUID.randomUUID().toString())
        // Variants are first ordered by device capabilities, then re-ranked by the format probe.
        // `policyVariants` receives that order, and `selected` is the first survivor.
        val ranked = PlaybackFormatProbe.rank(
            parseVariants(session, item, sources, playSessionId, recoveryStep)
                .let { rankPlaybackVariants(it, capabilities) }
        )
        val selectionPolicy = policy(session)
        val variants = policyVariants(ranked, selectionPolicy, item.explicitVersionSelection)
        // If the policy leaves no variants, a direct-play stream URL built from the item itself is
        // used instead.
        val selected = variants.firstOrNull() ?: fallbackVariant(session, item, playSessionId)
        val markers = if (loadMarkers) {
            // Any failure while loading chapters yields no markers rather than failing the whole
            // prepare.
            runCatching { requestMarkers(session, item.id) }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // Each variant gets the shared session id and markers, plus a label from the cache when
        // one is available.
        val enrichedVariants = variants.map { variant ->
            val label = labelCache?.label(
                session = session,
                item = item,
                mediaSourceId = variant.mediaSourceId,
                mediaSourceName = variant.name,
                streams = variant.streams
            ) ?: variant.name
            variant.copy(
                name = label,
                item = item,
                playSessionId = playSessionId,
                markers = markers
            )
        }
        // Transcoding reasons come only from the first media source or the response root, even
        // when another variant was selected. `selectedVariantName` matches the selection by
        // `mediaSourceId` among the enriched variants.
        EmbyPlaybackSource(
            url = selected.url,
            playSessionId = playSessionId,
            mediaSourceId = selected.mediaSourceId,
            liveStreamId = selected.liveStreamId,
            method = selected.method,
            container = selected.container,
            sourceBitrate = selected.sourceBitrate,
            transcodingReasons = parseReasons(sources.optJSONObject(0) ?: JSONObject(), info),
            streams = selected.streams,
            markers = markers,
            variants = enrichedVariants,
            selectedVariantName = enrichedVariants
                .firstOrNull { it.mediaSourceId == selected.mediaSourceId }
                ?.name
                ?: mediaVersionLabel(item, selected.name, selected.streams),
            routeLatencyMs = routeLatencyMs,
            routeOrigin = session.serverUrl,
            originUrl = selected.url,
            recoveryStep = recoveryStep
        )
    }

    // Errors, including HTTP and parse failures, come back as an empty list.
    suspend fun loadPlaybackMarkers(
        session: EmbySession,
        itemId: String
    ): List<EmbyPlaybackMarker> = withContext(Dispatchers.IO) {
        runCatching { requestMarkers(session, itemId) }.getOrDefault(emptyList())
    }

    // START posts to Sessions/Playing, STOP and CLOSE to Sessions/Playing/Stopped, and every other
    // event to the progress endpoint. A failed main post throws `EmbyApiException` to the caller.
    suspend fun report(session: EmbySession, event: EmbyPlaybackEvent) = withContext(Dispatchers.IO) {
        val path = when (event.name) {
            EmbyPlaybackEventName.START -> "Sessions/Playing"
            EmbyPlaybackEventName.STOP, EmbyPlaybackEventName.CLOSE -> "Sessions/Playing/Stopped"
            else -> "Sessions/Playing/Progress"
        }
        post(endpoint(session, path), session, playbackBody(event))
        // Only a finished stop or close marks the item played, and a failure of that second post
        // is ignored.
        if ((event.name == EmbyPlaybackEventName.STOP || event.name == EmbyPlaybackEventName.CLOSE) && event.isFinished()) {
            runCatching {
                post(
                    endpoint(session, "Users/${session.userId}/PlayedItems/${event.item.id}"),
                    session,
                    JSONObject()
                )
            }
        }
    }

    private fun playbackBody(event: EmbyPlaybackEvent): JSONObject {
        val payload = JSONObject()
        payload.put("QueueableMediaTypes", JSONArray().put("Video"))
        payload.put("CanSeek", true)
        payload.put("ItemId", event.item.id)
        payload.put("MediaSourceId", event.source.mediaSourceId)
        payload.put("PlaySessionId", event.source.playSessionId)
        // Positions go out in 100-nanosecond ticks: 1,500 ms becomes 15,000,000 ticks. A negative
        // position is clamped to 0 first.
        payload.put("PositionTicks", event.positionMs.coerceAtLeast(0L) * 10_000L)
        payload.put("IsPaused", event.isPaused)
        payload.put("IsMuted", false)
        payload.put("PlayMethod", event.source.method.wireName)
        payload.put("PlaybackRate", event.playbackRate)
        if (event.source.liveStreamId.isNotBlank()) {
            payload.put("LiveStreamId", event.source.liveStreamId)
        }
        // A negative audio index means none is known, so the field is left out.
        if (event.audioStreamIndex >= 0) {
            payload.put("AudioStreamIndex", event.audioStreamIndex)
        }
        // For a subtitle track change, the index is sent even when it is negative.
        if (event.subtitleStreamIndex >= 0 ||
            event.name == EmbyPlaybackEventName.SUBTITLE_TRACK_CHANGE
        ) {
            payload.put("SubtitleStreamIndex", event.subtitleStreamIndex)
        }
        // Start, stop and close are identified by their endpoint, so only progress-type posts
        // carry an `EventName`.
        if (event.name !in setOf(EmbyPlaybackEventName.START, EmbyPlaybackEventName.STOP, EmbyPlaybackEventName.CLOSE)) {
            payload.put("EventName", event.name.wireName)
        }
        return payload
    }

    // An item counts as finished at 90% or with 45 s or less remaining, whichever comes first. For
    // a 60,000 ms item, that is already at 15,000 ms (45 s left); for a 6,000,000 ms item, it is
    // at 5,400,000 ms (90%). A duration of zero or less never counts as finished.
    private fun EmbyPlaybackEvent.isFinished(): Boolean {
        if (durationMs <= 0) return false
        return positionMs >= durationMs * 0.9 || durationMs - positionMs <= 45_000L
    }

    private fun parseVariants(
        session: EmbySession,
        item: EmbyMediaItem,
        sources: JSONArray,
        playSessionId: String,
        recoveryStep: Int
    ): List<EmbyPlaybackVariant> = buildList {
        for (index in 0 until sources.length()) {
            // Non-object entries in `MediaSources` are skipped, so the variant count can be
            // smaller than the array length.
            val source = sources.optJSONObject(index) ?: continue
            val sourceStreams = parseEmbyStreams(source.optJSONArray("MediaStreams"))
            // Per-source video type, container and path override the item's values, so the ISO
            // check and the label reflect this particular source.
            val sourceItem = item.copy(
                videoType = source.nullableString("VideoType") ?: item.videoType,
                container = source.optString("Container", item.container),
                path = source.nullableString("Path") ?: item.path
            )
            // A relative `DirectStreamUrl` is resolved against the server, and `api_key` is added
            // when it is absent.
            val directUrl = source.optString("DirectStreamUrl")
                .takeIf(String::isNotBlank)
                ?.let { authenticatedUrl(session, it) }
            val staticUrl = staticStreamUrl(session, item, source, playSessionId)
            // ISO sources always use the static stream URL as direct play, bypassing
            // `selectPlaybackUrl`.
            val (url, method) = if (isEmbyIsoResource(sourceItem)) {
                staticUrl to EmbyPlayMethod.DIRECT_PLAY
            } else {
                selectPlaybackUrl(
                    recoveryStep = recoveryStep,
                    supportsDirectPlay = source.optBoolean(
                        "SupportsDirectPlay",
                        directUrl == null
                    ),
                    directPlayUrl = staticUrl,
                    directStreamUrl = directUrl
                )
            }
            add(
                EmbyPlaybackVariant(
                    url = url,
                    mediaSourceId = source.optString(""),
                    liveStreamId = source.optString("LiveStreamId"),
                    method = method,
                    name = sourceVersionLabel(
                        sourceItem,
                        source.nullableString("label")
                            ?: item.catalogSources.firstOrNull { it.id == source.optString("") }?.label
                            ?: "",
                        if (source.isNull("Name")) "" else source.optString("Name"),
                        sourceStreams
                    ),
                    container = source.optString("Container", item.container),
                    sourceBitrate = source.optInt("Bitrate", 0),
                    streams = sourceStreams
                )
            )
        }
    }

    // An empty JSON source makes `staticStreamUrl` fall back to the item's own type, container and
    // path.
    private fun fallbackVariant(
        session: EmbySession,
        item: EmbyMediaItem,
        playSessionId: String
    ): EmbyPlaybackVariant {
        val source = JSONObject()
        return EmbyPlaybackVariant(
            url = staticStreamUrl(session, item, source, playSessionId),
            mediaSourceId = "",
            method = EmbyPlayMethod.DIRECT_PLAY,
            name = mediaVersionLabel(item),
            container = item.container
        )
    }

    // The source's reasons take precedence over the root's. Blank entries are dropped, and no
    // array at either level gives an empty list.
    private fun parseReasons(source: JSONObject, root: JSONObject): List<String> {
        val array = source.optJSONArray("TranscodingReasons")
            ?: root.optJSONArray("TranscodingReasons")
            ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                array.optString(index).takeIf(String::isNotBlank)?.let(::add)
            }
        }
    }

    // Fetches the item with its `Chapters` field. Each chapter's type is its `MarkerType`, or its
    // `Name` when that is missing, and chapters with neither are skipped.
    private fun requestMarkers(
        session: EmbySession,
        itemId: String
    ): List<EmbyPlaybackMarker> {
        val item = requestObject(
            addQuery(
                endpoint(session, "Users/${session.userId}/Items/$itemId"),
                mapOf("Fields" to "Chapters")
            ),
            session
        )
        val chapters = item.optJSONArray("Chapters") ?: return emptyList()
        return buildList {
            for (index in 0 until chapters.length()) {
                val chapter = chapters.optJSONObject(index) ?: continue
                val markerType = chapter.optString("MarkerType", chapter.optString("Name"))
                if (markerType.isBlank()) continue
                add(
                    EmbyPlaybackMarker(
                        type = markerType,
                        startMs = chapter.optLong("StartPositionTicks") / 10_000L,
                        name = chapter.optString("Name"),
                        imageUrl = addQuery(
                            endpoint(session, "Items/$itemId/Images/Chapter/$index"),
                            mapOf(
                                "api_key" to session.accessToken,
                                "maxWidth" to "480"
                            )
                        )
                    )
                )
            }
        }
    }

    // Builds `Videos/{id}/stream` with a lowercased container extension: a container of "MKV"
    // gives `stream.mkv`, an ISO gives `.iso`, and a blank container gives no extension. The token
    // travels as `api_key`, so the URL carries its own credentials.
    private fun staticStreamUrl(
        session: EmbySession,
        item: EmbyMediaItem,
        source: JSONObject,
        playSessionId: String
    ): String {
        val isIso = isEmbyIsoResource(item.copy(
            videoType = source.optString("VideoType", item.videoType),
            container = source.optString("Container", item.container),
            path = source.optString("Path", item.path)
        ))
        val extension = if (isIso) {
            ".iso"
        } else {
            source.optString("Container", item.container)
                .takeIf(String::isNotBlank)
                ?.lowercase()
                ?.let { ".$it" }
                .orEmpty()
        }
        return addQuery(
            endpoint(session, "Videos/${item.id}/stream$extension"),
            mapOf(
                "Static" to "true",
                "MediaSourceId" to source.optString(""),
                "PlaySessionId" to playSessionId,
                "api_key" to session.accessToken
            )
        )
    }

    // The body is read before the status check. A non-2xx response throws `EmbyApiException` with
    // its code, while an unparseable success body becomes an empty object, so callers see missing
    // fields rather than an error.
    private fun requestObject(url: String, session: EmbySession): JSONObject {
        val request = requestBuilder(url, session).get().build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw EmbyApiException("${response.code})", response.code)
            }
            return runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        }
    }

    // The response body is ignored; only a non-2xx status matters, and it throws.
    private fun post(url: String, session: EmbySession, payload: JSONObject) {
        val request = requestBuilder(url, session)
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw EmbyApiException(
                    "Emby 播放状态同步失败 (${response.code})",
                    response.code
                )
            }
        }
    }

    // The token is sent twice, in the MediaBrowser authorization header and in `X-Emby-Token`.
    private fun requestBuilder(
        url: String,
        session: EmbySession
    ): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("User-Agent", "")
        .header("X-Emby-Authorization", authorizationHeader(session))
        .header("X-Emby-Token", session.accessToken)

    private fun authorizationHeader(session: EmbySession): String =
        "MediaBrowser Client=\"HDSky\", Device=\"Android\", " +
            "DeviceId=\"${session.deviceId}\", Version=\"0.1.0\", " +
            "Token=\"${session.accessToken}\""

    private fun authenticatedUrl(session: EmbySession, rawUrl: String): String {
        val candidate = when {
            rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> rawUrl
            rawUrl.trimStart(*charArrayOf()).startsWith("emby/", ignoreCase = true) -> {
                "${session.serverUrl.substringBeforeLast("/emby")}/${rawUrl.trimStart(*charArrayOf())}"
            }
            else -> "${session.serverUrl}/${rawUrl.trimStart(*charArrayOf())}"
        }
        val url = candidate.toHttpUrl()
        // An existing non-blank `api_key` is kept, so the token is never added twice.
        if (!url.queryParameter("api_key").isNullOrBlank()) return candidate
        return addQuery(candidate, mapOf("api_key" to session.accessToken))
    }

    // Parameters are appended, not replaced, and blank values are skipped. The input must parse as
    // an HTTP URL, or this throws.
    private fun addQuery(url: String, parameters: Map<String, String>): String {
        val builder = url.toHttpUrl().newBuilder()
        parameters.filterValues(String::isNotBlank).forEach { (key, value) ->
            builder.addQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    // Joins the server base and the path with a single slash.
    private fun endpoint(session: EmbySession, path: String): String {
        val base = session.serverUrl.trimEnd(*charArrayOf())
        val clean = path.trimStart(*charArrayOf())
        return "$base/$clean"
    }

    // Returns null for a JSON null, a missing key or a blank string, so `?:` fallbacks apply in
    // all three cases.
    private fun JSONObject.nullableString(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        const val TICKS_PER_MILLISECOND = 10_000L
        // This is the recovery step from which direct play is no longer requested.
        const val DIRECT_STREAM_RECOVERY_STEP = 2
    }
}
