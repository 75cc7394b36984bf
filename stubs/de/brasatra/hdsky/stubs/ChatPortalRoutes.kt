/*
 * Routes are registered on a PortalStub and keep their data in named state slots of the stub or of
 * the calling account, each created on first use. All routes therefore share one message list,
 * upload map and red-packet list per stub. Message ids come from one counter shared by every stub
 * in the JVM, and replies are found by id across all rooms. Sending, claiming and creating store a
 * successful answer under the account id and requestKey; a repeated key gets a copy of it and
 * posts, credits or debits nothing again. The long-poll sleeps the handling thread in 100 ms
 * steps.
 */
package de.brasatra.hdsky.stubs

// Portal stand-in: lobby and game-room chat (messages with afterId cursor and waitMs long-poll, send with
// requestKey de-duplication, replies, server commands, random drops), room subscriptions, the command list,
// chat media (catalog, sticker and uploaded image bytes, upload) and red packets (list, detail, claim, create).
// Messages are kept per room in memory; isSelf, myClaimed etc. are worked out for the account that asks.

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** One stored chat message; [json] gives it as the account [viewer] reads it. */
class StubChatMessage(
    val id: Long,
    val sender: PortalAccount?,
    val text: String,
    val room: String,
    val gameKind: String,
    val roundId: Long,
    val replyTo: StubChatMessage?,
    val createdAtMs: Long = System.currentTimeMillis(),
    val kind: String = "text",
    val extra: JSONObject? = null,
) {
    fun json(viewer: PortalAccount?): JSONObject = JSONObject()
        .put("id", id)
        .put("nickname", sender?.nickname ?: "小秘书")
        .put("avatarUrl", "")
        .put("text", text)
        .put("createdAtMs", createdAtMs)
        .put("isSelf", sender != null && sender === viewer)
        .put("isAssistant", sender == null)
        .put("source", "app")
        .put("roomType", room)
        .put("gameKind", gameKind)
        .put("roundId", roundId)
        .put("senderKey", sender?.let { "u${it.id}" } ?: "assistant")
        .put("kind", kind)
        .apply {
            replyTo?.let {
                put("replyTo", JSONObject().put("id", it.id).put("nickname", it.sender?.nickname ?: "小秘书")
                    .put("avatarUrl", "").put("text", it.text).put("isSelf", it.sender != null && it.sender === viewer))
            }
            extra?.keys()?.forEach { key -> put(key, extra.get(key)) }
        }
}

class StubRedPacket(
    val id: Long,
    val creator: PortalAccount,
    val title: String,
    val total: Long,
    val count: Int,
    val expiresAtMs: Long,
) {
    var remaining = total
    var remainingCount = count
    /** account id -> amount, in claim order */
    val claims = LinkedHashMap<Long, Pair<String, Long>>()

    fun json(viewer: PortalAccount?): JSONObject {
        val mine = viewer?.let { claims[it.id] }
        val active = remainingCount > 0 && expiresAtMs > System.currentTimeMillis()
        return JSONObject()
            .put("id", id)
            .put("title", title)
            .put("creatorName", creator.nickname)
            .put("totalAmount", total)
            .put("remainingAmount", remaining)
            .put("totalCount", count)
            .put("remainingCount", remainingCount)
            .put("status", if (active) "active" else "finished")
            .put("expiresAtMs", expiresAtMs)
            .put("canClaim", active && mine == null)
            .put("myClaimed", mine != null)
            .put("myAmount", mine?.second ?: JSONObject.NULL)
            .put("disabledReason", if (mine != null) "你已领取" else if (!active) "红包已领完或已过期" else "")
            .put("claims", JSONArray(claims.values.map { JSONObject().put("name", it.first).put("amount", it.second) }))
    }
}

private val chatIds = AtomicLong(0)

