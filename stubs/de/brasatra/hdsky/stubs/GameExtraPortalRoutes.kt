/*
 * Serves the Texas, dice and scratch-card portal routes from in-memory state kept by the stub. All
 * accounts share one Texas table, held in an AtomicReference, and its actions run inside a lock on
 * that reference; dice and scratch state lives on each account and is guarded by locking the
 * account object. A Texas request must name an action that actions() currently offers the caller,
 * so a table has to be created, then begun by its first seat, before any bets are taken. After
 * each human move, advance() plays the AI's turns until a human must act or settle() pays out and
 * clears the table. Dice bets take magic up front and credit the odds times the stake on a hit,
 * and an auto run plays one round each time the dice state is read rather than on a timer. Scratch
 * cards charge for each unopened cell and add any prize as a separate credit, and an idle card is
 * closed as expired only when it is next read or acted on.
 */
package de.brasatra.hdsky.stubs

// Portal stand-in: 德州扑克, the dice forum relay and scratch cards. Plain stand-ins, not any real rule set:
// Texas runs one channel table (a bot takes a seat, blinds 50/100, the bot always checks or calls, the highest card
// points after the river win); the dice "forum" draws three dice right after each batch of bet replies (sum <= 10 is
// 小, else 大; a run is 顺子, three alike 豹子) and pays in forum magic; scratch cards cost 100 a cell and hide a
// random prize. Requests are answered as the app's parsers read them; repeated requestKeys get the first answer.

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

class TexasSeat(val accountId: Long, val name: String, var stack: Long, val ai: Boolean = false) {
    val cards = mutableListOf<JSONObject>()
    var bet = 0L
    var folded = false
    var acted = false
    var status = "已入座"
}

class TexasTable(val roundId: Long, val buyIn: Long) {
    val seats = CopyOnWriteArrayList<TexasSeat>()
    val community = mutableListOf<JSONObject>()
    val deck = StubDeck()
    var phase = "waiting"
    var pot = 0L
    var currentBet = 0L
    var turn = 0
    var display: JSONObject? = null
    fun seat(accountId: Long) = seats.firstOrNull { it.accountId == accountId && !it.ai }
    val live get() = seats.filter { !it.folded }
}

private val nextTexasRound = AtomicLong(700)
private val nextScratchCard = AtomicLong(9_000)
private const val SMALL_BLIND = 50L
private const val BIG_BLIND = 100L

object TexasPortalRoutes : PortalRoutes {
    private fun PortalStub.table() = state("texas.table") { AtomicReference<TexasTable?>(null) }
    private fun PortalStub.history() = state("texas.history") { CopyOnWriteArrayList<JSONObject>() }
    private fun PortalStub.keys() = state("texas.keys") { ConcurrentHashMap<String, JSONObject>() }

    private fun a(key: String, label: String, amount: Long = 0) = JSONObject().put("key", key).put("label", label).put("amount", amount)

    private fun actions(t: TexasTable, me: PortalAccount): List<JSONObject> {
        val seat = t.seat(me.id)
        if (t.phase == "waiting") return when {
            seat == null -> listOf(a("join", "加入", t.buyIn))
            t.seats.firstOrNull() === seat -> listOf(a("begin", "开局"), a("leave", "离开"))
            else -> listOf(a("leave", "离开"))
        }
        if (seat == null || seat.folded || t.seats.getOrNull(t.turn) !== seat) return emptyList()
        val toCall = t.currentBet - seat.bet
        return listOfNotNull(
            if (toCall <= 0) a("check", "过牌") else a("call", "跟注 $toCall", toCall),
            a("raise:min", "加注", toCall + BIG_BLIND), a("raise:half", "半池", toCall + t.pot / 2),
            a("raise:pot", "满池", toCall + t.pot), a("allin", "全下", seat.stack), a("fold", "弃牌"),
        ).filter { it.optLong("amount") <= seat.stack }
    }

