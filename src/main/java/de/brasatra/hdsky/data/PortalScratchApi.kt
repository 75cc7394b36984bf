/*
 * Wraps the portal's scratch-card and game-drop endpoints. Each function checks its arguments,
 * builds a query string or JSON body, and calls PortalApi get or post. The response JSON then goes
 * to a model parser. A failed require throws IllegalArgumentException before any request is sent.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameDropLedgerRow
import de.brasatra.hdsky.model.ScratchHistoryPage
import de.brasatra.hdsky.model.ScratchSnapshot
import de.brasatra.hdsky.model.parseGameDrops
import de.brasatra.hdsky.model.parseScratch
import de.brasatra.hdsky.model.parseScratchHistory
import org.json.JSONObject

suspend fun PortalApi.scratch(): ScratchSnapshot =
    parseScratch(get("/api/portal/scratch"))

suspend fun PortalApi.scratchHistory(period: String, cursor: String? = null): ScratchHistoryPage {
    require(period in setOf("today", "history"))
    // The cursor must be one or more digits, so it cannot add extra query parameters. An empty
    // string fails.
    require(cursor == null || cursor.matches(Regex("[0-9]+")))
    val query = if (cursor == null) "" else "&cursor=$cursor"
    return parseScratchHistory(get("/api/portal/scratch/history?period=$period$query"))
}
suspend fun PortalApi.scratchAction(
    action: String,
    cardId: Long?,
    position: Int?,
): ScratchSnapshot = parseScratch(post("/api/portal/scratch", scratchActionBody(action, cardId, position)))

/**
 * Every action except "start" needs a positive cardId, and only "reveal" needs a position from 1
 * to 9. For example ("reveal", 7, 3) gives {"action":"reveal","cardId":7,"position":3}, while
 * "all" ignores position.
 */
internal fun scratchActionBody(action: String, cardId: Long?, position: Int?): JSONObject {
    require(action in setOf("start", "reveal", "all", "abandon"))
    val body = JSONObject().put("action", action)
    if (action != "start") {
        require(cardId != null && cardId > 0)
        body.put("cardId", cardId)
    }
    if (action == "reveal") {
        require(position != null && position in 1..9)
        body.put("position", position)
    }
    return body
}

suspend fun PortalApi.gameDrops(afterId: Long?): List<GameDropLedgerRow> {
    // A null afterId leaves out the parameter, and a negative one is raised to 0.
    val query = afterId?.let { "&afterId=${it.coerceAtLeast(0)}" } ?: ""
    return parseGameDrops(get("/api/portal/wallet/ledger?gameDrops=1$query"))
}
