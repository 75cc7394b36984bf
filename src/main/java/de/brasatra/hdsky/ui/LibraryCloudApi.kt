package de.brasatra.hdsky.ui

import kotlinx.coroutines.delay
import org.json.JSONObject

/** The portal's copy of the library order and visibility (see PortalLibraryCloudApi). */
interface LibraryCloudApi {
    suspend fun sessionUid(): Long
    suspend fun fetch(): JSONObject
    suspend fun upload(body: JSONObject): JSONObject
}

/**
 * Runs block and hands its result to onResult, up to three times while retryIf accepts the
 * failure; the last failure is dropped, so the pending local entries wait for the next sync.
 */
internal suspend fun <T> retryLibraryWrite(
    block: suspend () -> T,
    retryIf: (Throwable) -> Boolean,
    onResult: suspend (T) -> Unit,
) {
    repeat(3) { attempt ->
        try {
            onResult(block())
            return
        } catch (error: Throwable) {
            if (!retryIf(error)) throw error
            if (attempt < 2) delay(1_000L * (attempt + 1))
        }
    }
}