    private fun PortalStub.gameJson(me: PortalAccount): JSONObject {
        val t = table().get()
        val now = System.currentTimeMillis()
        val history = JSONArray(history().take(10))
        if (t == null) {
            return JSONObject().put("kind", "TEXAS").put("roundId", nextTexasRound.get() + 1).put("active", false).put("phase", "idle")
                .put("amount", 2_000).put("actions", JSONArray()).put("players", JSONArray()).put("communityCards", JSONArray())
                .put("rulesText", RULES).put("smallBlind", SMALL_BLIND).put("bigBlind", BIG_BLIND).put("serverTimeMs", now).put("history", history)
        }
        val seat = t.seat(me.id)
        val acts = actions(t, me)
        val showdown = t.phase == "settled"
        return JSONObject().put("kind", "TEXAS").put("roundId", t.roundId).put("selectedTableId", t.roundId).put("active", true)
            .put("phase", t.phase).put("amount", t.buyIn).put("pot", t.pot).put("currentBet", t.currentBet)
            .put("actions", JSONArray(acts)).put("actionMeta", JSONArray(acts))
            .put("selfJoined", seat != null).put("selfSeen", seat != null).put("selfIsTurn", seat != null && t.seats.getOrNull(t.turn) === seat && t.phase != "waiting")
            .put("selfCardCount", seat?.cards?.size ?: 0).put("cardViews", JSONArray(seat?.cards.orEmpty()))
            .put("handStatus", if (seat != null && seat.cards.isNotEmpty()) "点数 ${(seat.cards + t.community).sumOf { cardPoints(it) }}" else "")
            .put("deadlineAtMs", if (t.phase == "waiting") 0L else now + 30_000L)
            .put("emotes", JSONArray(listOf(JSONObject().put("key", "nice").put("icon", "👍").put("label", "漂亮"), JSONObject().put("key", "think").put("icon", "🤔").put("label", "想想"))))
            .put("players", JSONArray(t.seats.map { s ->
                JSONObject().put("name", s.name).put("source", if (s.ai) "texas-ai" else "app").put("ai", s.ai).put("userId", if (s.ai) -1L else s.accountId)
                    .put("isSelf", s === seat).put("isCurrent", t.phase != "waiting" && t.seats.getOrNull(t.turn) === s)
                    .put("alive", !s.folded).put("folded", s.folded).put("status", s.status).put("bet", s.bet).put("cardCount", s.cards.size)
                    .put("cardViews", JSONArray(if (s === seat || showdown) s.cards else emptyList())).put("handHidden", s !== seat)
            }))
            .put("communityCards", JSONArray(t.community)).put("rulesText", RULES).put("smallBlind", SMALL_BLIND).put("bigBlind", BIG_BLIND)
            .put("serverTimeMs", now).put("latestDisplayAction", t.display ?: JSONObject.NULL).put("history", history)
    }

    private const val RULES = "两张底牌加五张公共牌，按轮次下注；河牌后仍在局的玩家比点数，最高者赢得奖池。"

    private fun PortalStub.act(me: PortalAccount, action: String, amount: Long, roundId: Long): String {
        val ref = table()
        val t = ref.get()
        if (action == "create") {
            if (t != null) throw PortalFail(409, "已有进行中的牌局", "exists")
            if (amount < 1_000) throw PortalFail(400, "买入至少 1,000 银元", "bad_amount")
            if (me.balance < amount) throw PortalFail(400, "银元不足", "insufficient_balance")
            me.credit(-amount, "德州扑克买入")
            val table = TexasTable(nextTexasRound.incrementAndGet(), amount)
            table.seats.add(TexasSeat(me.id, me.nickname, amount))
            table.seats.add(TexasSeat(-1, "德州 AI", amount, ai = true))
            ref.set(table)
            return "已创建牌局 #${table.roundId}"
        }
        if (t == null || (roundId > 0 && roundId != t.roundId)) throw PortalFail(404, "牌局不存在或已结束", "not_found")
        if (action.startsWith("emote:")) {
            val seat = t.seat(me.id) ?: throw PortalFail(403, "请先入座", "not_seated")
            t.display = JSONObject().put("id", UUID.randomUUID().toString()).put("actorOrder", t.seats.indexOf(seat) + 1)
                .put("label", if (action.endsWith("nice")) "👍 漂亮" else "🤔 想想").put("roundId", t.roundId)
            return "已发送"
        }
        if (action !in actions(t, me).map { it.optString("key") }) throw PortalFail(409, "现在不能执行该操作", "not_allowed")
        val seat = t.seat(me.id)
        when (action) {
            "join" -> {
                if (me.balance < t.buyIn) throw PortalFail(400, "银元不足", "insufficient_balance")
                me.credit(-t.buyIn, "德州扑克买入")
                t.seats.add(t.seats.size - 1, TexasSeat(me.id, me.nickname, t.buyIn))
                return "已加入 #${t.roundId}"
            }
            "leave" -> {
                t.seats.remove(seat)
                me.credit(seat!!.stack, "德州扑克离桌")
                if (t.seats.none { !it.ai }) ref.set(null)
                return "已离开"
            }
            "begin" -> {
                t.seats.forEach { s -> repeat(2) { s.cards.add(t.deck.draw()) }; s.status = "等待操作" }
                bet(t, t.seats[0], SMALL_BLIND)
                bet(t, t.seats[1], BIG_BLIND)
                t.phase = "preflop"
                t.turn = 0
                return "牌局开始"
            }
        }
        val mine = seat!!
        val toCall = t.currentBet - mine.bet
        when (action) {
            "fold" -> { mine.folded = true; mine.status = "弃牌" }
            "check" -> mine.status = "过牌"
            "call" -> { bet(t, mine, toCall); mine.status = "跟注 $toCall" }
            "allin" -> { bet(t, mine, mine.stack); mine.status = "全下" }
            else -> {
                val add = actions(t, me).first { it.optString("key") == action }.optLong("amount")
                bet(t, mine, add)
                mine.status = "加注 ${mine.bet}"
                t.seats.forEach { if (it !== mine) it.acted = false }
            }
        }
        mine.acted = true
        t.display = JSONObject().put("id", UUID.randomUUID().toString()).put("actorOrder", t.seats.indexOf(mine) + 1).put("label", mine.status).put("roundId", t.roundId)
        advance(t)
        return "操作成功"
    }

