/*
 * Keeps every table, seat, history list and leaderboard in PortalStub state, with the tables of
 * each game listed newest first. The start, join and action POSTs run through once: a non-blank
 * requestKey that was seen before gets a copy of the stored reply, and any other request runs
 * under a lock on the stub. An action is accepted only if actionsFor offers that key to the seat
 * at that moment. Most actions then call advance, which passes the turn to the next open seat and
 * lets the bot add currentBet to its bet and the pot without touching any balance. Advance calls
 * settle once the round is decided; settle credits payouts, updates board rows, grants game drops,
 * writes history and removes the table. GETs and auto settings first run runAuto, which may join
 * or open a table; the wheel replays its last result for a repeated requestKey, and a player horse
 * race settles at four entrants or on a GET after 60 seconds.
 */
package de.brasatra.hdsky.stubs

// Portal stand-in: the game server for 炸金花 / 梭哈 / 十点半 tables, the lucky wheel, horses, leaderboards and the
// game drops of settled rounds. It is a plain stand-in, not any real rule set: a table is opened with an ante (a house bot takes
// the second seat), others may join while it waits, "begin" deals, seats act in turn (the bot always calls / the
// dealer draws to 7), and the round settles by a simple card-point score. Every settled round pays the pot, writes
// a history entry and a leaderboard row, and gives each human a 20-silver game drop (listed through CoreWalletRoutes.gameDrops). All state lives in memory.

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

private val SUITS = listOf(Triple("heart", "♥", "red"), Triple("diamond", "♦", "red"), Triple("spade", "♠", "black"), Triple("club", "♣", "black"))
private val RANKS = listOf("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")

/** A shuffled deck; [draw] gives the card JSON the client's parsePortalCards reads. */
class StubDeck {
    private val cards = SUITS.flatMap { suit -> RANKS.map { rank -> suit to rank } }.shuffled().toMutableList()
    fun draw(): JSONObject {
        val (suit, rank) = cards.removeAt(0)
        return JSONObject().put("id", "${suit.first}-$rank").put("rank", rank).put("suit", suit.first)
            .put("symbol", suit.second).put("color", suit.third).put("faceUp", true)
    }
}

fun cardPoints(card: JSONObject): Int = RANKS.indexOf(card.optString("rank")) + 1

/** 十点半 value in halves: A..10 at face value, J/Q/K half a point. */
fun tenhalfHalves(cards: List<JSONObject>): Int = cards.sumOf { val p = cardPoints(it); if (p > 10) 1 else p * 2 }

fun halvesText(halves: Int): String = if (halves % 2 == 0) "${halves / 2}" else "${halves / 2}.5"

class StubSeat(val accountId: Long, val name: String, val bot: Boolean = false) {
    val cards = mutableListOf<JSONObject>()
    var bet = 0L
    var folded = false
    var seen = false
    var stopped = false
    var bust = false
    var foldPending = false
    var status = "报名"
    var acted = 0
}

class StubTable(val kind: String, val roundId: Long, val ante: Long) {
    val seats = CopyOnWriteArrayList<StubSeat>()
    var phase = "waiting"
    var pot = 0L
    var currentBet = ante
    var turn = 0
    var deadlineAtMs = 0L
    var street = 0
    val deck = StubDeck()
    val dealerCards = mutableListOf<JSONObject>()
    val cloudLines = CopyOnWriteArrayList<JSONObject>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val alive get() = seats.filter { !it.folded && !it.bust }
    fun seat(accountId: Long) = seats.firstOrNull { it.accountId == accountId && !it.bot }
    val waiting get() = phase == "waiting"
}

class StubGameKind(val kind: String, val title: String) {
    val tables = CopyOnWriteArrayList<StubTable>()
    val history = CopyOnWriteArrayList<JSONObject>()
    /** account id -> round ids it took part in */
    val participants = ConcurrentHashMap<String, MutableSet<Long>>()
}

/** One board row per account and game. */
class StubBoardRow(val name: String) {
    var net = 0L
    var wins = 0
    var games = 0
    var spins = 0
    var silverGain = 0L
}

private val nextRound = AtomicLong(100)
private val nextDrop = AtomicLong(1)

fun PortalStub.gameKind(kind: String) = state("games.kind.$kind") { StubGameKind(kind, GAME_TITLES.getValue(kind)) }
fun PortalStub.board(kind: String) = state("games.board.$kind") { ConcurrentHashMap<Long, StubBoardRow>() }
private fun PortalStub.replies() = state("games.replies") { ConcurrentHashMap<String, JSONObject>() }

private val GAME_TITLES = mapOf("zhajinhua" to "炸金花", "showhand" to "梭哈", "tenhalf" to "十点半")
private const val MAX_PLAYERS = 6
private const val MIN_ANTE = 100L
private const val MAX_ANTE = 50_000L
private const val ANTE_STEP = 100L
private const val TURN_MS = 30_000L
private const val DROP_AMOUNT = 20L

/** A game drop while today's shared drop quota lasts: credited and listed in the game-drop ledger. */
fun PortalStub.gameDrop(account: PortalAccount, amount: Long, message: String) {
    if (!CoreWalletRoutes.takeDrop(account, amount)) return
    account.credit(amount, message)
    CoreWalletRoutes.gameDrops(account).add(
        JSONObject().put("id", nextDrop.getAndIncrement()).put("amount", amount)
            .put("createdAtMs", System.currentTimeMillis()).put("message", message),
    )
}

