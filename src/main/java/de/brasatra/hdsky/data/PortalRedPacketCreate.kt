/*
 * Turns a "/red amount count [title]" chat command into a red-packet creation request and posts
 * it. Before posting, the request body is saved per bound account, so an unclear result can be
 * retried with the same body and key. A process-wide mutex allows only one creation at a time.
 * While a saved request exists, any different command is rejected. The saved entry is removed on
 * status 400, 403, 404 or 429, and on any response other than "processing".
 */
package de.brasatra.hdsky.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private val createMutex = Mutex()

/**
 * Only the first whitespace-separated token is checked, ignoring case, so "/RED 10 2" matches and
 * "/redx 10 2" does not.
 */
internal fun isRedPacketCommand(text: String): Boolean =
    text.trim().split(Regex("\\s+"), limit = 2).firstOrNull().equals("/red", true)

internal fun redPacketCreateBody(text: String, key: String): JSONObject {
    // With limit 4 the title keeps its inner spaces: "/red 100 5 happy new year" gives ["/red",
    // "100", "5", "happy new year"].
    val parts = text.trim().split(Regex("\\s+"), limit = 4)
    require(parts.size >= 3 && isRedPacketCommand(text)) { "用法：/red 金额 数量 [标题]" }
    val amount = parts[1].toLongOrNull()
    val count = parts[2].toIntOrNull()
    // 9007199254740991 is the largest integer a JSON number keeps exactly (2^53 - 1).
    require(amount != null && amount > 0 && amount <= 9007199254740991L && count != null && count > 0) {
        "红包金额和数量必须是正整数"
    }
    // A missing title is sent as an empty string.
    return JSONObject()
        .put("amount", amount).put("count", count).put("title", parts.getOrElse(3) { "" })
        .put("text", text).put("requestKey", key)
}

internal suspend fun PortalApi.createChatRedPacket(text: String, key: String): RedPacketResponse =
    createMutex.withLock {
        val uid = session().account.hdskyUid.takeIf { it > 0 } ?: throw IllegalArgumentException("请先登录并绑定 HDSky 账户")
        val storageKey = "$redPacketServerKey:$uid.pending"
        val pending = redPacketPreferences.getString(storageKey, null)?.let(::JSONObject)
        require(pending == null || pending.optString("text") == text) { "上一笔红包结果待确认，请先重试原指令" }
        // On a retry the saved body is reused, so the key from the first attempt is sent and the
        // new key is ignored.
        val body = pending ?: redPacketCreateBody(text, key)
        // The synchronous commit stores the body before the request starts, so a crash during the
        // post still leaves it for a retry.
        check(redPacketPreferences.edit().putString(storageKey, body.toString()).commit()) {
            "无法保存红包请求，请检查设备空间"
        }
        val response = try {
            parseRedPacketResponse(post("/api/portal/red-packets/create", body))
        } catch (error: PortalApiException) {
            // Any other status keeps the saved request so the same command can be retried.
            if (error.statusCode in listOf(400, 403, 404, 429)) {
                redPacketPreferences.edit().remove(storageKey).commit()
            }
            throw error
        }
        // While the server is still processing, the stored request stays so a retry
        // submits the same body and key instead of a different red packet.
        if (response.code != "processing") {
            redPacketPreferences.edit().remove(storageKey).commit()
        }
        // A "processing" response also throws here, but its saved request is kept.
        check(response.code == "ok") { response.message.ifBlank { "红包结果待确认，请重试原指令" } }
        response
    }
