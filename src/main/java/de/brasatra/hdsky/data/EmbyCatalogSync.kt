/*
 * Runs one Emby catalog sync against the portal. It begins a sync, or reuses a cached bootstrap
 * response for the same session, then polls until the server reports ready and stores the manifest
 * content on disk in batches of eight. Partial and final home views are published as it goes.
 * Progress and publish callbacks run on the main dispatcher and are skipped once active() returns
 * false. The sync token is shared by the retry path and the finally block, which closes it. Portal
 * failures with status 410, 502, 503 or 504 restart the whole flow, for up to three attempts.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CoroutineScope.syncCatalog(
    repository: EmbyCatalogRepository,
    active: () -> Boolean,
    session: EmbySession,
    publish: (EmbyCatalogHome) -> Unit,
    progress: (String) -> Unit
) {
    // An empty token means there is no open sync to close, and both the retry path and finally
    // check for that.
    var syncToken = ""
    try {
        for (attempt in 0 until 3) {
            try {
                ensureActive()
                if (!active()) return
                withContext(Dispatchers.Main) { if (active()) progress("Emby 目录同步中") }
                // The cached bootstrap response is cleared as soon as it is taken, so a retry
                // always posts a fresh begin request.
                val response = repository.bootstrapResponse
                    ?.takeIf { repository.bootstrapSession == session }
                    ?.also { repository.bootstrapResponse = null }
                    ?: repository.portal.post(
                        "/api/portal/emby/catalog-sync",
                        repository.credentials(session).put("phase", "begin")
                    )
                syncToken = response.getString("syncToken")
                repository.disk.bind(session, response.getString("serverKey"))
                repository.disk.bootstrap(session, response)
                var status: JSONObject? = null
                // Polls up to 600 times with a one-second delay, so it waits about ten minutes
                // before the timeout error below.
                for (poll in 0 until 600) {
                    ensureActive()
                    if (!active()) return
                    val polled = repository.request("status", syncToken)
                    if (polled.optBoolean("ready")) {
                        status = polled
                        break
                    }
                    delay(1_000)
                }
                val ready = status ?: error("目录准备超时")
                val targets = repository.disk.reconcile(session, ready)
                repository.snapshots = emptyList()
                repository.publishHome(session, response, ready, active, publish)
                var loaded = 0
                var publishedAt = System.currentTimeMillis()
                downloadCatalogPages(
                    targets.chunked(8),
                    { batch ->
                        repository.request(
                            "manifests",
                            syncToken,
                            JSONArray(batch.map { target -> target.getString("key") })
                        )
                    },
                    { batch, steps ->
                        ensureActive()
                        batch.forEach { target ->
                            val key = target.getString("key")
                            val content = steps.optJSONObject(key)?.optString("content")
                            // Missing or blank content for any key fails the attempt with a plain
                            // error, not a PortalApiException, so it is not retried and ends in
                            // the generic catch.
                            if (content.isNullOrBlank()) error("目录分片获取失败")
                            repository.disk.storeStagedContent(session, key, content, target)
                        }
                        loaded += batch.size
                        val now = System.currentTimeMillis()
                        // Publishes at most once every two seconds, and always after the last
                        // batch. For example, batches finishing at 0.5 s, 1.8 s and 2.3 s trigger
                        // a publish only at 2.3 s.
                        if (loaded == targets.size || now - publishedAt >= 2_000L) {
                            publishedAt = now
                            repository.publishHome(session, response, ready, active, publish)
                        }
                        withContext(Dispatchers.Main) {
                            if (active()) progress("Emby 目录 ${loaded}/${targets.size}")
                        }
                    }
                )
                val folded = repository.buildHome(response, ready, session)
                repository.disk.finish(session, folded)
                repository.lastSync = System.currentTimeMillis()
                val home = repository.parseHome(folded, session)
                withContext(Dispatchers.Main) {
                    if (active()) {
                        publish(home)
                        progress("Emby 目录同步完成")
                    }
                }
                return
            } catch (error: PortalApiException) {
                // Only transient server states are retried, and never after the last attempt.
                if (error.statusCode !in setOf(410, 502, 503, 504) || attempt == 2) throw error
                // Closes the abandoned token before retrying, and ignores any close failure.
                if (syncToken.isNotBlank()) runCatching { repository.request("close", syncToken) }
                syncToken = ""
                // Backs off for 3 s after the first attempt and 6 s after the second, because the
                // third attempt rethrows.
                delay((attempt + 1) * 3_000L)
            }
        }
    } catch (error: CancellationException) {
        // Rethrows cancellation so the generic Exception catch below cannot swallow it.
        throw error
    } catch (error: Exception) {
        // Timeouts, bad content and exhausted retries become a progress message instead of
        // propagating.
        withContext(Dispatchers.Main) { if (active()) progress(error.message ?: "加载失败") }
    } finally {
        // Flushes pending disk writes on every exit, including an early return when the sync is no
        // longer active.
        repository.disk.flushPending(session)
        // NonCancellable lets the close still run after cancellation. A failed close is tried once
        // more unless the portal answered 410.
        if (syncToken.isNotBlank()) withContext(NonCancellable) {
            runCatching { repository.request("close", syncToken) }.onFailure { error ->
                if (!(error is PortalApiException && error.statusCode == 410)) {
                    runCatching { repository.request("close", syncToken) }
                }
            }
        }
    }
}