object GamePortalRoutes : PortalRoutes {
    override fun install(stub: PortalStub) {
        for (kind in GAME_TITLES.keys) {
            stub.route("GET", "/api/portal/$kind") { call ->
                val me = call.requireAccount()
                stub.runAuto(kind, me)
                call.ok { put("game", stub.snapshot(kind, me, call.query["roundId"]?.toLongOrNull() ?: 0L)) }
            }
            stub.route("POST", "/api/portal/$kind/start") { call ->
                val me = call.requireAccount()
                stub.once(call) {
                    val ante = call.body.optLong(if (kind == "tenhalf") "amount" else "ante")
                    val table = stub.open(kind, me, ante)
                    reply(stub, kind, me, table.roundId, "已创建牌桌 #${table.roundId}")
                }
            }
            stub.route("POST", "/api/portal/$kind/join") { call ->
                val me = call.requireAccount()
                stub.once(call) {
                    val table = stub.join(kind, me, call.body.optLong("roundId"), 0L)
                    reply(stub, kind, me, table.roundId, "已报名牌桌 #${table.roundId}")
                }
            }
            stub.route("POST", "/api/portal/$kind/action") { call ->
                val me = call.requireAccount()
                stub.once(call) {
                    val action = call.body.optString("action")
                    if (action == "join") {
                        val table = stub.join(kind, me, call.body.optLong("roundId"), call.body.optLong("amount"))
                        reply(stub, kind, me, table.roundId, "已报名牌桌 #${table.roundId}")
                    } else {
                        val table = stub.tableFor(kind, me, call.body.optLong("roundId"))
                            ?: throw PortalFail(404, "牌桌不存在或已结束", "not_found")
                        val message = stub.act(kind, table, me, action)
                        reply(stub, kind, me, table.roundId, message)
                    }
                }
            }
            stub.route("POST", "/api/portal/$kind/auto-signup") { call ->
                val me = call.requireAccount()
                val rounds = call.body.optInt("rounds")
                me.state("games.$kind.autoSignup") { JSONObject() }.apply {
                    put("enabled", call.body.optBoolean("enabled")).put("minAmount", call.body.optLong("minAmount"))
                        .put("maxAmount", call.body.optLong("maxAmount")).put("rounds", rounds).put("remainingRounds", rounds)
                }
                stub.runAuto(kind, me)
                call.ok { put("game", stub.snapshot(kind, me, 0L)) }
            }
            stub.route("POST", "/api/portal/$kind/auto-start") { call ->
                val me = call.requireAccount()
                val rounds = call.body.optInt("rounds")
                me.state("games.$kind.autoStart") { JSONObject() }.apply {
                    put("enabled", call.body.optBoolean("enabled")).put("amount", call.body.optLong("amount"))
                        .put("rounds", rounds).put("remainingRounds", rounds)
                }
                stub.runAuto(kind, me)
                call.ok { put("game", stub.snapshot(kind, me, 0L)) }
            }
        }
        stub.route("POST", "/api/portal/zhajinhua/emote") { call ->
            val me = call.requireAccount()
            val table = stub.tableFor("zhajinhua", me, call.body.optLong("roundId")) ?: throw PortalFail(404, "牌桌不存在或已结束", "not_found")
            val emote = EMOTES.firstOrNull { it.first == call.body.optString("key") } ?: throw PortalFail(400, "未知表情", "bad_emote")
            table.cloudLines.add(
                JSONObject().put("icon", emote.second).put("headline", "${me.nickname} 的台词").put("line", emote.third)
                    .put("senderName", me.nickname).put("senderSource", "app").put("label", "牌桌 #${table.roundId}"),
            )
            call.ok { put("game", stub.snapshot("zhajinhua", me, table.roundId)) }
        }
        stub.route("GET", "/api/portal/leaderboards") { call ->
            call.requireAccount()
            call.ok {
                put("leaderboards", JSONObject().apply { listOf("zhajinhua", "tenhalf", "lucky").forEach { put(it, stub.boardPair(it)) } })
            }
        }
        LuckyStub.install(stub)
        HorseStub.install(stub)
    }

    private fun reply(stub: PortalStub, kind: String, me: PortalAccount, roundId: Long, message: String) =
        JSONObject().put("game", stub.snapshot(kind, me, roundId)).put("result", JSONObject().put("message", message))

    private val EMOTES = listOf(Triple("cheer", "👏", "好牌！"), Triple("think", "🤔", "让我想想"), Triple("allin", "💰", "这把我跟到底"))

    /** Answers a repeated requestKey with the first reply. */
    private fun PortalStub.once(call: PortalCall, block: () -> JSONObject): PortalReply {
        val key = call.body.optString("requestKey")
        if (key.isNotBlank()) replies()[key]?.let { return call.ok(JSONObject(it.toString())) }
        synchronized(this) {
            val result = block()
            if (key.isNotBlank()) replies()[key] = JSONObject(result.toString())
            return call.ok(result)
        }
    }

    private fun PortalStub.open(kind: String, me: PortalAccount, ante: Long): StubTable {
        if (ante < MIN_ANTE || ante > MAX_ANTE || (kind == "zhajinhua" && ante % ANTE_STEP != 0L)) {
            throw PortalFail(400, "底注需在 $MIN_ANTE–$MAX_ANTE 之间", "bad_amount")
        }
        val table = StubTable(kind, nextRound.incrementAndGet(), ante)
        seatAccount(table, me, ante)
        if (kind != "tenhalf") table.seats.add(StubSeat(-1, "HDSky 机器人", bot = true).also { table.pot += ante; it.bet = ante })
        gameKind(kind).tables.add(0, table)
        log("$kind #${table.roundId} opened by ${me.nickname} ante $ante")
        return table
    }

