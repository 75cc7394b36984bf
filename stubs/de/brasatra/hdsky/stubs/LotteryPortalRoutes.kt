/*
 * StubLottery keeps each lottery's mutable state, and json(me) builds one viewer's view of it,
 * deriving the can* flags and the visibility from status, membership and creator identity.
 * createLottery takes the silver total of all prize shares from the creator's balance up front,
 * and cancel credits that same total back. draw credits each silver winner and returns the silver
 * of shares left without a participant: with one 100-silver prize of count 3 and two participants,
 * 300 is held, 200 paid out and 100 refunded. Results are stored under the account id joined with
 * the requestKey, so a repeated key returns a copy of the stored JSON before any state changes,
 * and the visible list reports a receipt only for a stored key. Actions run inside
 * synchronized(lottery), a join that reaches targetCount on a non-manual lottery draws at once,
 * and a settled lottery stays visible to a winner until they confirm receipt and to its creator
 * until they mark it done.
 */
package de.brasatra.hdsky.stubs

// Portal stand-in: lotteries (visible list with action receipts, record pages with cursors, detail, the
// actions join / leave / draw / cancel / creatorDone / received, prize-code claims) and the three calls the
// lottery creation page makes through the app (context, poster, create). Every write is de-duplicated by its
// requestKey. Winners are the earliest participants, one per prize share.

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubLotteryPrize(val type: String, val name: String, val count: Int, val amount: Long, val instructions: String)

class StubLotteryWinner(val id: Long, val account: PortalAccount, val prize: StubLotteryPrize) {
    var code: String? = null
}

class StubLottery(
    val id: Long,
    val creator: PortalAccount,
    val title: String,
    val description: String,
    val prizes: List<StubLotteryPrize>,
    val minimumCount: Int,
    val targetCount: Int,
    val deadlineMs: Long,
    val manual: Boolean,
    val shortagePolicy: String,
    val keyword: String,
) {
    var status = "published"
    val participants = CopyOnWriteArrayList<PortalAccount>()
    val winners = CopyOnWriteArrayList<StubLotteryWinner>()
    var creatorDone = false
    val received: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    val ended get() = status == "settled" || status == "cancelled"

    fun visibleTo(me: PortalAccount): Boolean = !ended ||
        (status == "settled" && winners.any { it.account === me } && me.id !in received) ||
        (creator === me && status == "settled" && !creatorDone)

    fun json(me: PortalAccount): JSONObject {
        val joined = participants.any { it === me }
        val isCreator = creator === me
        val isWinner = winners.any { it.account === me }
        return JSONObject()
            .put("id", id).put("title", title).put("status", status).put("description", description)
            .put("creatorName", creator.nickname).put("posterUrl", "")
            .put("prizes", JSONArray(prizes.map {
                JSONObject().put("type", it.type).put("name", it.name).put("count", it.count).put("amount", it.amount)
                    .put("instructions", it.instructions)
            }))
            .put("winners", JSONArray(winners.map {
                JSONObject().put("id", it.id).put("name", it.account.nickname).put("prizeName", it.prize.name)
                    .put("amount", it.prize.amount).put("fulfillment", if (it.prize.type == "silver") "已发放" else "待领取")
                    .put("isSelf", it.account === me).put("canClaimCode", it.account === me && it.prize.type == "code")
            }))
            .put("keyword", keyword).put("participantCount", participants.size).put("minimumCount", minimumCount)
            .put("targetCount", targetCount).put("deadlineMs", deadlineMs).put("publishAtMs", 0).put("manual", manual)
            .put("shortagePolicy", shortagePolicy).put("claimDays", 7)
            .put("conditions", JSONObject().put("activeDays", 0).put("messages", 0).put("memberDays", 0)
                .put("allowListCount", 0).put("groups", JSONArray()))
            .put("joined", joined).put("isCreator", isCreator).put("isWinner", isWinner)
            .put("creatorDone", creatorDone).put("received", me.id in received).put("visible", visibleTo(me))
            .put("canJoin", status == "published" && !joined && !isCreator)
            .put("canLeave", status == "published" && joined)
            .put("canDraw", isCreator && status == "published" && (manual || participants.size >= minimumCount))
            .put("canCancel", isCreator && status == "published")
            .put("reason", if (isCreator && status == "published" && participants.size < minimumCount) "报名人数未达到最低有效人数" else "")
            .put("hasBenefit", false)
    }
}

