/*
 * Turns portal red-packet JSON into ChatRedPacket and RedPacketResponse objects, and adds list and
 * claim calls on PortalApi. Both calls run the reply through parseRedPacketResponse, which parses
 * a packets array and an optional single packet.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

/**
 * Only id is required, since getLong throws when it is missing. status prefers the boolean active,
 * mapped to active or closed, over the status string. claimed prefers myClaimed; without it,
 * claimed is true only when myAmount is present and non-null.
 */
fun parseRedPacket(value: JSONObject): ChatRedPacket =
    ChatRedPacket(
        id = value.getLong("id"),
        title = value.optString("title").ifBlank { "拼手气红包" },
        creator = value.optString("creator", value.optString("creatorName", "社区用户")),
        total = value.optLong("totalAmount"),
        remaining = value.optLong("remainingAmount"),
        count = value.optInt("totalCount"),
        remainingCount = value.optInt("remainingCount"),
        status = if (value.has("active")) if (value.optBoolean("active")) "active" else "closed" else value.optString("status"),
        expiresAt = value.optLong("expiresAtMs"),
        canClaim = value.optBoolean("canClaim"),
        claimed = if (value.has("myClaimed")) value.optBoolean("myClaimed") else !value.isNull("myAmount"),
        myAmount = value.optLong("myAmount"),
        reason = value.optString("disabledReason"),
        claims = value.optJSONArray("claims")?.let { claims ->
            List(claims.length()) { index ->
                val item = claims.getJSONObject(index)
                // Each claim becomes a label-to-amount pair, falling back to name and then a
                // default when label is absent.
                item.optString("label", item.optString("name", "社区用户")) to item.optLong("amount")
            }
        }.orEmpty()
    )

fun parseRedPacketResponse(root: JSONObject): RedPacketResponse {
    val packets = root.optJSONArray("packets")
    return RedPacketResponse(
        packets = packets?.let { array -> List(array.length()) { parseRedPacket(array.getJSONObject(it)) } }.orEmpty(),
        packet = root.optJSONObject("packet")?.let(::parseRedPacket),
        serverTime = root.optLong("serverTimeMs"),
        code = root.optString("code"),
        message = root.optString("message")
    )
}

/**
 * An id of 0 or less lists packets, while a positive id is sent as the id query parameter.
 */
suspend fun PortalApi.redPackets(id: Long = 0): RedPacketResponse =
    parseRedPacketResponse(get("/api/portal/red-packets" + if (id > 0) "?id=$id" else "") as JSONObject)

suspend fun PortalApi.claimRedPacket(id: Long, key: String): RedPacketResponse =
    parseRedPacketResponse(post("/api/portal/red-packets/claim", redPacketClaimBody(id, key)))

internal fun redPacketClaimBody(id: Long, key: String): JSONObject =
    JSONObject().put("id", id).put("requestKey", key)