    private fun PortalStub.seatAccount(table: StubTable, me: PortalAccount, stake: Long) {
        if (me.balance < stake) throw PortalFail(400, "银元不足", "insufficient_balance")
        me.credit(-stake, "${GAME_TITLES[table.kind]}下注 #${table.roundId}")
        table.seats.add(StubSeat(me.id, me.nickname).also { it.bet = stake })
        table.pot += stake
        gameKind(table.kind).participants.getOrPut(me.id.toString()) { ConcurrentHashMap.newKeySet() }.add(table.roundId)
    }

    private fun PortalStub.join(kind: String, me: PortalAccount, roundId: Long, amount: Long): StubTable {
        val tables = gameKind(kind).tables
        val table = (if (roundId > 0) tables.firstOrNull { it.roundId == roundId } else tables.firstOrNull { it.waiting && it.seat(me.id) == null })
            ?: throw PortalFail(404, "牌桌不存在或已结束", "not_found")
        if (table.seat(me.id) != null) return table
        if (!table.waiting) throw PortalFail(409, "牌局已开始，无法报名", "started")
        if (table.seats.size >= MAX_PLAYERS) throw PortalFail(409, "牌桌已满", "full")
        val stake = if (kind == "tenhalf" && amount > 0) amount.coerceAtMost(table.ante) else table.ante
        seatAccount(table, me, stake)
        return table
    }

    fun PortalStub.tableFor(kind: String, me: PortalAccount, roundId: Long): StubTable? {
        val tables = gameKind(kind).tables
        return (if (roundId > 0) tables.firstOrNull { it.roundId == roundId } else null)
            ?: tables.firstOrNull { it.seat(me.id) != null }
            ?: if (roundId > 0) null else tables.firstOrNull()
    }

    /** The actions a seat may take now, as (key, label, amount, destructive). */
    private fun actionsFor(table: StubTable, seat: StubSeat?, meId: Long): List<JSONObject> {
        fun a(key: String, label: String, amount: Long = 0, destructive: Boolean = false) =
            JSONObject().put("key", key).put("label", label).put("amount", amount).put("destructive", destructive)
        if (seat == null) return if (table.waiting && table.seats.size < MAX_PLAYERS) listOf(a("join", "报名", table.ante)) else emptyList()
        if (table.waiting) return if (table.seats.firstOrNull()?.accountId == meId) listOf(a("begin", "开局")) else emptyList()
        if (seat.folded || seat.bust || seat.stopped || table.phase != "playing") return emptyList()
        val onTurn = table.seats.getOrNull(table.turn) === seat
        return when (table.kind) {
            "zhajinhua" -> buildList {
                if (!seat.seen) add(a("peek", "看牌"))
                if (onTurn) {
                    add(a("call", "跟注", table.currentBet))
                    add(a("raise", "加注", table.currentBet * 2))
                    add(a("open", "发起比牌"))
                }
                add(a("fold", if (seat.foldPending) "确认弃牌" else "弃牌", destructive = true))
            }
            "showhand" -> if (!onTurn) listOf(a("view_hand", "查看暗牌")) else listOf(
                a("check", "过牌"), a("call", "跟注", table.currentBet), a("raise", "加注", table.currentBet * 2),
                a("fold", "弃牌", destructive = true),
            )
            else -> if (!onTurn) emptyList() else listOf(a("hit", "要牌"), a("stand", "停牌"), a("fold", "认输", destructive = true))
        }
    }

    private fun PortalStub.act(kind: String, table: StubTable, me: PortalAccount, action: String): String {
        val seat = table.seat(me.id) ?: throw PortalFail(403, "你不在这张牌桌", "not_seated")
        val allowed = actionsFor(table, seat, me.id).map { it.optString("key") }
        if (action !in allowed) throw PortalFail(409, "现在不能执行该操作", "not_allowed")
        when (action) {
            "begin" -> {
                deal(table)
                return "牌局 #${table.roundId} 开始"
            }
            "peek", "view_hand" -> {
                seat.seen = true
                if (kind == "zhajinhua") seat.status = "已看牌"
                return "已看牌"
            }
            "fold" -> {
                if (kind == "zhajinhua" && !seat.foldPending) {
                    seat.foldPending = true
                    return "再次点击确认弃牌"
                }
                seat.folded = true
                seat.status = if (kind == "tenhalf") "认输" else "弃牌"
            }
            "call", "check" -> {
                val add = if (action == "check") 0L else table.currentBet
                pay(me, table, seat, add)
                seat.status = if (add > 0) "+${"%,d".format(add)} 跟注" else "过牌"
            }
            "raise" -> {
                table.currentBet *= 2
                pay(me, table, seat, table.currentBet)
                seat.status = "+${"%,d".format(table.currentBet)} 加注"
            }
            "open" -> {
                seat.status = "比牌"
                settle(table)
                return "已比牌"
            }
            "hit" -> {
                seat.cards.add(table.deck.draw())
                table.events.add(JSONObject().put("actorName", seat.name).put("label", "要牌"))
                if (tenhalfHalves(seat.cards) > 21) {
                    seat.bust = true
                    seat.status = "爆牌"
                } else return "要牌"
            }
            "stand" -> {
                seat.stopped = true
                seat.status = "停牌"
                table.events.add(JSONObject().put("actorName", seat.name).put("label", "停牌"))
            }
        }
        seat.acted++
        advance(table)
        return GAME_ACTION_TEXT[action] ?: "操作成功"
    }

