/*
 * Answers four portal routes from two shared in-memory states: one life holding a vote per
 * account, and one drop round of six buttons, each claimable once. The activities route returns
 * the snapshot; with afterRevision and wait=1 it polls every 50 ms, for up to 2 s, until the
 * global revision passes that value. Vote and claim need a non-blank requestKey and replay the
 * stored result for a repeated account:key pair. Otherwise they check the lifeId and session or
 * the roundId, credit the account (5 per new vote, 10 times the button number per claim, so b3
 * pays 30), bump the revision and store the result.
 */
package de.brasatra.hdsky.stubs

// Portal stand-in: the secretary ("小秘") — one shared life that moves on by votes (snapshot with revision and
// afterRevision/wait long-poll, vote, archive of past chapters) and the "守财奴雨" drop round whose buttons are
// claimed first come, first served. Votes and claims are de-duplicated by requestKey and credit the wallet.

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** The shared life; [age] and [attributes] drive stage and mood on the client. */
class StubSecretaryLife {
    val lifeId = "life-1"
    var session = 1
    var age = 24
    val attributes = linkedMapOf("health" to 80, "pressure" to 40, "wealth" to 50)
    var expiresAtMs = System.currentTimeMillis() + 10 * 60_000L
    val votes = ConcurrentHashMap<Long, String>()
    val chapters = CopyOnWriteArrayList<JSONObject>()
    val options = listOf("study" to "继续深造", "work" to "进入职场")
}

class StubSecretaryDrop(val roundId: String, val expiresAtMs: Long, val claimLimit: Int) {
    /** button id -> account id that claimed it */
    val claimedBy = ConcurrentHashMap<String, Long>()
    val buttons = (1..6).map { "b$it" }
    val results = ConcurrentHashMap<Long, CopyOnWriteArrayList<String>>()
}

private val secretaryRevision = AtomicLong(1)
fun PortalStub.secretaryLife() = state("secretary.life") { StubSecretaryLife() }
fun PortalStub.secretaryDrop() = state("secretary.drop") { StubSecretaryDrop("cici-1", System.currentTimeMillis() + 30 * 60_000L, 2) }
private fun PortalStub.secretaryKeys() = state("secretary.keys") { ConcurrentHashMap<String, JSONObject>() }

/** Moves the snapshot revision on, as any change on the server does. */
fun PortalStub.bumpSecretary(): Long = secretaryRevision.incrementAndGet()