fun PortalStub.chatMessages() = state("chat.messages") { CopyOnWriteArrayList<StubChatMessage>() }
private fun PortalStub.sentByKey() = state("chat.sentByKey") { ConcurrentHashMap<String, JSONObject>() }
private fun PortalStub.uploads() = state("chat.uploads") { ConcurrentHashMap<String, ByteArray>() }
fun PortalStub.redPackets() = state("redPackets") { CopyOnWriteArrayList<StubRedPacket>() }
private fun PortalStub.redPacketKeys() = state("redPackets.keys") { ConcurrentHashMap<String, JSONObject>() }
/** Every n-th message an account sends (the 1st, n+1-th, ...) earns a random drop while the day's quota lasts; 0 = none. */
var PortalStub.chatDropEvery: Int
    get() = state("chat.dropEvery") { intArrayOf(5) }[0]
    set(value) { state("chat.dropEvery") { intArrayOf(5) }[0] = value }

private fun roomKey(roomType: String, gameKind: String, roundId: Long) =
    if (roomType == "game") "game:$gameKind:$roundId" else "lobby"

/** Posts a message as [sender] (null = the assistant) into the lobby or a game room; for tests and notices. */
fun PortalStub.postChat(
    sender: PortalAccount?,
    text: String,
    roomType: String = "lobby",
    gameKind: String = "",
    roundId: Long = 0,
    replyToId: Long = 0,
    kind: String = "text",
    extra: JSONObject? = null,
): StubChatMessage {
    val replyTo = chatMessages().firstOrNull { it.id == replyToId }
    val message = StubChatMessage(chatIds.incrementAndGet(), sender, text, if (roomType == "game") "game" else "lobby",
        gameKind, roundId, replyTo, kind = kind, extra = extra)
    chatMessages() += message
    return message
}

private fun pngBytes(rgb: Int): ByteArray {
    val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 4) for (y in 0 until 4) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