    private val GAME_ACTION_TEXT = mapOf("fold" to "已弃牌", "call" to "已跟注", "check" to "已过牌", "raise" to "已加注", "hit" to "已要牌", "stand" to "已停牌")

    private fun pay(me: PortalAccount, table: StubTable, seat: StubSeat, amount: Long) {
        if (amount <= 0) return
        if (me.balance < amount) throw PortalFail(400, "银元不足", "insufficient_balance")
        me.credit(-amount, "${GAME_TITLES[table.kind]}下注 #${table.roundId}")
        seat.bet += amount
        table.pot += amount
    }

    private fun PortalStub.deal(table: StubTable) {
        val count = when (table.kind) { "zhajinhua" -> 3; "showhand" -> 2; else -> 1 }
        table.seats.forEach { seat -> repeat(count) { seat.cards.add(table.deck.draw()) }; seat.status = "等待操作" }
        if (table.kind == "tenhalf") table.dealerCards.add(table.deck.draw())
        table.phase = "playing"
        table.street = if (table.kind == "showhand") 1 else 0
        table.turn = 0
        table.deadlineAtMs = System.currentTimeMillis() + TURN_MS
        log("${table.kind} #${table.roundId} dealt")
    }

    /** Moves the turn on; the bot calls at once; a finished street or round is dealt or settled. */
    private fun PortalStub.advance(table: StubTable) {
        repeat(table.seats.size * 2) {
            if (table.phase != "playing") return
            val open = table.seats.filter { !it.folded && !it.bust && !it.stopped }
            if (table.kind != "tenhalf" && table.alive.size <= 1) return settle(table)
            if (table.kind == "tenhalf" && open.isEmpty()) return settle(table)
            if (table.kind != "tenhalf" && open.all { it.acted >= 1 }) {
                if (table.kind == "showhand" && table.street < 4) {
                    table.street++
                    table.alive.forEach { it.cards.add(table.deck.draw()); it.acted = 0 }
                } else if (open.all { it.acted >= 2 } || table.kind == "showhand") return settle(table)
            }
            table.turn = (1..table.seats.size).map { (table.turn + it) % table.seats.size }
                .firstOrNull { val s = table.seats[it]; !s.folded && !s.bust && !s.stopped } ?: return
            table.deadlineAtMs = System.currentTimeMillis() + TURN_MS
            val next = table.seats[table.turn]
            if (!next.bot) return
            next.bet += table.currentBet
            table.pot += table.currentBet
            next.status = "+${"%,d".format(table.currentBet)} 跟注"
            next.acted++
        }
    }

    private fun score(table: StubTable, seat: StubSeat): Int =
        if (table.kind == "tenhalf") tenhalfHalves(seat.cards) else seat.cards.sumOf { cardPoints(it) } * 20 + (seat.cards.maxOfOrNull { cardPoints(it) } ?: 0)

    private fun PortalStub.settle(table: StubTable) {
        val title = GAME_TITLES.getValue(table.kind)
        val details = mutableListOf("玩家明细")
        val payouts = mutableMapOf<StubSeat, Long>()
        if (table.kind == "tenhalf") {
            while (tenhalfHalves(table.dealerCards) < 14) table.dealerCards.add(table.deck.draw())
            val dealer = tenhalfHalves(table.dealerCards)
            table.seats.forEach { seat ->
                val mine = tenhalfHalves(seat.cards)
                payouts[seat] = when {
                    seat.folded || seat.bust -> 0L
                    dealer > 21 || mine > dealer -> seat.bet * 2
                    mine == dealer -> seat.bet
                    else -> 0L
                }
            }
            details += "庄家 ${halvesText(dealer)} 点"
        } else {
            val winner = table.alive.maxByOrNull { score(table, it) } ?: table.seats.first()
            payouts[winner] = table.pot
        }
        table.seats.forEach { seat ->
            val paid = payouts[seat] ?: 0L
            val net = paid - seat.bet
            val mark = if (net > 0) "🏆 " else ""
            details += "$mark${seat.name} ${seat.cards.joinToString(" ") { it.optString("symbol") + it.optString("rank") }} · ${if (net >= 0) "+" else ""}${"%,d".format(net)}"
            if (seat.bot) return@forEach
            val account = accounts().firstOrNull { it.id == seat.accountId } ?: return@forEach
            if (paid > 0) account.credit(paid, "$title 结算 #${table.roundId}")
            board(table.kind).getOrPut(account.id) { StubBoardRow(account.nickname) }.apply { this.net += net; games++; if (net > 0) wins++ }
            gameDrop(account, DROP_AMOUNT, "$title 牌桌 #${table.roundId} 掉落")
        }
        val winnerLine = details.firstOrNull { it.startsWith("🏆") }?.removePrefix("🏆 ")?.substringBefore(' ') ?: "无人"
        gameKind(table.kind).history.add(
            0,
            JSONObject().put("id", "${table.kind}-${table.roundId}").put("title", "$title #${table.roundId} 结算")
                .put("summary", "🏆 $winnerLine · 奖池 ${"%,d".format(table.pot)}").put("details", JSONArray(details)),
        )
        table.phase = "settled"
        gameKind(table.kind).tables.remove(table)
        log("${table.kind} #${table.roundId} settled")
    }

