/*
 * Signs in to an Emby server and reads JSON and poster images from it over OkHttp. login fetches
 * the public server id, authenticates by name under a fresh device id, builds an EmbySession and
 * proves it by listing the user's views. views and read go through the private request helper,
 * which sends the auth headers, follows same-origin redirects itself for a bounded number of hops
 * and parses a size-capped JSON object. poster bypasses request and decodes a size-capped,
 * downsampled image, or returns null.
 */
package de.brasatra.hdsky.data.external

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import de.brasatra.hdsky.data.awaitPortalResponse
import de.brasatra.hdsky.model.EmbySession
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ExternalEmbyClient {
    /**
     * Automatic redirects are off so request can vet each Location hop itself; callTimeout bounds
     * the whole call, body read included.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun login(address: String, username: String, password: String): Pair<String, EmbySession> {
        val baseUrl = normalizeExternalEmbyAddress(address)
        val publicObject = request(endpoint(baseUrl, "System", "Info", "Public"))
        val serverId = publicObject.optString("Id").trim()
        if (serverId.isBlank()) throw ExternalEmbyError(422)

        // A new random device id per login; it is stored in the session so later requests send the
        // same X-Emby-Authorization device.
        val deviceId = "hdsky-android-${UUID.randomUUID()}"
        val authObject = request(
            url = endpoint(baseUrl, "Users", "AuthenticateByName"),
            deviceId = deviceId,
            body = JSONObject()
                .put("Username", username)
                .put("Pw", password)
        )
        // Despite its name, userId holds the whole User object; its Name falls back to the typed
        // username.
        val userId = authObject.optJSONObject("User")
            ?: throw ExternalEmbyError(422)
        val session = EmbySession(
            serverUrl = baseUrl,
            accessToken = authObject.optString("AccessToken"),
            userId = userId.optString("Id"),
            userName = userId.optString("Name", username),
            deviceId = deviceId
        )
        if (session.accessToken.isBlank() || session.userId.isBlank()) {
            throw ExternalEmbyError(422)
        }

        // Verify the credentials against a protected endpoint.
        views(session)
        return serverId to session
    }

    /**
     * Unlike login, the address is passed to endpoint without normalization.
     */
    suspend fun publicId(address: String): String {
        val publicObject = request(endpoint(address, "System", "Info", "Public"))
        return publicObject.optString("Id").trim()
    }

    suspend fun views(session: EmbySession): JSONArray {
        // getJSONArray throws JSONException when the response has no Items array.
        val items = request(
            endpoint(session.serverUrl, "Users", session.userId, "Views"),
            session
        ).getJSONArray("Items")
        return items
    }

    suspend fun read(
        session: EmbySession,
        path: List<String>,
        params: Map<String, String> = emptyMap()
    ): JSONObject {
        val builder = endpoint(session.serverUrl, *path.toTypedArray()).newBuilder()
        // Parameters are added as encoded query parameters after the spread path segments.
        params.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return request(builder.build(), session)
    }

    suspend fun poster(
        session: EmbySession,
        id: String,
        landscape: Boolean = false
    ): Bitmap? = withContext(Dispatchers.IO) {
        val imageType = if (landscape) "Backdrop" else "Primary"
        val requestUrl = endpoint(session.serverUrl, "Items", id, "Images", imageType)
            .newBuilder()
            .addQueryParameter("maxWidth", if (landscape) "512" else "256")
            .addQueryParameter("maxHeight", "384")
            .build()
        val request = Request.Builder()
            .url(requestUrl)
            .header("X-Emby-Token", session.accessToken)
            .build()
        http.newCall(request).awaitPortalResponse().use { response ->
            if (!response.isSuccessful) return@withContext if (landscape) poster(session, id, false) else null
            val source = response.body?.source() ?: return@withContext null
            // request returns true when more than 1 MiB (1,048,576 bytes) is available, so larger
            // bodies are rejected without being read whole.
            if (source.request(1024L * 1024L + 1L)) return@withContext null
            val bytes = source.readByteArray()
            // The bounds-only pass reads dimensions without allocating pixels; bytes that fail to
            // decode leave the sizes at -1 and fail the range check.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth !in 1..8192 || bounds.outHeight !in 1..8192) return@withContext null
            // Smallest power of two that brings the longer side to 512 or less: for 1920x1080,
            // 1920/2=960 is too large and 1920/4=480 fits, so sample is 4.
            val sample = generateSequence(1) { it * 2 }
                .first { max(bounds.outWidth, bounds.outHeight) / it <= 512 }
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }
            )
        }
    }

    /**
     * With no session, no token is sent; login passes deviceId explicitly so the authorization
     * header still appears.
     */
    private suspend fun request(
        url: HttpUrl,
        session: EmbySession? = null,
        deviceId: String? = session?.deviceId,
        body: JSONObject? = null
    ): JSONObject = withContext(Dispatchers.IO) {
    var currentUrl = url
    // Each redirect uses one of four attempts; if every attempt redirects, the loop ends and 310
    // is thrown.
    repeat(4) {
        val request = Request.Builder()
            .url(currentUrl)
            .header("Accept", "application/json")
            .apply {
                deviceId?.let { id ->
                    val safeId = id.replace("\\", "\\\\").replace("\"", "\\\"")
                    header(
                        "X-Emby-Authorization",
                        "MediaBrowser Client=\"HDSky\", Device=\"Android\", DeviceId=\"$safeId\", Version=\"1.0\""
                    )
                }
                session?.let { header("X-Emby-Token", it.accessToken) }
                // A body turns the request into a POST; otherwise it is a GET.
                body?.let { payload -> post(payload.toString().toRequestBody(JSON)) }
            }
            .build()
        http.newCall(request).awaitPortalResponse().use { response ->
            if (response.code in REDIRECT_CODES) {
                val nextUrl = response.header("Location")
                    ?.let { currentUrl.resolve(it) }
                // Redirects are refused without a resolvable Location, when the origin differs
                // from the first url, when credentials are embedded, or for a POST unless the code
                // is 307 or 308.
                if (nextUrl == null ||
                    !sameOrigin(url, nextUrl) ||
                    nextUrl.username.isNotEmpty() ||
                    nextUrl.password.isNotEmpty() ||
                    body != null && response.code !in setOf(307, 308)
                ) {
                    throw ExternalEmbyError(response.code)
                }
                currentUrl = nextUrl
                return@repeat
            }
            if (!response.isSuccessful) throw ExternalEmbyError(response.code)
            val source = response.body?.source() ?: throw ExternalEmbyError(422)
            // A body over 2,000,000 bytes is refused with 413.
            if (source.request(2_000_001L)) {
                throw ExternalEmbyError(413)
            }
            // JSONObject throws JSONException if the text is not a JSON object.
            return@withContext JSONObject(source.readUtf8())
        }
    }
    throw ExternalEmbyError(310)
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    }
}