    private fun bet(t: TexasTable, seat: TexasSeat, amount: Long) {
        val paid = amount.coerceIn(0, seat.stack)
        seat.stack -= paid
        seat.bet += paid
        t.pot += paid
        t.currentBet = maxOf(t.currentBet, seat.bet)
    }

    /** Next seat; the AI checks or calls; a finished street deals the next one, the river settles. */
    private fun PortalStub.advance(t: TexasTable) {
        repeat(t.seats.size * 6) {
            if (t.live.size <= 1) return settle(t)
            if (t.live.all { it.acted && (it.bet == t.currentBet || it.stack == 0L) }) {
                t.seats.forEach { it.acted = false }
                when (t.community.size) {
                    0 -> { repeat(3) { t.community.add(t.deck.draw()) }; t.phase = "flop" }
                    3 -> { t.community.add(t.deck.draw()); t.phase = "turn" }
                    4 -> { t.community.add(t.deck.draw()); t.phase = "river" }
                    else -> return settle(t)
                }
                t.turn = -1
            }
            t.turn = (1..t.seats.size).map { (t.turn + it).mod(t.seats.size) }.first { !t.seats[it].folded }
            val next = t.seats[t.turn]
            if (!next.ai) return
            val toCall = t.currentBet - next.bet
            bet(t, next, toCall)
            next.status = if (toCall > 0) "跟注 $toCall" else "过牌"
            next.acted = true
        }
    }

    private fun PortalStub.settle(t: TexasTable) {
        while (t.community.size < 5 && t.live.size > 1) t.community.add(t.deck.draw())
        // maxBy keeps the first seat with the highest total, so a tie gives the whole pot to the
        // earlier seat, whereas real hold'em splits a tied pot.
        val winner = t.live.maxBy { s -> (s.cards + t.community).sumOf { cardPoints(it) } }
        // No side pots are formed here, so a seat that went all in for less can still win the
        // whole pot; real hold'em caps what such a seat can win at the amount it covered.
        winner.stack += t.pot
        val details = listOf("玩家明细") + t.seats.map { s ->
            "${if (s === winner) "🏆 " else ""}${s.name} ${s.cards.joinToString(" ") { it.optString("symbol") + it.optString("rank") }} · 筹码 ${"%,d".format(s.stack)}"
        }
        t.seats.filter { !it.ai }.forEach { s ->
            val account = accounts().firstOrNull { it.id == s.accountId } ?: return@forEach
            account.credit(s.stack, "德州扑克结算 #${t.roundId}")
            board("texas").getOrPut(account.id) { StubBoardRow(account.nickname) }.apply { net += s.stack - t.buyIn; games++; if (s === winner) wins++ }
        }
        history().add(0, JSONObject().put("id", t.roundId.toString()).put("title", "德州扑克 #${t.roundId}")
            .put("summary", "🏆 ${winner.name} 赢得 ${"%,d".format(t.pot)}").put("details", JSONArray(details)).put("participated", true))
        t.phase = "settled"
        table().set(null)
    }

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/texas") { call -> call.ok { put("game", stub.gameJson(call.requireAccount())) } }
        stub.route("POST", "/api/portal/texas/action") { call ->
            val me = call.requireAccount()
            val key = call.body.optString("requestKey")
            stub.keys()[key]?.let { return@route call.ok(JSONObject(it.toString())) }
            synchronized(stub.table()) {
                val message = stub.act(me, call.body.optString("action"), call.body.optLong("amount"), call.body.optLong("roundId"))
                val reply = JSONObject().put("game", stub.gameJson(me)).put("result", JSONObject().put("processing", false).put("message", message))
                if (key.isNotBlank()) stub.keys()[key] = JSONObject(reply.toString())
                call.ok(reply)
            }
        }
        stub.route("GET", "/api/portal/texas/leaderboards") { call ->
            call.requireAccount()
            with(GamePortalRoutes) { call.ok { put("leaderboards", JSONObject().put("texas", stub.boardPair("texas"))) } }
        }
    }
}