    /** Auto sign-up joins a waiting table in range; auto-start opens a table when the account sits at none. */
    private fun PortalStub.runAuto(kind: String, me: PortalAccount) = synchronized(this) {
        val signup = me.state("games.$kind.autoSignup") { JSONObject() }
        val tables = gameKind(kind).tables
        if (signup.optBoolean("enabled") && signup.optInt("remainingRounds") > 0 && tables.none { it.seat(me.id) != null }) {
            tables.firstOrNull { it.waiting && it.ante in signup.optLong("minAmount")..signup.optLong("maxAmount") && it.seats.size < MAX_PLAYERS }
                ?.let { table ->
                    runCatching { seatAccount(table, me, table.ante) }.onSuccess { signup.put("remainingRounds", signup.optInt("remainingRounds") - 1) }
                }
        }
        val start = me.state("games.$kind.autoStart") { JSONObject() }
        if (start.optBoolean("enabled") && start.optInt("remainingRounds") > 0 && tables.none { it.seat(me.id) != null }) {
            runCatching { open(kind, me, start.optLong("amount")) }.onSuccess { start.put("remainingRounds", start.optInt("remainingRounds") - 1) }
        }
    }

    private fun cardsJson(cards: List<JSONObject>) = JSONArray(cards.map { JSONObject(it.toString()) })

    fun PortalStub.snapshot(kind: String, me: PortalAccount, roundId: Long): JSONObject {
        val game = gameKind(kind)
        val table = tableFor(kind, me, roundId)
        val seat = table?.seat(me.id)
        val seeCards = seat != null && (kind != "zhajinhua" || seat.seen)
        val auto = me.state("games.$kind.autoSignup") { JSONObject() }
        val autoStart = me.state("games.$kind.autoStart") { JSONObject() }
        val mine = game.participants[me.id.toString()].orEmpty()
        val json = JSONObject()
            .put("kind", kind.uppercase()).put("roundId", table?.roundId ?: 0L).put("selectedTableId", table?.roundId ?: 0L)
            .put("active", table != null).put("phase", table?.phase ?: "idle")
            .put("amount", table?.ante ?: 0L).put("minAmount", MIN_ANTE).put("maxAmount", MAX_ANTE).put("anteStep", ANTE_STEP)
            .put("pot", table?.pot ?: 0L).put("currentBet", table?.currentBet ?: 0L)
            .put("deadlineAtMs", if (table != null && table.phase == "playing") table.deadlineAtMs else 0L)
            .put("selfJoined", seat != null).put("selfSeen", seat?.seen == true)
            .put("selfIsTurn", seat != null && table != null && table.phase == "playing" && table.seats.getOrNull(table.turn) === seat && !seat.folded && !seat.stopped && !seat.bust)
            .put("selfCardCount", seat?.cards?.size ?: 0)
            .put("foldConfirm", seat?.foldPending == true)
            .put("autoSignup", JSONObject(auto.toString())).put("autoStart", JSONObject(autoStart.toString()))
            .put("history", JSONArray(game.history.take(10).map { entry ->
                JSONObject(entry.toString()).put("participated", entry.optString("id").substringAfterLast('-').toLongOrNull() in mine)
            }))
            .put("tables", JSONArray(game.tables.take(8).map { t ->
                JSONObject().put("roundId", t.roundId).put("phase", t.phase).put("ante", t.ante).put("players", t.seats.size)
                    .put("maxPlayers", MAX_PLAYERS).put("pot", t.pot).put("selected", t === table)
                    .put("action", if (t.seat(me.id) != null) "joined" else if (t.waiting && t.seats.size < MAX_PLAYERS) "join" else "spectate")
            }))
        val actions = if (table != null) actionsFor(table, seat, me.id) else emptyList()
        json.put("actionMeta", JSONArray(actions)).put("actions", JSONArray(actions.map { it.optString("key") }))
        if (seat != null && seeCards) {
            json.put("cardViews", cardsJson(seat.cards)).put("hand", seat.cards.joinToString(" ") { it.optString("symbol") + it.optString("rank") })
            json.put("handStatus", if (kind == "tenhalf") (if (seat.bust) "爆牌" else "${halvesText(tenhalfHalves(seat.cards))} 点") else "点数 ${seat.cards.sumOf { cardPoints(it) }}")
        }
        if (kind == "tenhalf" && seat != null) json.put("selfTotal", halvesText(tenhalfHalves(seat.cards)))
        if (kind == "zhajinhua") {
            json.put("emotes", JSONArray(EMOTES.map { JSONObject().put("key", it.first).put("icon", it.second).put("label", it.third) }))
            json.put("cloudLines", JSONArray(table?.cloudLines.orEmpty().takeLast(5)))
        }
        if (kind == "showhand" && table != null) json.put("streetNo", table.street).put("streetCount", 4)
        if (kind == "tenhalf" && table != null) {
            val showDealer = table.phase != "playing"
            json.put("dealer", "HDSky 庄家").put("dealerSource", "app").put("dealerCardCount", table.dealerCards.size)
                .put("dealerCards", if (showDealer) cardsJson(table.dealerCards) else JSONArray())
                .put("dealerTotal", if (showDealer && table.dealerCards.isNotEmpty()) halvesText(tenhalfHalves(table.dealerCards)) else "")
                .put("events", JSONArray(table.events.takeLast(10)))
        }
        json.put("players", JSONArray(table?.seats.orEmpty().map { s ->
            val self = s === seat
            val visible = self && seeCards || kind == "tenhalf" || (kind == "showhand" && !self)
            val shown = if (kind == "showhand" && !self) s.cards.drop(1) else s.cards
            JSONObject().put("name", s.name).put("avatarUrl", "").put("source", if (s.bot) "telegram" else "app")
                .put("isSelf", self).put("isCurrent", table != null && table.phase == "playing" && table.seats.getOrNull(table.turn) === s)
                .put("alive", !s.folded && !s.bust).put("folded", s.folded).put("bust", s.bust).put("stopped", s.stopped)
                .put("seen", s.seen).put("status", s.status).put("bet", s.bet).put("cardCount", s.cards.size)
                .put("total", if (kind == "tenhalf" && s.cards.isNotEmpty()) halvesText(tenhalfHalves(s.cards)) else "")
                .put("cardViews", if (visible) cardsJson(shown) else JSONArray()).put("handHidden", !visible)
        }))
        return json
    }