object ChatPortalRoutes : PortalRoutes {
    /** The catalog: two stickers and one Noto GIF (served through the sticker endpoint by its "gif-" id). */
    private val stickers = mapOf("bqb-0123456789abcdef" to 0xFF8800, "bqb-fedcba9876543210" to 0x0088FF)
    private const val GIF_ID = "gif-1f600"

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/chat/messages") { call ->
            val me = call.requireAccount()
            val afterId = call.query["afterId"]?.toLongOrNull() ?: 0L
            val limit = (call.query["limit"]?.toIntOrNull() ?: 80).coerceIn(1, 80)
            val room = roomKey(call.query["roomType"].orEmpty(), call.query["gameKind"].orEmpty(),
                call.query["roundId"]?.toLongOrNull() ?: 0L)
            val waitMs = (call.query["waitMs"]?.toLongOrNull() ?: 0L).coerceIn(0, 25_000)
            fun inRoom() = stub.chatMessages().filter { roomKey(it.room, it.gameKind, it.roundId) == room }
            // Long-poll: hold the answer until a newer message arrives or waitMs passes.
            val until = System.currentTimeMillis() + waitMs
            while (afterId > 0 && inRoom().none { it.id > afterId } && System.currentTimeMillis() < until) Thread.sleep(100)
            val all = inRoom()
            val newer = all.filter { it.id > afterId }
            val page = newer.takeLast(limit)
            call.ok {
                put("chat", JSONObject()
                    .put("messages", JSONArray(page.map { it.json(me) }))
                    .put("selfNickname", me.nickname)
                    .put("lastMessageId", all.maxOfOrNull { it.id } ?: afterId)
                    .put("hasMore", newer.size > page.size)
                    .put("refreshedAtMs", System.currentTimeMillis()))
            }
        }

        stub.route("POST", "/api/portal/chat/messages") { call ->
            val me = call.requireAccount()
            val body = call.body
            val text = body.optString("text").trim()
            val key = body.optString("requestKey")
            if (text.isEmpty()) throw PortalFail(400, "请输入聊天内容", "empty")
            if (text.length > 240) throw PortalFail(400, "消息最多 240 字", "too_long")
            if (key.isBlank()) throw PortalFail(400, "缺少请求编号", "missing_request_key")
            // The same requestKey answers with the stored result and posts nothing again.
            stub.sentByKey()["${me.id}:$key"]?.let { return@route call.ok(JSONObject(it.toString())) }
            val result = JSONObject()
            if (text.startsWith("/")) {
                val parts = text.split(Regex("\\s+"))
                when (parts[0].lowercase()) {
                    "/tip" -> {
                        val uid = parts.getOrNull(1)?.toLongOrNull()
                        val amount = parts.getOrNull(2)?.toLongOrNull()
                        if (uid == null || amount == null || amount <= 0) throw PortalFail(400, "用法：/tip UID 金额", "usage")
                        if (me.balance < amount) throw PortalFail(400, "余额不足", "insufficient_balance")
                        val target = stub.accountForUid(uid)
                        me.credit(-amount, "聊天转账给 ${target.nickname}")
                        target.credit(amount, "来自 ${me.nickname} 的聊天转账")
                        result.put("transfer", JSONObject().put("amount", amount).put("recipientNickname", target.nickname)
                            .put("fee", 0).put("message", "已转账 $amount 银元给 ${target.nickname}"))
                    }
                    else -> throw PortalFail(400, "未知指令 ${parts[0]}", "unknown_command")
                }
            }
            val message = stub.postChat(me, text, body.optString("roomType"), body.optString("gameKind"),
                body.optLong("roundId"), body.optLong("replyToMessageId"))
            result.put("message", message.json(me))
            val every = stub.chatDropEvery
            val sent = me.state("chat.sentCount") { AtomicLong(0) }.incrementAndGet()
            val amount = 8L
            if (every > 0 && (sent - 1) % every == 0L && CoreWalletRoutes.takeDrop(me, amount)) {
                me.credit(amount, "聊天随机掉落")
                result.put("randomDrop", JSONObject().put("eventKey", "chat-drop-${me.id}-$sent").put("amount", amount)
                    .put("bonusAmount", 0).put("message", "第 $sent 条发言"))
            }
            stub.sentByKey()["${me.id}:$key"] = result
            call.ok(JSONObject(result.toString()))
        }

        stub.route("POST", "/api/portal/chat/subscription") { call ->
            val me = call.requireAccount()
            val room = roomKey("game", call.body.optString("gameKind"), call.body.optLong("roundId"))
            val enabled = call.body.optBoolean("enabled")
            val rooms = me.state("chat.subscriptions") { ConcurrentHashMap.newKeySet<String>() }
            if (enabled) rooms += room else rooms -= room
            call.ok { put("subscribed", room in rooms) }
        }

        stub.route("GET", "/api/portal/chat/commands") { call ->
            call.requireAccount()
            call.ok {
                put("commands", JSONArray()
                    .put(JSONObject().put("command", "/red").put("description", "发红包：/red 金额 数量 [标题]"))
                    .put(JSONObject().put("command", "/lottery").put("description", "打开抽奖"))
                    .put(JSONObject().put("command", "/tip").put("description", "转账：/tip UID 金额")))
            }
        }

        stub.route("GET", "/api/portal/chat/media/catalog") { call ->
            call.requireAccount()
            val items = JSONArray()
            stickers.keys.forEach { id ->
                items.put(JSONObject().put("id", id).put("type", "sticker").put("url", "/api/portal/chat/media/sticker?id=$id")
                    .put("sourceUrl", "").put("attribution", "stand-in"))
            }
            items.put(JSONObject().put("id", GIF_ID).put("type", "gif")
                .put("url", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f600/512.gif")
                .put("sourceUrl", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f600/512.gif").put("attribution", "Noto Emoji"))
            call.ok { put("items", items) }
        }

        stub.route("GET", "/api/portal/chat/media/sticker") { call ->
            call.requireAccount()
            val id = call.query["id"].orEmpty()
            val colour = stickers[id] ?: if (id == GIF_ID) 0xFFDD00 else throw PortalFail(404, "素材不存在", "not_found")
            PortalReply(200, pngBytes(colour), "image/png")
        }

        stub.route("GET", "/api/portal/chat/media/file") { call ->
            call.requireAccount()
            val bytes = stub.uploads()[call.query["id"].orEmpty()] ?: throw PortalFail(404, "图片已过期或不存在", "not_found")
            PortalReply(200, bytes, "image/png")
        }

        stub.route("POST", "/api/portal/chat/media/upload") { call ->
            call.requireAccount()
            val bytes = runCatching { Base64.getDecoder().decode(call.body.optString("data")) }.getOrNull()
                ?: throw PortalFail(400, "图片数据无效", "invalid_image")
            if (bytes.isEmpty() || bytes.size > 4 * 1024 * 1024) throw PortalFail(400, "图片最大 4 MB", "too_large")
            if (runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() == null) throw PortalFail(400, "图片数据无效", "invalid_image")
            val id = stub.token(16)
            stub.uploads()[id] = bytes
            call.ok { put("text", "[图片:$id]") }
        }

        stub.route("GET", "/api/portal/red-packets") { call ->
            val me = call.requireAccount()
            val id = call.query["id"]?.toLongOrNull() ?: 0L
            call.ok {
                put("serverTimeMs", System.currentTimeMillis())
                if (id > 0) {
                    val packet = stub.redPackets().firstOrNull { it.id == id } ?: throw PortalFail(404, "红包不存在", "not_found")
                    put("packet", packet.json(me))
                } else {
                    put("packets", JSONArray(stub.redPackets().map { it.json(me) }))
                }
            }
        }

        stub.route("POST", "/api/portal/red-packets/claim") { call ->
            val me = call.requireAccount()
            val key = call.body.optString("requestKey")
            if (key.isBlank()) throw PortalFail(400, "缺少请求编号", "missing_request_key")
            stub.redPacketKeys()["claim:${me.id}:$key"]?.let { return@route call.ok(JSONObject(it.toString())) }
            val packet = stub.redPackets().firstOrNull { it.id == call.body.optLong("id") }
                ?: throw PortalFail(404, "红包不存在", "not_found")
            val result = synchronized(packet) {
                when {
                    packet.claims.containsKey(me.id) -> JSONObject().put("code", "already_claimed").put("message", "你已领取过这个红包")
                    packet.remainingCount <= 0 || packet.expiresAtMs <= System.currentTimeMillis() ->
                        JSONObject().put("code", "finished").put("message", "红包已领完或已过期")
                    else -> {
                        // Even split; the last share takes what is left.
                        val amount = if (packet.remainingCount == 1) packet.remaining else packet.remaining / packet.remainingCount
                        packet.remaining -= amount
                        packet.remainingCount -= 1
                        packet.claims[me.id] = me.nickname to amount
                        me.credit(amount, "领取红包「${packet.title}」")
                        JSONObject().put("code", "ok").put("message", "领取成功 +$amount 银元")
                    }
                }
            }.put("packet", packet.json(me))
            stub.redPacketKeys()["claim:${me.id}:$key"] = result
            call.ok(JSONObject(result.toString()))
        }

        stub.route("POST", "/api/portal/red-packets/create") { call ->
            val me = call.requireAccount()
            val body = call.body
            val key = body.optString("requestKey")
            if (key.isBlank()) throw PortalFail(400, "缺少请求编号", "missing_request_key")
            stub.redPacketKeys()["create:${me.id}:$key"]?.let { return@route call.ok(JSONObject(it.toString())) }
            val amount = body.optLong("amount")
            val count = body.optInt("count")
            if (amount <= 0 || count <= 0) throw PortalFail(400, "红包金额和数量必须是正整数", "invalid_amount")
            if (amount < count) throw PortalFail(400, "每个红包至少 1 银元", "invalid_amount")
            if (me.balance < amount) throw PortalFail(400, "余额不足", "insufficient_balance")
            me.credit(-amount, "发红包")
            val packet = StubRedPacket(stub.redPackets().size + 1L, me, body.optString("title").trim(), amount, count,
                System.currentTimeMillis() + 24 * 3600_000L)
            stub.redPackets() += packet
            val result = JSONObject().put("code", "ok").put("message", "红包已发出").put("packet", packet.json(me))
            stub.redPacketKeys()["create:${me.id}:$key"] = result
            call.ok(JSONObject(result.toString()))
        }
    }
}