object SecretaryPortalRoutes : PortalRoutes {
    private fun snapshot(stub: PortalStub, me: PortalAccount): JSONObject {
        val life = stub.secretaryLife()
        val drop = stub.secretaryDrop()
        val now = System.currentTimeMillis()
        val myVote = life.votes[me.id]
        val mine = drop.claimedBy.count { it.value == me.id }
        val remaining = drop.buttons.count { !drop.claimedBy.containsKey(it) }
        return JSONObject()
            .put("serverTimeMs", now)
            .put("revision", secretaryRevision.get())
            .put("life", JSONObject()
                .put("lifeId", life.lifeId).put("sessionId", "s-${life.session}").put("historyRevision", "h-${life.chapters.size}")
                .put("status", "voting").put("age", life.age.toString()).put("stage", "")
                .put("attributes", JSONObject().apply { life.attributes.forEach { (k, v) -> put(k, v.toString()) } })
                .put("title", "第 ${life.session} 章").put("body", "${life.age} 岁的小秘站在人生路口。")
                .put("options", JSONArray(life.options.map { JSONObject().put("id", it.first).put("label", it.second) }))
                .put("expiresAtMs", life.expiresAtMs).put("myVote", myVote ?: JSONObject.NULL)
                .put("canVote", myVote == null && life.expiresAtMs > now)
                .put("disabledReason", if (myVote != null) "本章已投票" else "")
                .put("rewardRiskText", "投票奖励 5 银元").put("result", JSONObject.NULL)
                .apply {
                    life.chapters.lastOrNull()?.let {
                        put("previousSettlement", JSONObject().put("sessionId", it.optString("id")).put("title", it.optString("title"))
                            .put("body", it.optString("body")))
                    }
                })
            .put("cici", JSONObject()
                .put("roundId", drop.roundId).put("title", "守财奴雨").put("status", "active")
                .put("expiresAtMs", drop.expiresAtMs).put("totalCount", drop.buttons.size).put("remainingCount", remaining)
                .put("myClaimCount", mine).put("claimLimit", drop.claimLimit)
                .put("canClaim", remaining > 0 && mine < drop.claimLimit)
                .put("disabledReason", if (mine >= drop.claimLimit) "今日领取次数已用完" else "")
                .put("buttons", JSONArray(drop.buttons.map { JSONObject().put("id", it).put("label", "红包 ${it.drop(1)}").put("claimed", drop.claimedBy.containsKey(it)) }))
                .put("myResults", JSONArray(drop.results[me.id].orEmpty())))
    }

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/secretary/activities") { call ->
            val me = call.requireAccount()
            val after = call.query["afterRevision"]?.toLongOrNull()
            // With wait=1 the answer is held (briefly) until the revision moves past afterRevision.
            if (after != null && call.query["wait"] == "1") {
                val until = System.currentTimeMillis() + 2_000
                while (secretaryRevision.get() <= after && System.currentTimeMillis() < until) Thread.sleep(50)
            }
            call.ok(snapshot(stub, me))
        }

        stub.route("GET", "/api/portal/secretary/life/archive") { call ->
            call.requireAccount()
            val life = stub.secretaryLife()
            if (call.query["lifeId"] != life.lifeId) throw PortalFail(404, "人生档案不存在", "not_found")
            call.ok {
                put("lifeId", life.lifeId).put("revision", "h-${life.chapters.size}").put("totalCount", life.chapters.size)
                    .put("summary", "已走过 ${life.chapters.size} 个章节")
                    .put("phases", JSONArray().put(JSONObject().put("title", "童年").put("body", "在海边长大。")))
                    .put("chapters", JSONArray(life.chapters))
            }
        }

        stub.route("POST", "/api/portal/secretary/life/vote") { call ->
            val me = call.requireAccount()
            val body = call.body
            val key = body.optString("requestKey")
            if (key.isBlank()) throw PortalFail(400, "缺少请求编号", "missing_request_key")
            stub.secretaryKeys()["${me.id}:$key"]?.let { return@route call.ok(JSONObject(it.toString()).put("snapshot", snapshot(stub, me))) }
            val life = stub.secretaryLife()
            if (body.optString("lifeId") != life.lifeId || body.optString("sessionId") != "s-${life.session}") {
                throw PortalFail(409, "本章已结束", "stale_session")
            }
            val option = life.options.firstOrNull { it.first == body.optString("optionId") } ?: throw PortalFail(400, "无效选项", "invalid_option")
            val result = if (life.votes.putIfAbsent(me.id, option.first) != null) {
                JSONObject().put("code", "already_voted").put("message", "本章已投票").put("amount", JSONObject.NULL)
            } else {
                me.credit(5, "小秘人生投票奖励")
                JSONObject().put("code", "ok").put("message", "已选择「${option.second}」").put("amount", 5)
            }
            stub.bumpSecretary()
            stub.secretaryKeys()["${me.id}:$key"] = result
            call.ok(JSONObject(result.toString()).put("snapshot", snapshot(stub, me)))
        }

        stub.route("POST", "/api/portal/secretary/cici/claim") { call ->
            val me = call.requireAccount()
            val body = call.body
            val key = body.optString("requestKey")
            if (key.isBlank()) throw PortalFail(400, "缺少请求编号", "missing_request_key")
            stub.secretaryKeys()["${me.id}:$key"]?.let { return@route call.ok(JSONObject(it.toString()).put("snapshot", snapshot(stub, me))) }
            val drop = stub.secretaryDrop()
            if (body.optString("roundId") != drop.roundId) throw PortalFail(404, "本轮已结束", "not_found")
            val button = body.optString("buttonId").takeIf { it in drop.buttons } ?: throw PortalFail(400, "无效按钮", "invalid_button")
            val result = synchronized(drop) {
                when {
                    drop.claimedBy.count { it.value == me.id } >= drop.claimLimit ->
                        JSONObject().put("code", "limit").put("message", "今日领取次数已用完").put("amount", JSONObject.NULL)
                    drop.claimedBy.putIfAbsent(button, me.id) != null ->
                        JSONObject().put("code", "taken").put("message", "手慢了，已被领取").put("amount", JSONObject.NULL)
                    else -> {
                        val amount = 10L * button.drop(1).toLong()
                        me.credit(amount, "守财奴雨")
                        drop.results.getOrPut(me.id) { CopyOnWriteArrayList() } += "红包 ${button.drop(1)} · +$amount 银元"
                        JSONObject().put("code", "ok").put("message", "领取成功").put("amount", amount)
                    }
                }
            }
            stub.bumpSecretary()
            stub.secretaryKeys()["${me.id}:$key"] = result
            call.ok(JSONObject(result.toString()).put("snapshot", snapshot(stub, me)))
        }
    }
}
