/*
 * Fetches and invalidates a disc index (playlist, stream URL and audio/subtitle tracks) from a
 * separate disc-index service. Each POST is signed with HMAC-SHA256, keyed by the session access
 * token, over the timestamp, nonce, path and body. lookup runs on the IO dispatcher, sends a body
 * through executeDiscIndexRequest and converts the JSON reply with toDiscIndex, which rejects
 * replies that are not ready or are malformed. verifyDiscIndexResponse checks a reply signature
 * with the same token and binds it to the request nonce. Failures become null or are ignored, but
 * coroutine cancellation is always rethrown.
 */
package de.brasatra.hdsky.data

import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import android.os.SystemClock
import android.util.Log
import de.brasatra.hdsky.model.EmbyDiscIndex
import de.brasatra.hdsky.model.EmbyDiscTrack
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.requiresDiscIndex
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The signed message is the timestamp, nonce and path, each followed by a newline, then the raw
 * body bytes. The result is 64 lowercase hex characters.
 */
fun signDiscIndexRequest(
    token: String,
    timestamp: String,
    nonce: String,
    path: String,
    body: ByteArray
): String {
    val prefix = "$timestamp\n$nonce\n$path\n".toByteArray(Charsets.UTF_8)
    return hmacSha256(token, prefix + body)
}

/**
 * Both ids must be non-blank, so a payload with an empty itemId never matches a blank request id.
 */
fun discIndexIdentityMatches(payload: JSONObject, itemId: String, mediaSourceId: String): Boolean =
    itemId.isNotBlank() && mediaSourceId.isNotBlank() &&
        payload.optString("itemId") == itemId &&
        payload.optString("mediaSourceId") == mediaSourceId

fun verifyDiscIndexResponse(
    token: String,
    expectedNonce: String,
    timestamp: String,
    nonce: String,
    signature: String,
    body: ByteArray,
    nowEpochSeconds: Long = Instant.now().epochSecond
): Boolean {
    // The nonce must equal the one sent with the request, so a reply meant for another request
    // fails. A non-numeric timestamp also fails.
    if (nonce != expectedNonce) return false
    val sentAt = timestamp.toLongOrNull() ?: return false
    // Responses more than 90 seconds away from the local clock are rejected.
    if (kotlin.math.abs(nowEpochSeconds - sentAt) > 90) return false
    // Unlike the request signature, the signed reply prefix leaves out the path. For the clock
    // check above, sent at 1000 and checked at 1091 fails, while 1090 passes.
    val prefix = "$timestamp\n$nonce\n".toByteArray(Charsets.UTF_8)
    val expected = hmacSha256(token, prefix + body)
    // The expected value is lowercase hex, so the supplied signature is lowercased first and
    // uppercase hex is still accepted. The comparison is constant-time.
    return MessageDigest.isEqual(
        expected.toByteArray(Charsets.UTF_8),
        signature.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)
    )
}

/**
 * Each byte is masked to 0..255 and written as two hex digits, so a byte of -1 becomes "ff".
 */
private fun hmacSha256(token: String, value: ByteArray): String =
    Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(token.toByteArray(Charsets.UTF_8), "HmacSHA256")) }
        .doFinal(value)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }


class EmbyDiscIndexClient {
    /**
     * Connecting and writing must finish within 1.5 s. Reads may take up to 140 s and the whole
     * call up to 150 s. Failed connections are not retried.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(1500L, TimeUnit.MILLISECONDS)
        .readTimeout(140000L, TimeUnit.MILLISECONDS)
        .writeTimeout(1500L, TimeUnit.MILLISECONDS)
        .callTimeout(150000L, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun lookup(session: EmbySession, item: EmbyMediaItem, source: EmbyPlaybackSource): EmbyDiscIndex? {
        // Returns null without a network call when the item and source need no disc index or the
        // source has no id.
        if (!requiresDiscIndex(item, source) || source.mediaSourceId.isBlank()) return null
        val startedAtMs = SystemClock.elapsedRealtime()
        return withContext(Dispatchers.IO) {
            runCatching {
                val wrapper = executeDiscIndexRequest(
                    session = session,
                    path = DISC_INDEX_PATH,
                    body = discIndexBody(item.id, source.mediaSourceId, session.userId),
                )
                wrapper.toDiscIndex().let { index ->
                    val catalogVersion = wrapper.optJSONObject("disc")?.optInt("trackCatalogVersion", 0) ?: 0
                    // An index without tracks from an old catalog version is requested again with "force".
                    if (index != null && index.tracks.isEmpty() && catalogVersion < 1) {
                        // If the forced request fails or gives no usable index, the first index is
                        // kept; only cancellation escapes.
                        runCatching {
                            executeDiscIndexRequest(
                                session = session,
                                path = DISC_INDEX_PATH,
                                body = discIndexBody(item.id, source.mediaSourceId, session.userId).put("force", true),
                            ).toDiscIndex()
                        }.onFailure { error -> if (error is CancellationException) throw error }
                            .getOrNull() ?: index
                    } else {
                        index
                    }
                }.also { index ->
                    val status = wrapper.optString("status", "unknown")
                    val cached = wrapper.optBoolean("cached", false)
                    val elapsedMs = SystemClock.elapsedRealtime() - startedAtMs
                    Log.i(
                        LOG_TAG,
                        "lookup itemId=${item.id} mediaSourceId=${source.mediaSourceId} status=$status cached=$cached playlist=${index?.playlist ?: -1} stream=${index?.streamUrl?.isNotBlank() == true} tracks=${index?.tracks?.size ?: 0} languages=${index?.tracks?.map(EmbyDiscTrack::language)?.distinct()?.joinToString(",").orEmpty()} elapsedMs=$elapsedMs",
                    )
                }
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                // Any failure, including a reply that fails parsing or signing, ends as null after
                // this warning. Cancellation was rethrown just above so the caller's cancellation
                // is not swallowed.
                Log.w(
                    LOG_TAG,
                    "lookup failed itemId=${item.id} mediaSourceId=${source.mediaSourceId} error=${error.javaClass.simpleName} elapsedMs=${SystemClock.elapsedRealtime() - startedAtMs}",
                )
                null
            }
        }
    }

    /**
     * Blank ids skip the request. The reply is discarded and failures other than cancellation are
     * ignored, so callers cannot tell whether invalidation took effect.
     */
    suspend fun invalidate(session: EmbySession, itemId: String, mediaSourceId: String) {
        if (itemId.isBlank() || mediaSourceId.isBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                executeDiscIndexRequest(
                    session = session,
                    path = "/v1/disc-index/invalidate",
                    body = JSONObject()
                        .put("itemId", itemId)
                        .put("mediaSourceId", mediaSourceId)
                        .put("userId", session.userId),
                )
            }.onFailure { error -> if (error is CancellationException) throw error }
        }
    }

/**
 * Turns OkHttp's asynchronous enqueue into a suspending call. Cancelling the coroutine cancels the
 * HTTP call, and DiscIndexCallback receives the continuation with the request nonce, path and
 * body.
 */