fun PortalStub.lotteries() = state("lotteries") { CopyOnWriteArrayList<StubLottery>() }
private fun PortalStub.lotteryKeys() = state("lotteries.keys") { ConcurrentHashMap<String, JSONObject>() }

/** Makes a lottery from a creation spec as the page sends it; for the create call and for tests. */
fun PortalStub.createLottery(creator: PortalAccount, spec: JSONObject): StubLottery {
    val title = spec.optString("title").trim()
    if (title.isEmpty()) throw PortalFail(400, "请填写抽奖标题", "invalid_spec")
    val prizes = (0 until (spec.optJSONArray("prizes")?.length() ?: 0)).map { index ->
        val prize = spec.getJSONArray("prizes").getJSONObject(index)
        StubLotteryPrize(prize.optString("type", "silver"), prize.optString("name"), prize.optInt("count", 1).coerceAtLeast(1),
            prize.optLong("amount"), prize.optString("instructions"))
    }
    if (prizes.isEmpty()) throw PortalFail(400, "至少设置一个奖项", "invalid_spec")
    val silver = prizes.filter { it.type == "silver" }.sumOf { it.amount * it.count }
    if (creator.balance < silver) throw PortalFail(400, "余额不足，无法托管奖金", "insufficient_balance")
    if (silver > 0) creator.credit(-silver, "托管抽奖奖金「$title」")
    val id = lotteries().size + 1L
    return StubLottery(id, creator, title, spec.optString("description"), prizes,
        spec.optInt("minimumCount", 1), spec.optInt("targetCount"),
        spec.optLong("deadlineMs", System.currentTimeMillis() + 24 * 3600_000L), spec.optBoolean("manual"),
        spec.optString("shortagePolicy", "cancel"), spec.optString("keyword").ifBlank { "抽奖#$id" })
        .also { lotteries() += it }
}

object LotteryPortalRoutes : PortalRoutes {
    private const val PAGE = 10

    private fun draw(lottery: StubLottery) {
        var next = 1L
        val shares = lottery.prizes.flatMap { prize -> List(prize.count) { prize } }
        lottery.participants.zip(shares).forEach { (account, prize) ->
            lottery.winners += StubLotteryWinner(lottery.id * 1000 + next++, account, prize)
            if (prize.type == "silver" && prize.amount > 0) account.credit(prize.amount, "抽奖中奖「${lottery.title}」")
        }
        // Silver shares nobody won go back to the creator.
        val unused = shares.drop(lottery.participants.size).filter { it.type == "silver" }.sumOf { it.amount }
        if (unused > 0) lottery.creator.credit(unused, "抽奖未分配奖金退款")
        lottery.status = "settled"
    }

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/lotteries") { call ->
            val me = call.requireAccount()
            val all = stub.lotteries()
            when (val kind = call.query["kind"].orEmpty()) {
                "visible" -> call.ok {
                    put("items", JSONArray(all.filter { it.visibleTo(me) }.map { it.json(me) }))
                    call.query["requestKey"]?.let { key ->
                        val done = stub.lotteryKeys()["${me.id}:$key"]
                        if (done != null) put("actionReceipt", JSONObject().put("done", true).put("error", ""))
                    }
                }
                "created", "participated", "won" -> {
                    val rows = all.filter {
                        when (kind) {
                            "created" -> it.creator === me
                            "participated" -> it.participants.any { p -> p === me }
                            else -> it.winners.any { w -> w.account === me }
                        }
                    }.sortedByDescending { it.id }
                    val cursor = call.query["cursor"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                    val page = rows.drop(cursor).take(PAGE)
                    val next = if (cursor + page.size < rows.size) cursor + page.size else 0
                    call.ok { put("items", JSONArray(page.map { it.json(me) })).put("nextCursor", next) }
                }
                else -> throw PortalFail(400, "无效的列表类型", "invalid_kind")
            }
        }

        stub.route("GET", "/api/portal/lotteries/context") { call ->
            val me = call.requireAccount()
            call.ok { put("nickname", me.nickname).put("balance", me.balance).put("maxPrizes", 5) }
        }

        stub.route("POST", "/api/portal/lotteries/poster") { call ->
            call.requireAccount()
            val name = call.body.optString("name", "poster").ifBlank { "poster" }
            call.ok { put("url", "/api/lottery-form/poster?name=$name") }
        }

