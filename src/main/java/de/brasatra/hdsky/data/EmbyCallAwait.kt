/*
 * Turns an OkHttp call into a suspending function. The call is enqueued, and its response is read
 * fully into an EmbyHttpBody holding the status code and text. Failures resume the coroutine with
 * an exception, and cancelling the coroutine cancels the call.
 */
package de.brasatra.hdsky.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal suspend fun Call.awaitEmbyBody(): EmbyHttpBody = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            if (continuation.isActive) {
                // Prefer a cancellation found among the cause and suppressed errors over the I/O error itself.
                val cancellation = listOfNotNull(error.cause)
                    .plus(error.suppressed.asIterable())
                    .filterIsInstance<CancellationException>()
                    .firstOrNull()
                continuation.resumeWithException(cancellation ?: error)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            runCatching {
                response.use { completed ->
                    val result = EmbyHttpBody(code = completed.code, text = completed.body?.string().orEmpty())
                    if (continuation.isActive) continuation.resumeWith(Result.success(result))
                }
            }.onFailure { error ->
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    })
}