/** The dice forum relay: bets are posted as forum replies, the forum draws at once and pays in magic. */
object DicePortalRoutes : PortalRoutes {
    private val ODDS = mapOf("small" to 1.29, "big" to 1.29, "straight" to 7.8, "triple" to 33.0)
    private val LABELS = mapOf("small" to "小", "big" to "大", "straight" to "顺子", "triple" to "豹子")
    private val nextRound = AtomicLong(3_000)

    /** The site cookie the Resources page saved (DownloaderSiteRoutes keeps it under "site.cookie"). */
    fun hasSiteCookie(account: PortalAccount): Boolean =
        !(account.state("site.cookie") { ConcurrentHashMap<String, Any>() }["cookie"] as? String).isNullOrBlank()
    private fun records(me: PortalAccount) = me.state("dice.records") { CopyOnWriteArrayList<JSONObject>() }
    private fun auto(me: PortalAccount) = me.state("dice.auto") { JSONObject().put("status", "STOPPED") }
    private fun PortalStub.keys() = state("dice.keys") { ConcurrentHashMap<String, JSONObject>() }

    private fun kindOf(dice: List<Int>): String = when {
        dice.distinct().size == 1 -> "triple"
        dice.sorted().zipWithNext().all { (x, y) -> y == x + 1 } -> "straight"
        dice.sum() <= 10 -> "small"
        else -> "big"
    }

    /** Posts one reply per line, then the forum draws the round. */
    private fun placeAndDraw(me: PortalAccount, bets: JSONArray): JSONArray {
        val results = JSONArray()
        val placed = mutableListOf<JSONObject>()
        for (i in 0 until bets.length()) {
            val line = bets.getJSONObject(i)
            val amount = line.optLong("amount")
            val magic = me.magic ?: 0L
            val status = when {
                amount <= 0 || line.optString("kind") !in ODDS -> "SKIPPED"
                magic < amount -> "FAILED"
                else -> "SUCCESS"
            }
            if (status == "SUCCESS") { me.magic = magic - amount; placed += line }
            results.put(JSONObject().put("kind", line.optString("kind")).put("amount", amount).put("status", status)
                .put("message", if (status == "FAILED") "魔力不足" else ""))
        }
        val dice = List(3) { (1..6).random() }
        val result = kindOf(dice)
        var profit = 0L
        placed.forEach { bet -> profit -= bet.optLong("amount"); if (bet.optString("kind") == result) profit += (bet.optLong("amount") * ODDS.getValue(result)).toLong() }
        if (placed.isNotEmpty()) me.magic = (me.magic ?: 0L) + profit + placed.sumOf { it.optLong("amount") }
        records(me).add(0, JSONObject().put("title", "第 ${nextRound.incrementAndGet()} 期 骰子").put("at", java.time.LocalTime.now().withNano(0).toString())
            .put("dice", dice.joinToString(" ")).put("result", result).put("myBets", JSONArray(placed))
            .put("profitLoss", if (placed.isEmpty()) JSONObject.NULL else profit))
        return results
    }

    /** One auto round per read while running; a drawn kind listed in pauseKinds pauses. */
    private fun runAuto(me: PortalAccount) {
        val auto = auto(me)
        if (auto.optString("status") != "RUNNING") return
        placeAndDraw(me, auto.optJSONArray("bets") ?: JSONArray())
        val done = auto.optInt("completedRounds") + 1
        auto.put("completedRounds", done)
        val drawn = records(me).first().optString("result")
        val pauseKinds = auto.optJSONArray("pauseKinds")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        when {
            auto.optInt("totalRounds") in 1..done -> auto.put("status", "COMPLETED").put("message", "已完成 $done 轮")
            drawn in pauseKinds -> auto.put("status", "PAUSED").put("message", "开出${LABELS[drawn]}，已暂停")
        }
    }