        stub.route("POST", "/api/portal/lotteries") { call ->
            val me = call.requireAccount()
            val key = call.body.optString("requestKey")
            val spec = call.body.optJSONObject("spec") ?: throw PortalFail(400, "缺少抽奖设置", "invalid_spec")
            if (key.isBlank()) throw PortalFail(400, "缺少请求编号", "missing_request_key")
            stub.lotteryKeys()["${me.id}:$key"]?.let { return@route call.ok(JSONObject(it.toString())) }
            val lottery = stub.createLottery(me, spec)
            val result = JSONObject().put("id", lottery.id).put("lottery", lottery.json(me)).put("message", "抽奖已发布")
            stub.lotteryKeys()["${me.id}:$key"] = result
            call.ok(JSONObject(result.toString()))
        }

        stub.route("GET", "/api/portal/lotteries/*") { call ->
            val me = call.requireAccount()
            val lottery = stub.lotteries().firstOrNull { it.id == call.rest.toLongOrNull() }
                ?: throw PortalFail(404, "抽奖不存在", "not_found")
            call.ok { put("lottery", lottery.json(me)) }
        }

        stub.route("POST", "/api/portal/lotteries/*") { call ->
            val me = call.requireAccount()
            val (idText, action) = call.rest.split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val lottery = stub.lotteries().firstOrNull { it.id == idText.toLongOrNull() }
                ?: throw PortalFail(404, "抽奖不存在", "not_found")
            val key = call.body.optString("requestKey")
            if (key.isBlank()) throw PortalFail(400, "缺少请求编号", "missing_request_key")
            stub.lotteryKeys()["${me.id}:$key"]?.let { return@route call.ok(JSONObject(it.toString())) }
            val result = synchronized(lottery) {
                if (action == "claimCode") {
                    val winner = lottery.winners.firstOrNull { it.id == call.body.optLong("winnerId") && it.account === me }
                        ?: throw PortalFail(403, "只能领取自己的奖品", "forbidden")
                    if (winner.prize.type != "code") throw PortalFail(400, "该奖品无需领取密钥", "not_code")
                    // One code per winner, the same on every claim.
                    val code = winner.code ?: "CODE-${lottery.id}-${winner.id}-${stub.token(4)}".also { winner.code = it }
                    return@synchronized JSONObject().put("code", code).put("prizeName", winner.prize.name)
                        .put("instructions", winner.prize.instructions)
                }
                val message = when (action) {
                    "join" -> {
                        if (lottery.status != "published") throw PortalFail(409, "抽奖不在报名中", "not_open")
                        if (lottery.creator === me) throw PortalFail(403, "不能参与自己发布的抽奖", "creator")
                        if (lottery.participants.none { it === me }) lottery.participants += me
                        if (!lottery.manual && lottery.targetCount > 0 && lottery.participants.size >= lottery.targetCount) draw(lottery)
                        "报名成功"
                    }
                    "leave" -> {
                        if (lottery.status != "published") throw PortalFail(409, "抽奖不在报名中", "not_open")
                        lottery.participants.removeIf { it === me }
                        "已退出报名"
                    }
                    "draw" -> {
                        if (lottery.creator !== me) throw PortalFail(403, "只有发布者可以开奖", "forbidden")
                        if (lottery.status != "published") throw PortalFail(409, "抽奖已结束", "ended")
                        draw(lottery)
                        "已开奖"
                    }
                    "cancel" -> {
                        if (lottery.creator !== me) throw PortalFail(403, "只有发布者可以取消", "forbidden")
                        if (lottery.status != "published") throw PortalFail(409, "抽奖已结束", "ended")
                        val silver = lottery.prizes.filter { it.type == "silver" }.sumOf { it.amount * it.count }
                        if (silver > 0) me.credit(silver, "取消抽奖退款「${lottery.title}」")
                        lottery.status = "cancelled"
                        "已取消，托管银元已退回"
                    }
                    "creatorDone" -> {
                        if (lottery.creator !== me || !lottery.ended) throw PortalFail(409, "当前不能标记发奖完成", "invalid_state")
                        lottery.creatorDone = true
                        "已标记发奖完成"
                    }
                    "received" -> {
                        if (lottery.winners.none { it.account === me } || !lottery.ended) throw PortalFail(409, "当前不能确认收到", "invalid_state")
                        lottery.received += me.id
                        "已确认收到"
                    }
                    else -> throw PortalFail(404, "未知操作", "not_found")
                }
                JSONObject().put("message", message).put("lottery", lottery.json(me))
            }
            stub.lotteryKeys()["${me.id}:$key"] = result
            call.ok(JSONObject(result.toString()))
        }
    }
}