    fun PortalStub.boardPair(kind: String): JSONObject {
        val rows = board(kind).values.sortedByDescending { if (kind == "lucky") it.silverGain else it.net }.take(10)
        fun boardJson(period: String, label: String) = JSONObject().put("period", period).put("label", label)
            .put("totalUsers", rows.size).put("totalRounds", rows.sumOf { it.games })
            .put("rows", JSONArray(rows.map {
                JSONObject().put("name", it.name).put("forumUsername", it.name).put("netAmount", it.net).put("silverGain", it.silverGain)
                    .put("wins", it.wins).put("games", it.games).put("spins", it.spins)
            }))
        return JSONObject().put("today", boardJson("today", "今日")).put("total", boardJson("total", "总榜"))
    }
}

/** The lucky wheel: 3 free spins a day, then 2,000 silver a spin; each stop pays its prize. */
object LuckyStub {
    private val PRIZES = listOf(
        Triple("silver_500", "💰", 500L), Triple("silver_1000", "💎", 1_000L), Triple("silver_2000", "🪙", 2_000L),
        Triple("silver_200", "🍀", 200L), Triple("silver_5000", "👑", 5_000L), Triple("silver_100", "🎈", 100L),
        Triple("silver_3000", "🌟", 3_000L), Triple("silver_50", "🎁", 50L),
    )
    const val COST = 2_000L
    const val FREE_PER_DAY = 3
    const val MAX_SPINS = 10

    private fun prizeJson() = JSONArray(PRIZES.mapIndexed { index, (key, icon, amount) ->
        JSONObject().put("index", index).put("key", key).put("icon", icon).put("label", "银元 ×${"%,d".format(amount)}")
            .put("description", "获得 ${"%,d".format(amount)} 银元")
    })

    private fun state(me: PortalAccount) = me.state("games.lucky") { JSONObject().put("freeSpins", FREE_PER_DAY).put("recent", JSONArray()) }

    fun freeSpins(me: PortalAccount): Int = state(me).optInt("freeSpins")

    private fun luckyJson(me: PortalAccount): JSONObject {
        val state = state(me)
        return JSONObject().put("maxSpins", MAX_SPINS).put("freeSpins", state.optInt("freeSpins")).put("costPerSpin", COST)
            .put("prizes", prizeJson()).put("lastResult", state.opt("lastResult") ?: JSONObject.NULL).put("recent", state.optJSONArray("recent"))
    }

    fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/lucky") { call -> call.ok { put("lucky", luckyJson(call.requireAccount()).put("lastResult", JSONObject.NULL)) } }
        stub.route("POST", "/api/portal/lucky/spin") { call ->
            val me = call.requireAccount()
            val key = call.body.optString("requestKey")
            val count = call.body.optInt("count")
            val state = state(me)
            synchronized(state) {
                val last = state.optJSONObject("lastResult")
                if (last == null || key.isBlank() || last.optString("requestKey") != key) {
                    if (count !in 1..MAX_SPINS) throw PortalFail(400, "抽奖次数需在 1–$MAX_SPINS 之间", "bad_count")
                    val free = minOf(count, state.optInt("freeSpins"))
                    val cost = (count - free) * COST
                    if (me.balance < cost) throw PortalFail(400, "银元不足", "insufficient_balance")
                    if (cost > 0) me.credit(-cost, "幸运轮盘 $count 抽")
                    state.put("freeSpins", state.optInt("freeSpins") - free)
                    val stops = List(count) { PRIZES.random() }
                    val gain = stops.sumOf { it.third }
                    me.credit(gain, "幸运轮盘奖励")
                    val stopJson = stops.map { JSONObject().put("key", it.first).put("icon", it.second).put("label", "银元 ×${"%,d".format(it.third)}") }
                    val result = JSONObject().put("requestKey", key).put("spinCount", count).put("freeSpinCount", free)
                        .put("costAmount", cost).put("silverGain", gain).put("animationMode", "wheel")
                        .put("stops", JSONArray(stopJson)).put("featured", stopJson.maxByOrNull { it.optString("key").substringAfter('_').toLong() })
                    state.put("lastResult", result)
                    val recent = state.optJSONArray("recent") ?: JSONArray()
                    val entries = listOf(JSONObject().put("id", "lucky-${System.nanoTime()}").put("title", "幸运轮盘 $count 抽")
                        .put("summary", "+${"%,d".format(gain)} 银元").put("participated", true)) +
                        (0 until minOf(recent.length(), 9)).map { recent.getJSONObject(it) }
                    state.put("recent", JSONArray(entries))
                    stub.board("lucky").getOrPut(me.id) { StubBoardRow(me.nickname) }.apply { spins += count; silverGain += gain; games++ }
                }
                val result = state.getJSONObject("lastResult")
                call.ok { put("lucky", luckyJson(me)).put("result", JSONObject().put("silverGain", result.optLong("silverGain"))) }
            }
        }
    }
}