    private fun diceJson(me: PortalAccount): JSONObject {
        val cookie = hasSiteCookie(me)
        val records = records(me)
        val auto = auto(me)
        val status = auto.optString("status")
        val streaks = JSONObject()
        val exact = JSONObject()
        ODDS.keys.forEach { kind ->
            val index = records.indexOfFirst { it.optString("result") == kind }
            streaks.put(kind, if (index < 0) records.size else index)
            exact.put(kind, index >= 0)
        }
        return JSONObject().put("cookieStatus", if (cookie) "READY" else "NOT_CONFIGURED").put("sessionExpired", !cookie)
            .put("siteMagic", me.magic ?: JSONObject.NULL)
            .put("currentRound", JSONObject().put("canBet", cookie).put("title", "第 ${nextRound.get() + 1} 期"))
            .put("records", JSONArray(records.take(20)))
            .put("statistics", JSONObject().put("missingStreaks", streaks).put("exactKinds", exact).put("historyCount", records.size)
                .put("historyComplete", ODDS.keys.all { exact.optBoolean(it) }))
            .put("autoBet", JSONObject().put("status", status).put("running", status == "RUNNING").put("paused", status == "PAUSED")
                .put("configLocked", status == "RUNNING" || status == "PAUSED").put("totalRounds", auto.optInt("totalRounds"))
                .put("completedRounds", auto.optInt("completedRounds")).put("message", auto.optString("message")))
    }

    private fun requireCookie(me: PortalAccount) {
        if (!hasSiteCookie(me)) throw PortalFail(400, "请先在资源页设置 HDSky Cookie", "cookie_missing")
    }

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/dice") { call ->
            val me = call.requireAccount()
            synchronized(me) { runAuto(me) }
            call.ok { put("dice", diceJson(me)) }
        }
        stub.route("POST", "/api/portal/dice/bets") { call ->
            val me = call.requireAccount()
            requireCookie(me)
            val key = call.body.optString("requestKey")
            synchronized(me) {
                val results = stub.keys()[key]?.optJSONArray("results") ?: placeAndDraw(me, call.body.optJSONArray("bets") ?: JSONArray())
                if (key.isNotBlank()) stub.keys()[key] = JSONObject().put("results", results)
                call.ok { put("results", results).put("dice", diceJson(me)) }
            }
        }
        stub.route("GET", "/api/portal/dice/bets/status") { call ->
            val me = call.requireAccount()
            val results = stub.keys()[call.query["requestKey"].orEmpty()]?.optJSONArray("results") ?: throw PortalFail(404, "没有这次下注", "not_found")
            call.ok { put("results", results).put("dice", diceJson(me)) }
        }
        stub.route("POST", "/api/portal/dice/auto") { call ->
            val me = call.requireAccount()
            requireCookie(me)
            val auto = auto(me)
            synchronized(me) {
                when (call.body.optString("action")) {
                    "start" -> auto.put("status", "RUNNING").put("totalRounds", call.body.optInt("rounds")).put("completedRounds", 0)
                        .put("bets", call.body.optJSONArray("bets") ?: JSONArray()).put("pauseKinds", call.body.optJSONArray("pauseKinds") ?: JSONArray())
                        .put("message", "自动下注已开始")
                    "resume" -> auto.put("status", "RUNNING").put("message", "已继续")
                    "pause" -> auto.put("status", "PAUSED").put("message", "已暂停")
                    "stop" -> auto.put("status", "STOPPED").put("message", "已停止")
                    else -> throw PortalFail(400, "未知操作", "bad_action")
                }
            }
            call.ok { put("dice", diceJson(me)) }
        }
    }
}

/** Scratch cards: a free card of nine cells, 100 silver a cell, 60 s idle timeout, history by day. */
object ScratchPortalRoutes : PortalRoutes {
    private const val COST = 100L
    private const val IDLE_SECONDS = 60
    private val PRIZES = listOf(0L, 0L, 50L, 100L, 100L, 200L, 500L, 1_000L)

    class Card(val id: Long) {
        var status = "open"
        var expiresAt = System.currentTimeMillis() + IDLE_SECONDS * 1000L
        val prizes = List(9) { PRIZES.random() }
        val opened = BooleanArray(9)
        val atMs = System.currentTimeMillis()
        val net get() = (0 until 9).filter { opened[it] }.sumOf { prizes[it] - COST }
    }