private suspend fun executeDiscIndexRequest(session: EmbySession, path: String, body: JSONObject): JSONObject = suspendCancellableCoroutine { continuation ->
    val bodyBytes = body.toString().toByteArray(StandardCharsets.UTF_8)
    // The timestamp in epoch seconds and the random 32-character nonce go into both the headers
    // and the signed message, so the same values must be used for each.
    val timestamp = Instant.now().epochSecond.toString()
    val requestNonce = UUID.randomUUID().toString().replace("-", "")
    val requestBuilder = Request.Builder()
        .url("$DISC_INDEX_ORIGIN$path")
        .header("Accept", "application/json")
        .header("User-Agent", "HDSkyAndroid/0.6.8")
        .header("X-HDSKY-Timestamp", timestamp)
        .header("X-HDSKY-Nonce", requestNonce)
        .header("X-HDSKY-Signature", signDiscIndexRequest(session.accessToken, timestamp, requestNonce, path, bodyBytes))

    val call = client.newCall(
        requestBuilder
            .post(bodyBytes.toRequestBody(JSON_MEDIA_TYPE))
            .build(),
    )
    continuation.invokeOnCancellation { call.cancel() }
    call.enqueue(
        DiscIndexCallback(
            continuation = continuation,
            session = session,
            nonce = requestNonce,
            path = path,
            body = body,
        ),
    )
}
private fun discIndexBody(itemId: String, mediaSourceId: String, userId: String) = JSONObject()
    .put("itemId", itemId)
    .put("mediaSourceId", mediaSourceId)
    .put("userId", userId)

/**
 * Returns null unless schemaVersion is 1 (a missing value counts as 1) and status is "ready",
 * ignoring case.
 */
internal fun JSONObject.toDiscIndex(): EmbyDiscIndex? {
    if (optInt("schemaVersion", 1) != 1) return null
    if (!optString("status").equals("ready", ignoreCase = true)) return null
    val disc = optJSONObject("disc") ?: return null
    val playlist = disc.optInt("playlist", -1)
    // The playlist must be in 0..99999, so the missing default of -1 fails.
    if (playlist !in 0 until 100000) return null
    // The stream path must start with the disc-stream prefix and, joined to the origin, parse with
    // a non-blank token and no fragment.
    val streamPath = disc.optString("streamPath").takeIf { it.startsWith("/v1/disc-stream?token=") } ?: return null
    val streamUrl = "$DISC_INDEX_ORIGIN$streamPath".toHttpUrlOrNull() ?: return null
    streamUrl.queryParameter("token")?.takeIf(String::isNotBlank) ?: return null
    if (streamUrl.fragment != null) return null
    val tracks = buildList {
        val declaredTracks = disc.optJSONArray("tracks")
        for (index in 0 until (declaredTracks?.length() ?: 0)) {
            val item = declaredTracks?.optJSONObject(index) ?: continue
            val kind = item.optString("kind").trim().lowercase(Locale.ROOT)
            val pid = item.optInt("pid", -1)
            // Only audio and subtitle tracks with a pid in 0..8191 are kept. Other tracks and
            // non-object entries are skipped. A kind of " Audio " passes after trimming and
            // lowercasing.
            if (kind !in setOf("audio", "subtitle") || pid !in 0 until 8192) continue
            add(EmbyDiscTrack(kind, pid, item.optInt("streamType", 0), item.optString("codec"), item.optString("language"), item.optInt("channels", 0).coerceAtLeast(0),
                item.optInt("sampleRate", 0).coerceAtLeast(0), item.optBoolean("default", false), item.optBoolean("forced", false)))
        }
    }
    // Counts and sizes are clamped to zero or more. cached is read from the wrapper, not from the
    // disc object.
    return EmbyDiscIndex(
        playlist,
        disc.optInt("titleIndex", 0).coerceAtLeast(0),
        disc.optLong("durationMilliseconds", 0L).coerceAtLeast(0L),
        disc.optInt("chapterCount", 0).coerceAtLeast(0),
        disc.optInt("angleCount", 0).coerceAtLeast(0),
        optBoolean("cached", false),
        "$DISC_INDEX_ORIGIN$streamPath",
        disc.optLong("streamBytes", 0L).coerceAtLeast(0L),
        tracks,
    )
}
    private companion object {
        private const val LOG_TAG = "EmbyDiscIndex"
        /**
         * Read from ServerSettings on each access, so a changed discIndexUrl applies to later
         * requests. A trailing slash is dropped before paths are appended.
         */
        private val DISC_INDEX_ORIGIN: String get() = ServerSettings.discIndexUrl.trimEnd('/')
        private const val DISC_INDEX_PATH = "/v1/disc-index"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    }
}
