/*
 * When active() is true, reports progress as the completed count over the pending count, for
 * example 3/10.
 */
package de.brasatra.hdsky.data

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun reportSyncProgress(
    active: () -> Boolean,
    progress: (String) -> Unit,
    completed: Ref.IntRef,
    pending: List<JSONObject>,
) {
    if (active()) progress("目录同步 ${completed.element}/${pending.size}")
}
