/*
 * Sends game commands to the portal: toggling auto-start for three game kinds and driving showhand
 * rounds. Each call builds a JSON body and posts it through PortalApi. It then either parses the
 * reply into a GameSnapshot or returns the raw JSON.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.parseGame
import java.util.UUID
import org.json.JSONObject

suspend fun PortalApi.setGameAutoStart(
    kind: GameKind,
    enabled: Boolean,
    amount: Long,
    rounds: Int
): GameSnapshot {
    // Any other GameKind throws IllegalStateException before a request is sent.
    val path = when (kind) {
        GameKind.ZHAJINHUA -> "/api/portal/zhajinhua/auto-start"
        GameKind.SHOWHAND -> "/api/portal/showhand/auto-start"
        GameKind.TENHALF -> "/api/portal/tenhalf/auto-start"
        else -> error("该游戏不支持自动开局")
    }
    val body = JSONObject().put("enabled", enabled).put("amount", amount).put("rounds", rounds)
    return parseGame(post(path, body), kind)
}

suspend fun PortalApi.showhandAction(action: String, amount: Long, roundId: Long, requestKey: String = portalGameRequestKey()): JSONObject {
    val path = when (action) {
        "start" -> "/api/portal/showhand/start"
        "join" -> "/api/portal/showhand/join"
        else -> "/api/portal/showhand/action"
    }
    val body = JSONObject().put("requestKey", requestKey)
    // start sends amount as ante with no roundId, and join sends only roundId. Any other action
    // goes to the action path with action and roundId, and amount is ignored.
    if (action == "start") body.put("ante", amount)
    else if (action == "join") body.put("roundId", roundId)
    else body.put("action", action).put("roundId", roundId)
    return post(path, body)
}

private fun portalGameRequestKey() = "android_" + UUID.randomUUID().toString().replace("-", "")
