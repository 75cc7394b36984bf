/*
 * Handles one fetched page of a catalog sync. It stops if the coroutine was cancelled or active()
 * is false. Otherwise it saves the page to disk and adds the page's entry count to the shared
 * completed counter. It then reports progress on the main thread and decides whether to republish
 * the home.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun EmbyCatalogRepository.savePageAndPublish(
    scope: CoroutineScope,
    active: () -> Boolean,
    session: EmbySession,
    completed: Ref.IntRef,
    pending: List<JSONObject>,
    lastPublished: Ref.LongRef,
    begin: JSONObject,
    ready: JSONObject,
    publish: (EmbyCatalogHome) -> Unit,
    progress: (String) -> Unit,
    entries: List<JSONObject>,
    page: JSONObject,
) {
    scope.ensureActive()
    // Throwing here means nothing is written after active() turns false.
    if (!active()) error("目录账号已切换")
    disk.savePage(session, page)
    // For example, 10 pending entries fetched in pages of 4, 4 and 2 move completed to 4, 8 and
    // then 10, which triggers the final publish.
    completed.element += entries.size
    withContext(Dispatchers.Main) { reportSyncProgress(active, progress, completed, pending) }
    // Publish when finished, or at most every three seconds while syncing.
    if (completed.element == pending.size ||
        System.currentTimeMillis() - lastPublished.element >= 3000
    ) {
        publishHome(session, begin, ready, active, publish)
        lastPublished.element = System.currentTimeMillis()
    }
}
