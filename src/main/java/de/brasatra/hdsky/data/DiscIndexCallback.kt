package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Bridges an OkHttp callback into a suspended coroutine, resuming it once with either the parsed
 * JSON or the exception that stopped the call. It keeps the request's nonce, path and body so the
 * response can be checked against them.
 */
internal class DiscIndexCallback(
    private val continuation: CancellableContinuation<JSONObject>,
    private val session: EmbySession,
    private val nonce: String,
    private val path: String,
    private val body: JSONObject,
) : Callback {
    /**
     * Network-level failures reach the caller as this IOException.
     */
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // runCatching turns any failed check, read error or JSON parse error into a failed Result,
        // so the caller gets an exception instead of a continuation that never resumes.
        continuation.resumeWith(
            runCatching {
                // use closes the response even when a check throws.
                response.use { current ->
                    check(current.isSuccessful) { "disc index ${current.code}" }
                    // A missing body becomes an empty array, which must still pass the signature
                    // check.
                    val responseBytes = current.body?.bytes() ?: ByteArray(0)
                    // Missing headers become empty strings and go to the verifier unchanged.
                    val responseTimestamp = current.header("X-HDSKY-Timestamp").orEmpty()
                    val responseNonce = current.header("X-HDSKY-Nonce").orEmpty()
                    val responseSignature = current.header("X-HDSKY-Signature").orEmpty()
                    check(
                        verifyDiscIndexResponse(
                            token = session.accessToken,
                            expectedNonce = nonce,
                            timestamp = responseTimestamp,
                            nonce = responseNonce,
                            signature = responseSignature,
                            body = responseBytes,
                        ),
                    ) { "disc index response signature is invalid" }
                    // Parsing runs only after verification, so the parsed bytes are the verified
                    // bytes. Here body is the parsed response and this.body is the request that
                    // was sent.
                    JSONObject(String(responseBytes, StandardCharsets.UTF_8)).also { body ->
                        if (path == "/v1/disc-index") {
                            // Only the /v1/disc-index path gets this identity comparison; other
                            // paths return the verified JSON without it.
                            check(
                                discIndexIdentityMatches(
                                    payload = body,
                                    itemId = this.body.optString("itemId"),
                                    mediaSourceId = this.body.optString("mediaSourceId"),
                                ),
                            ) { "disc index media identity does not match request" }
                        }
                    }
                }
            },
        )
    }
}
