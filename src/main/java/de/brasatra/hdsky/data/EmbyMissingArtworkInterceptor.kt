/*
 * Wraps Coil image loading for http and https string data and short-circuits requests whose recent
 * failure is still recorded in SharedPreferences. Each request is keyed by a SHA-256 hex digest.
 * If that key holds an unexpired timestamp, an ErrorResult comes back without any network call.
 * Otherwise a gateway URL may be tried first, with a fall back to the original request. The key is
 * cleared on success, and an expiry time is stored on failure.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.content.SharedPreferences
import coil.intercept.Interceptor
import coil.network.HttpException
import coil.request.ErrorResult
import coil.request.ImageResult
import java.io.IOException
import java.security.MessageDigest

/**
 * Persistently remembers failed artwork requests for a short time so that posters whose image
 * endpoint keeps failing are not re-requested every time they are shown again. Missing art
 * (404/410) is remembered for five minutes, any other failure for one minute.
 */
class EmbyMissingArtworkInterceptor(
    context: Context,
) : Interceptor {
    private val misses = context.getSharedPreferences("emby_artwork_misses_v2", Context.MODE_PRIVATE)

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val data = chain.request.data as? String
            ?: return chain.proceed(chain.request)
        if (!data.startsWith("https://") && !data.startsWith("http://")) return chain.proceed(chain.request)
        val publicGatewayReferer = publicPosterReferer(data)
        // Requests that get a Referer header are hashed with an extra prefix, so their failure
        // records stay apart from plain requests for the same URL. The digest is always 64 hex
        // characters.
        val key = if (publicGatewayReferer != null) {
            "source-context-v1|$data"
        } else {
            data
        }
            .let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()) }
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val now = System.currentTimeMillis()
        // Stored values are expiry times, not failure times. A 404 recorded at 1,000,000 ms is
        // stored as 1,300,000, and any request before then fails at once.
        if (misses.getLong(key, 0L) > now) {
            return ErrorResult(
                drawable = null,
                request = chain.request,
                throwable = IOException("Artwork temporarily unavailable"),
            )
        }
        val requestWithReferer = publicGatewayReferer?.let {
            chain.request.newBuilder().addHeader("Referer", it).build()
        } ?: chain.request
        val publicGateway = publicArtworkGateway(data)
        val publicGatewayResult = publicGateway?.let {
            chain.proceed(chain.request.newBuilder().data(it).build())
        }
        // A gateway ErrorResult is discarded and the original request, with Referer when present,
        // is tried. With no gateway, the original request is the only attempt.
        val result = if (publicGatewayResult is ErrorResult) chain.proceed(requestWithReferer) else publicGatewayResult ?: chain.proceed(requestWithReferer)
        if (result !is ErrorResult) {
            // Removing only when the key is present avoids a preferences write on every successful
            // load.
            if (misses.contains(key)) misses.edit().remove(key).apply()
            return result
        }
        val status = (result.throwable as? HttpException)?.response?.code
        val ttlMillis = if (status == 404 || status == 410) 5 * 60_000L else 60_000L
        val expired = System.currentTimeMillis()
        val editor = misses.edit().putLong(key, expired + ttlMillis)
        // Pruning counts the committed entries, not the pending put. Once there are more than
        // 3,000, every entry whose expiry is at or before now is removed in the same edit.
        if (misses.all.size > 3_000) {
            misses.all.forEach { (entry, value) ->
                if ((value as? Long ?: 0L) <= expired) editor.remove(entry)
            }
        }
        editor.apply()
        return result
    }
}
