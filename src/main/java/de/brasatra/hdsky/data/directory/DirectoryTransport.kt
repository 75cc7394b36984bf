/*
 * Posts a JSON body to the portal's catalog-sync endpoint and passes the response stream to a
 * parser: either a size-capped manifest read or an envelope reader that uses a temporary file.
 * Both public calls go through request, which retries each try of requestOnce. requestOnce runs on
 * the IO dispatcher and sends at most two HTTP calls, refreshing the session between them when the
 * first gets a particular 403. The gate callback runs before every send and before every retry
 * wait.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.awaitPortalResponse

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class DirectoryTransport(private val portal: PortalApi) {
    /**
     * The manifest text is read through a 4,194,304-byte cap, and gate is also handed to the
     * limited stream.
     */
    suspend fun manifest(body: JSONObject, gate: () -> Unit): DirectoryManifest = request(body, gate) { input ->
        DirectoryManifest.parse(JSONObject(directoryReader(DirectoryLimitedInput(input, 4_194_304L, gate)).readText()))
    }

    suspend fun payload(body: JSONObject, temporary: File, gate: () -> Unit): DirectoryEnvelope =
        request(body, gate) { DirectoryEnvelopeReader.read(it, temporary, gate) }

    private suspend fun <T> request(body: JSONObject, gate: () -> Unit, consume: (InputStream) -> T): T {
        repeat(3) { attempt ->
            try {
                return requestOnce(body, gate, consume)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // Only I/O failures and transient server statuses are retried.
                val retryable = failure is IOException ||
                    (failure is PortalApiException && failure.statusCode in setOf(429, 500, 502, 503, 504))
                // attempt runs 0 to 2, so a retryable failure on the third try is rethrown instead
                // of waited on; the waits are 1000 ms after the first try and 3000 ms after the
                // second.
                if (!retryable || attempt == 2) throw failure
                gate()
                delay(if (attempt == 0) 1000L else 3000L)
            }
        }
        // Reached only if the loop ends without returning or throwing, which the attempt == 2
        // check rules out.
        error("共享目录重试失败")
    }

    private suspend fun <T> requestOnce(body: JSONObject, gate: () -> Unit, consume: (InputStream) -> T): T =
        withContext(Dispatchers.IO) {
            repeat(2) { csrfAttempt ->
                gate()
                val request = Request.Builder()
                    .url("${portal.redPacketServerKey.trimEnd('/')}/api/portal/emby/catalog-sync")
                    .header("Origin", "https://portal.example")
                    .header("X-CSRF-Token", portal.csrfToken)
                    .header("X-HDSky-Client", "app")
                    .header("X-HDSky-Platform", "android")
                    .header("Accept", "application/json")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // This per-call copy of the client has a 90 s read timeout and a 95 s whole-call
                // timeout, and it does not follow redirects, so a 3xx reply counts as not
                // successful.
                val call = portal.client.newBuilder()
                    .readTimeout(90L, TimeUnit.SECONDS)
                    .callTimeout(95L, TimeUnit.SECONDS)
                    .followRedirects(false).followSslRedirects(false).build().newCall(request)
                val result = coroutineScope {
                    // Cancels the HTTP call once the surrounding scope is cancelled.
                    val cancellation = launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
                        try { awaitCancellation() } finally { call.cancel() }
                    }
                    try {
                        call.awaitPortalResponse().use { response ->
                            val stream = requireNotNull(response.body).byteStream()
                            if (response.isSuccessful) Result.success(consume(stream)) else {
                                // Error bodies are read up to 65,536 bytes; an unreadable or
                                // non-JSON body becomes an empty object, so the check below does
                                // not match.
                                val json = runCatching { JSONObject(directoryReader(DirectoryLimitedInput(stream, 65_536L)).readText()) }.getOrDefault(JSONObject())
                                // Only the first CSRF attempt can yield CsrfExpired. A second
                                // matching 403 becomes a PortalApiException with code 403, which
                                // request does not retry.
                                if (response.code == 403 && csrfAttempt == 0 && json.optString("error") == "页面安全校验已失效，请刷新后重试") {
                                    Result.failure(CsrfExpired())
                                } else Result.failure(PortalApiException("共享目录请求失败 (${response.code})", response.code))
                            }
                        }
                    } finally { cancellation.cancel() }
                }
                val failure = result.exceptionOrNull()
                // Failures are returned as results rather than thrown inside use, so the response
                // is closed before the session refresh and the second send.
                if (failure !is CsrfExpired) return@withContext result.getOrThrow()
                portal.session()
            }
            error("共享目录认证恢复失败")
        }

    /**
     * Private marker, used only inside requestOnce, meaning the session should be refreshed and
     * the call sent again.
     */
    private class CsrfExpired : Exception()
}