/** Horses: adopt, walk (4 a day), feed (3 a day), revive, rename; the daily official race and player races. */
object HorseStub {
    private val FEEDS = listOf(
        JSONObject().put("id", "grass").put("label", "普通草料").put("note", "基础恢复").put("staminaGain", 10).put("moodGain", 5).put("satietyGain", 20).put("amount", 100),
        JSONObject().put("id", "alfalfa").put("label", "苜蓿").put("note", "体力恢复更多").put("staminaGain", 20).put("moodGain", 5).put("satietyGain", 25).put("amount", 300),
        JSONObject().put("id", "carrot").put("label", "胡萝卜").put("note", "心情大好").put("staminaGain", 5).put("moodGain", 20).put("satietyGain", 10).put("amount", 200),
    )
    const val REVIVE_PRICE = 5_000L
    const val DEFAULT_RACE_AMOUNT = 100L
    private val nextRace = AtomicLong(500)

    class Race(val roundId: Long, val amount: Long, val createdAtMs: Long) {
        val entrants = CopyOnWriteArrayList<Pair<Long, String>>()
        var settled = false
    }

    private fun horse(me: PortalAccount) = me.state("games.horse") { JSONObject() }
    private fun recent(me: PortalAccount) = me.state("games.horse.recent") { CopyOnWriteArrayList<String>() }
    private fun PortalStub.race() = state("games.horse.race") { java.util.concurrent.atomic.AtomicReference<Race?>(null) }
    private fun PortalStub.raceHistory() = state("games.horse.history") { CopyOnWriteArrayList<JSONObject>() }
    private fun PortalStub.official() = state("games.horse.official") { ConcurrentHashMap.newKeySet<Long>() }

    private fun PortalStub.horseJson(me: PortalAccount): JSONObject {
        val h = horse(me)
        val race = race().get()
        val ranking = accounts().mapNotNull { a -> horse(a).takeIf { it.has("name") }?.let { a to it.optLong("prize") } }
            .sortedByDescending { it.second }.take(10)
        return JSONObject()
            .put("horse", if (!h.has("name")) JSONObject().put("name", "尚未认养") else JSONObject(h.toString()).put("reviveCost", REVIVE_PRICE))
            .put("balance", me.balance).put("feedCountToday", h.optInt("feeds")).put("feedMax", 3)
            .put("walkCountToday", h.optInt("walks")).put("walkMax", 4).put("revivePrice", REVIVE_PRICE)
            .put("feeds", JSONArray(FEEDS)).put("recent", JSONArray(recent(me).take(10).map { JSONObject().put("text", it) }))
            .put("ranking", JSONArray(ranking.mapIndexed { i, (a, prize) -> JSONObject().put("rank", i + 1).put("name", horse(a).optString("name")).put("amount", prize) }))
            .put("officialRace", JSONObject().put("joined", me.id in official()))
            .put("playerRace", if (race == null) JSONObject().put("active", false) else JSONObject().put("active", true).put("roundId", race.roundId)
                .put("status", "registration_open").put("entrants", race.entrants.size).put("maxEntrants", 4).put("amount", race.amount)
                .put("joined", race.entrants.any { it.first == me.id }))
            .put("competitions", JSONObject().put("match", JSONObject()
                .put("actions", JSONArray(if (race != null && race.entrants.none { it.first == me.id }) listOf("join") else emptyList<String>()))
                .put("history", JSONArray(raceHistory().map { entry ->
                    JSONObject(entry.toString()).apply { optJSONObject("deltas")?.let { put("selfDelta", it.opt(me.id.toString()) ?: JSONObject.NULL); remove("deltas") } }
                }))))
    }

    private fun PortalStub.settleRace(race: Race) {
        if (race.settled) return
        race.settled = true
        val pool = race.amount * race.entrants.size
        val winner = race.entrants.maxByOrNull { (id, _) -> if (id < 0) 50 else horse(accounts().first { it.id == id }).optInt("stamina") + (0..30).random() }!!
        val deltas = JSONObject()
        race.entrants.forEach { (id, name) ->
            val account = accounts().firstOrNull { it.id == id } ?: return@forEach
            val delta = (if (id == winner.first) pool else 0L) - race.amount
            deltas.put(id.toString(), delta)
            if (id == winner.first) account.credit(pool, "养马赛 #${race.roundId} 奖金")
            horse(account).apply { put("races", optInt("races") + 1); if (id == winner.first) { put("wins", optInt("wins") + 1); put("prize", optLong("prize") + pool) } }
            recent(account).add(0, "养马赛 #${race.roundId}：${winner.second} 夺冠，你 ${if (delta >= 0) "+" else ""}${"%,d".format(delta)} 银元")
            gameDrop(account, 20, "养马赛 #${race.roundId} 掉落")
        }
        raceHistory().add(0, JSONObject().put("roundId", race.roundId).put("cancelled", false).put("deltas", deltas))
        race().compareAndSet(race, null)
    }

    fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/horse") { call ->
            val me = call.requireAccount()
            stub.race().get()?.takeIf { System.currentTimeMillis() - it.createdAtMs > 60_000L }?.let { stub.settleRace(it) }
            call.ok { put("horse", stub.horseJson(me)) }
        }
        stub.route("POST", "/api/portal/horse/action") { call ->
            val me = call.requireAccount()
            val h = horse(me)
            synchronized(h) {
                val action = call.body.optString("action")
                if (action != "adopt" && !h.has("name")) throw PortalFail(400, "请先认养马匹", "no_horse")
                when (action) {
                    "adopt" -> {
                        if (h.has("name")) throw PortalFail(409, "你已经有一匹马了", "exists")
                        val name = call.body.optString("name").trim().ifBlank { throw PortalFail(400, "请填写马匹名称", "bad_name") }
                        h.put("name", name).put("level", 1).put("stateLabel", "healthy").put("stamina", 60).put("mood", 60).put("satiety", 60)
                            .put("wins", 0).put("races", 0).put("isDead", false)
                        recent(me).add(0, "认养了 $name")
                    }
                    "rename" -> h.put("name", call.body.optString("name").trim().ifBlank { throw PortalFail(400, "请填写新名字", "bad_name") })
                    "walk" -> {
                        if (h.optBoolean("isDead")) throw PortalFail(409, "马匹已死亡，请先复活", "dead")
                        if (h.optInt("walks") >= 4) throw PortalFail(429, "今日遛马次数已用完", "daily_limit_reached")
                        h.put("walks", h.optInt("walks") + 1).put("mood", (h.optInt("mood") + 10).coerceAtMost(100))
                            .put("satiety", (h.optInt("satiety") - 10).coerceAtLeast(0))
                        recent(me).add(0, "遛马一次，心情 +10")
                    }
                    "feed" -> {
                        if (h.optBoolean("isDead")) throw PortalFail(409, "马匹已死亡，请先复活", "dead")
                        if (h.optInt("feeds") >= 3) throw PortalFail(429, "今日喂养次数已用完", "daily_limit_reached")
                        val feed = FEEDS.firstOrNull { it.optString("id") == call.body.optString("feedType") } ?: throw PortalFail(400, "未知草料", "bad_feed")
                        if (me.balance < feed.optLong("amount")) throw PortalFail(400, "银元不足", "insufficient_balance")
                        me.credit(-feed.optLong("amount"), "养马 ${feed.optString("label")}")
                        listOf("stamina" to "staminaGain", "mood" to "moodGain", "satiety" to "satietyGain").forEach { (stat, gain) ->
                            h.put(stat, (h.optInt(stat) + feed.optInt(gain)).coerceAtMost(100))
                        }
                        h.put("feeds", h.optInt("feeds") + 1)
                        recent(me).add(0, "喂了 ${feed.optString("label")}")
                    }
                    "revive" -> {
                        if (!h.optBoolean("isDead")) throw PortalFail(409, "马匹状态正常，无需复活", "alive")
                        if (me.balance < REVIVE_PRICE) throw PortalFail(400, "银元不足", "insufficient_balance")
                        me.credit(-REVIVE_PRICE, "养马 复活")
                        h.put("isDead", false).put("stateLabel", "healthy").put("stamina", 50)
                    }
                    else -> throw PortalFail(400, "未知操作", "bad_action")
                }
            }
            call.ok { put("horse", stub.horseJson(me)) }
        }
        stub.route("POST", "/api/portal/horse/race/action") { call ->
            val me = call.requireAccount()
            if (!horse(me).has("name")) throw PortalFail(400, "请先认养马匹", "no_horse")
            val action = call.body.optString("action")
            synchronized(stub.race()) {
                val race = stub.race().get()
                when {
                    action == "official" || action == "official_join" -> stub.official().add(me.id)
                    action == "official_leave" || action == "official_quit" -> stub.official().remove(me.id)
                    race == null && action in setOf("player", "create", "start") -> {
                        // Only "start" carries an amount (PortalApi drops it for the others): those use the default 100.
                        val amount = call.body.optLong("amount").takeIf { it > 0 } ?: DEFAULT_RACE_AMOUNT
                        if (me.balance < amount) throw PortalFail(400, "银元不足", "insufficient_balance")
                        me.credit(-amount, "养马赛报名")
                        val created = Race(nextRace.incrementAndGet(), amount, System.currentTimeMillis())
                        created.entrants.add(me.id to horse(me).optString("name"))
                        created.entrants.add(-1L to "闪电")
                        stub.race().set(created)
                    }
                    race != null && action in setOf("player", "join", "start") -> {
                        if (call.body.optLong("roundId").let { it > 0 && it != race.roundId }) throw PortalFail(404, "比赛不存在或已结束", "not_found")
                        if (race.entrants.none { it.first == me.id }) {
                            if (me.balance < race.amount) throw PortalFail(400, "银元不足", "insufficient_balance")
                            me.credit(-race.amount, "养马赛报名")
                            race.entrants.add(me.id to horse(me).optString("name"))
                        }
                        if (race.entrants.size >= 4) stub.settleRace(race)
                    }
                    else -> throw PortalFail(404, "比赛不存在或已结束", "not_found")
                }
            }
            call.ok { put("horse", stub.horseJson(me)) }
        }
    }
}
