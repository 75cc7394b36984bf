/*
 * Downloads and uploads chat images for PortalApi, capping both directions at
 * CHAT_MEDIA_MAX_BYTES. chatMediaBytes checks that the ChatMedia agrees with its own parsed form
 * before any request. It then fetches the image without following redirects, requires an image
 * Content-Type and reads the body under the size cap. uploadChatImage posts the image as base64
 * and returns the server's token only if it parses as uploaded media.
 */
package de.brasatra.hdsky.data

import android.util.Base64
import de.brasatra.hdsky.model.ChatMedia
import de.brasatra.hdsky.model.parseChatMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

const val CHAT_MEDIA_MAX_BYTES = 4 * 1024 * 1024

/**
 * Reads the session cookie stored for the portal host and returns its SHA-256 as lowercase hex, or
 * an empty string when that cookie is absent.
 */
val PortalApi.mediaSessionKey: String
    get() = client.cookieJar
        .loadForRequest(redPacketServerKey.toHttpUrl())
        .firstOrNull { it.name == "hdsky_portal_session" }
        ?.value
        ?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } }
        .orEmpty()

suspend fun PortalApi.chatMediaBytes(media: ChatMedia): ByteArray = withContext(Dispatchers.IO) {
    // Remote media counts as expected only if its URL, parsed behind the marker prefix, rebuilds
    // an equal ChatMedia. Other media must round-trip through its marker, or be not uploaded with
    // a "gif-" id of 4 to 8 hex digits.
    val expectedMarker = media.remoteUrl?.let { parseChatMedia("[贴纸]\n$it") == media }
        ?: (parseChatMedia(media.marker) == media || (!media.uploaded && media.id.matches(Regex("gif-[a-f0-9]{4,8}"))))
    require(expectedMarker)
    val request = Request.Builder()
        .url(media.remoteUrl ?: "${redPacketServerKey.trimEnd('/')}${media.path}")
        .header("Accept", "image/*")
        .header("X-HDSky-Client", "app")
        .header("X-HDSky-Platform", "android")
        .header("Origin", redPacketServerKey)
        .build()
    // Remote URLs get no cookies. Because redirects are off, a 3xx response is unsuccessful and
    // throws PortalApiException.
    val httpClient = client.newBuilder()
        .apply { if (media.remoteUrl != null) cookieJar(CookieJar.NO_COOKIES) }
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    httpClient.newCall(request).awaitPortalResponse().use { response ->
        if (!response.isSuccessful) throw PortalApiException(
            when {
                response.code == 401 -> "登录已失效，请重新登录"
                response.code == 404 && media.uploaded -> "图片已过期或不存在"
                else -> "素材加载失败 (${response.code})"
            },
            response.code,
        )
        val type = response.header("Content-Type").orEmpty()
        require(type.startsWith("image/")) { "素材格式无效" }
        val body = response.body ?: error("素材响应为空")
        // contentLength is -1 when unknown, so this check passes and the read loop enforces the
        // cap.
        require(body.contentLength() <= CHAT_MEDIA_MAX_BYTES.toLong()) { "素材过大" }
        body.byteStream().use { stream ->
            // The declared length may be unknown, so the size limit is enforced while reading.
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // With 4,190,000 bytes already buffered, an 8192-byte read gives 4,198,192, which
                // exceeds 4,194,304 and fails before writing.
                require(output.size() + read <= CHAT_MEDIA_MAX_BYTES) { "素材过大" }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }
}

suspend fun PortalApi.uploadChatImage(png: ByteArray): String {
    require(png.size <= CHAT_MEDIA_MAX_BYTES) { "图片最大 4 MB" }
    val response = post(
        "/api/portal/chat/media/upload",
        JSONObject().put("data", Base64.encodeToString(png, Base64.NO_WRAP)),
    )
    val token = response.optString("text")
    // The token is returned only when it parses as media marked uploaded.
    require(parseChatMedia(token)?.uploaded == true) { "图片上传确认无效" }
    return token
}