    private fun current(me: PortalAccount) = me.state("scratch.card") { AtomicReference<Card?>(null) }
    private fun done(me: PortalAccount) = me.state("scratch.done") { CopyOnWriteArrayList<Card>() }

    private fun close(me: PortalAccount, card: Card, status: String) {
        card.status = status
        done(me).add(0, card)
        current(me).set(null)
    }

    private fun scratchJson(me: PortalAccount, shown: Card?): JSONObject {
        val card = current(me).get() ?: shown
        return JSONObject().put("cost", COST).put("idleSeconds", IDLE_SECONDS).put("card", card?.let { c ->
            JSONObject().put("id", c.id).put("status", c.status).put("expiresAt", c.expiresAt).put("cells", JSONArray((0 until 9).map { i ->
                JSONObject().put("position", i + 1).put("opened", c.opened[i])
                    .put("prize", if (c.opened[i]) c.prizes[i] else JSONObject.NULL).put("net", if (c.opened[i]) c.prizes[i] - COST else JSONObject.NULL)
            }))
        } ?: JSONObject.NULL)
    }

    private fun reveal(me: PortalAccount, card: Card, positions: List<Int>) {
        val closed = positions.filter { !card.opened[it - 1] }
        val cost = closed.size * COST
        if (me.balance < cost) throw PortalFail(400, "银元不足", "insufficient_balance")
        me.credit(-cost, "刮刮卡 #${card.id}")
        closed.forEach { position ->
            card.opened[position - 1] = true
            if (card.prizes[position - 1] > 0) me.credit(card.prizes[position - 1], "刮刮卡奖励 #${card.id}")
        }
        card.expiresAt = System.currentTimeMillis() + IDLE_SECONDS * 1000L
        if (card.opened.all { it }) close(me, card, "finished")
    }

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/scratch") { call ->
            val me = call.requireAccount()
            current(me).get()?.takeIf { it.expiresAt <= System.currentTimeMillis() }?.let { close(me, it, "expired") }
            call.ok { put("scratch", scratchJson(me, null)) }
        }
        stub.route("POST", "/api/portal/scratch") { call ->
            val me = call.requireAccount()
            synchronized(me) {
                val action = call.body.optString("action")
                val card = current(me).get()
                if (action == "start") {
                    if (card != null) throw PortalFail(409, "还有未完成的刮刮卡", "open_card")
                    current(me).set(Card(nextScratchCard.incrementAndGet()))
                    return@route call.ok { put("scratch", scratchJson(me, null)) }
                }
                if (card == null || card.id != call.body.optLong("cardId")) throw PortalFail(404, "刮刮卡不存在或已结束", "not_found")
                if (card.expiresAt <= System.currentTimeMillis()) {
                    close(me, card, "expired")
                    throw PortalFail(409, "刮刮卡已过期", "expired")
                }
                when (action) {
                    "reveal" -> reveal(me, card, listOf(call.body.optInt("position").also { if (it !in 1..9) throw PortalFail(400, "格子无效", "bad_position") }))
                    "all" -> reveal(me, card, (1..9).toList())
                    "abandon" -> close(me, card, "abandoned")
                    else -> throw PortalFail(400, "未知操作", "bad_action")
                }
                call.ok { put("scratch", scratchJson(me, card)) }
            }
        }
        stub.route("GET", "/api/portal/scratch/history") { call ->
            val me = call.requireAccount()
            // "Today" in Beijing time, on the same clock the cards were stamped with.
            val zone = java.time.ZoneId.of("Asia/Shanghai")
            val startOfDay = java.time.Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
            val all = done(me).filter { if (call.query["period"] == "today") it.atMs >= startOfDay else true }
            val offset = call.query["cursor"]?.toIntOrNull() ?: 0
            val page = all.drop(offset).take(5)
            call.ok {
                put("history", JSONObject().put("cardCount", all.size).put("cells", all.sumOf { c -> c.opened.count { it } }).put("net", all.sumOf { it.net })
                    .put("records", JSONArray(page.map { c ->
                        val open = (0 until 9).filter { c.opened[it] }
                        JSONObject().put("id", c.id).put("status", c.status).put("atMs", c.atMs).put("opened", open.size).put("net", c.net)
                            .put("positions", open.joinToString(",") { "${it + 1}" }).put("prizes", open.joinToString(",") { "${c.prizes[it]}" })
                    }))
                    .put("nextCursor", if (offset + 5 < all.size) (offset + 5).toString() else JSONObject.NULL))
            }
        }
    }
}
