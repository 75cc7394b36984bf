/*
 * Wraps the portal's avatar endpoints as PortalApi extensions: reading the current avatar state
 * and library, selecting a library avatar, downloading image bytes and uploading a PNG. Selection
 * and upload send an owner account, a revision and a request id, which callers can take from an
 * earlier avatarState result. Downloads and uploads run on a copy of the client with redirects
 * turned off, and they resolve URLs against redPacketServerKey through trustedAvatarUrl. Downloads
 * are capped at 5 MiB twice: once by declared length and once by counting streamed bytes.
 */
package de.brasatra.hdsky.data

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Returns null only when the "avatar" object is absent; missing fields inside it become 0 or empty
 * strings through the opt getters.
 */
fun parseUnifiedAvatar(root: JSONObject): UnifiedAvatar? {
    val avatar = root.optJSONObject("avatar") ?: return null
    return UnifiedAvatar(
        accountId = avatar.optLong("accountId"),
        revision = avatar.optLong("revision"),
        url = avatar.optString("url"),
        source = avatar.optString("source"),
        avatarId = avatar.optString("avatarId"),
    )
}

/**
 * The cast throws ClassCastException if get returns anything other than a JSONObject.
 */
suspend fun PortalApi.avatarState(): UnifiedAvatar? = parseUnifiedAvatar(
    get("/api/portal/avatar/state") as JSONObject,
)

suspend fun PortalApi.avatarChoices(): List<AvatarChoice> {
    val avatars = (get("/api/portal/avatar/library") as JSONObject).optJSONArray("avatars")
        ?: return emptyList()
    return buildList {
        for (index in 0 until avatars.length()) {
            // Non-object entries are skipped, and the filter below drops choices with a blank id
            // or url, so malformed entries never reach callers.
            val item = avatars.optJSONObject(index) ?: continue
            add(AvatarChoice(item.optString("id"), item.optString("url")))
        }
    }.filter { it.id.isNotBlank() && it.url.isNotBlank() }
}

suspend fun PortalApi.selectUnifiedAvatar(
    id: String,
    owner: Long,
    revision: Long,
    requestId: String,
) {
    // The response is not read; only a failing post call surfaces as an error.
    post(
        "/api/portal/avatar/select",
        JSONObject()
            .put("avatarId", id)
            .put("ownerAccountId", owner)
            .put("expectedRevision", revision)
            .put("requestId", requestId),
    )
}

// Resolves path against base and rejects anything outside the base's scheme, host and port.
internal fun trustedAvatarUrl(base: String, path: String): String {
    val origin = base.toHttpUrl()
    val resolved = origin.resolve(path) ?: error("头像地址无效")
    // A protocol-relative path that names another host, or an absolute URL with a different port,
    // resolves outside the origin and fails here, while "/img/a.png" keeps the base origin.
    require(
        resolved.scheme == origin.scheme &&
            resolved.host == origin.host &&
            resolved.port == origin.port,
    ) { "头像地址不属于当前服务器" }
    return resolved.toString()
}

suspend fun PortalApi.avatarBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
    // With redirects off, a 3xx reply cannot move the request to a URL that trustedAvatarUrl never
    // checked; it counts as unsuccessful and throws.
    val response = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
        .newCall(Request.Builder().url(trustedAvatarUrl(redPacketServerKey, path)).build())
        .execute()
    response.use {
        if (!it.isSuccessful) throw PortalApiException("头像读取失败 (${it.code})", it.code)
        val body = it.body ?: error("头像为空")
        // contentLength is -1 when unknown, which passes this check, so the streamed limit bounds
        // such bodies; 5_242_880 is 5 × 1024 × 1024.
        require(body.contentLength() <= 5_242_880L) { "头像过大" }
        body.byteStream().use { input -> input.readBytesLimited(5_242_880) }
    }
}

private fun java.io.InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checking before writing keeps output within limit: with 5,240,000 bytes held, a full
        // 8192-byte read fails.
        require(output.size() + read <= limit) { "头像过大" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

suspend fun PortalApi.uploadUnifiedAvatar(
    png: ByteArray,
    owner: Long,
    revision: Long,
    requestId: String,
) {
    // session() runs before the IO block so the header below can read csrfToken.
    if (csrfToken.isBlank()) session()
    withContext(Dispatchers.IO) {
        val origin = redPacketServerKey.trimEnd('/')
        val request = Request.Builder()
            .url(trustedAvatarUrl(redPacketServerKey, "/api/portal/avatar"))
            .header("X-CSRF-Token", csrfToken)
            .header("Origin", origin)
            .header("X-Avatar-Revision", revision.toString())
            .header("X-Avatar-Account", owner.toString())
            .header("Idempotency-Key", requestId)
            .header("X-HDSky-Client", "app")
            .header("X-HDSky-Platform", "android")
            .post(png.toRequestBody("image/png".toMediaType()))
            .build()
        val response = client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
            .newCall(request)
            .execute()
        response.use {
            // Only the status is checked; any response body is discarded.
            if (!it.isSuccessful) throw PortalApiException("头像保存失败 (${it.code})", it.code)
        }
    }
}
