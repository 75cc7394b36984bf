/*
 * Restores an Emby session from a saved cloud config. It first validates the stored token
 * concurrently against the server URL and route URLs, then falls back to password login on the
 * first three candidates. Any failure other than a 401/403 in either phase throws
 * EmbyCloudRestoreUnavailable, while pure denial yields null. The result's boolean is true only
 * when a fresh login produced the session.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class EmbyCloudSessionResolver internal constructor(
    private val validate: suspend (EmbySession) -> Unit,
    private val authenticate: suspend (String, String, String) -> EmbySession
) {
    constructor(api: EmbyApi) : this(
        validate = { session -> api.verifyHybridScope(session) },
        authenticate = { server, username, password -> api.authenticate(server, username, password) }
    )

    suspend fun resolve(config: EmbyCloudConfig): EmbyCloudSessionResult? {
        val candidates = buildList {
            add(config.serverUrl)
            addAll(config.routes.map { it.url })
        }.filter { isAllowedEmbyServerUrl(it) }
            .map(::normalizeRouteUrl).distinct().take(100)
        if (candidates.isEmpty()) throw EmbyCloudRestoreUnavailable()

        // With no stored token or user id the probe is skipped, and its empty error list lets
        // control reach the password step.
        val restored = if (config.accessToken.isBlank() || config.userId.isBlank()) {
            null to emptyList<Throwable>()
        } else probe(candidates) {
            val session = EmbySession(
                it, config.accessToken, config.userId, config.userName, "hdsky-android"
            )
            validate(session)
            session
        }
        restored.first?.let { return EmbyCloudSessionResult(it, false) }
        // A single non-denial error from the token probe aborts before any login attempt.
        restored.second.forEach { if (!denied(it)) throw EmbyCloudRestoreUnavailable() }
        if (config.password.isBlank()) return null

        val errors = mutableListOf<Throwable>()
        // Logins run one after another, and the first session that passes validation is returned.
        for (url in candidates.take(3)) {
            try {
                val session = authenticate(url, config.username, config.password)
                validate(session)
                return EmbyCloudSessionResult(session, true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors += e
            }
        }
        if (errors.any { !denied(it) }) throw EmbyCloudRestoreUnavailable()
        return null
    }

    // Runs the action against all routes (at most 3 at a time) and returns the first session,
    // or the collected failures when none succeeded.
    private suspend fun probe(
        candidates: List<String>,
        action: suspend (String) -> EmbySession
    ): Pair<EmbySession?, List<Throwable>> = coroutineScope {
        val permits = Semaphore(3)
        // Capacity equals the job count and each job sends once, so the buffer never fills.
        val results = Channel<Result<EmbySession>>(capacity = candidates.size)

        val jobs = candidates.map { url ->
            launch {
                val outcome = try {
                    Result.success(permits.withPermit { action(url) })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                results.trySend(outcome)
            }
        }

        val errors = mutableListOf<Throwable>()
        try {
            // Receives one outcome per job; the first success returns at once and the finally
            // block cancels the remaining jobs.
            repeat(candidates.size) {
                val outcome = results.receive()
                outcome.getOrNull()?.let { session ->
                    return@coroutineScope session to emptyList()
                }
                errors += requireNotNull(outcome.exceptionOrNull())
            }
            null to errors
        } finally {
            jobs.forEach { it.cancel() }
            results.close()
        }
    }

    /**
     * Only an EmbyApiException with status 401 or 403 counts as denial; network or other errors do
     * not.
     */
    private fun denied(error: Throwable): Boolean =
        error is EmbyApiException && error.statusCode in setOf(401, 403)
}
