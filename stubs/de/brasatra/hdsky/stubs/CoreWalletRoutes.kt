/*
 * Per-account figures live in the account's state maps under string keys, and the daily counters
 * are keyed by the ISO date in Asia/Shanghai, so check-in, the exchange limit and the drop quota
 * all start over when that date turns. Check-in relies on the day set's add returning false for a
 * day already present. Exchange and drop bookkeeping run under the account's monitor, so two
 * concurrent requests for one account cannot both pass the limit check. A transfer preview parks
 * sender, recipient and amount in stub-wide state under a random token; the confirm call removes
 * the token before checking it, so each token confirms at most once, only for the same account
 * object, and the balance is checked again then. The ledger copies each row before adding its id,
 * so stored rows stay untouched.
 */
package de.brasatra.hdsky.stubs

// Stand-in endpoints of the portal's wallet side (the portal backend can't be had): daily check-in, magic <-> silver
// exchange, the two-step silver transfer, the paged wallet ledger and the profile's today figures (with the random-drop
// quota and silver total that chat and game drops share), kept on PortalStub's in-memory accounts and answered as
// PortalApi / walletLedger / parseProfile read them. Installed automatically by PortalStub().

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object CoreWalletRoutes : PortalRoutes {
    /** Silver the daily check-in pays. */
    const val CHECKIN_AMOUNT = 100L
    /** Magic one account may exchange per day (both directions together). */
    const val DAILY_EXCHANGE_LIMIT = 1_000_000L
    const val TRANSFER_MINIMUM = 100L

    private class PendingTransfer(val from: PortalAccount, val to: PortalAccount, val amount: Long)

    /** Random drops a day, chat and games together (the profile's todayInfo.randomDropQuota). */
    const val DAILY_DROP_QUOTA = 6

    private val ZONE = ZoneId.of("Asia/Shanghai")

    private fun today(): String = LocalDate.now(ZONE).toString()

    private fun dropsUsed(account: PortalAccount): MutableMap<String, Int> = account.state("drops.used") { ConcurrentHashMap<String, Int>() }

    private fun dropsSilver(account: PortalAccount): MutableMap<String, Long> = account.state("drops.silver") { ConcurrentHashMap<String, Long>() }

    /** Takes one of today's shared random drops of [account] paying [amount]; false when none is left. */
    fun takeDrop(account: PortalAccount, amount: Long): Boolean = synchronized(account) {
        val day = today()
        val used = dropsUsed(account)
        ((used[day] ?: 0) < DAILY_DROP_QUOTA).also {
            if (it) {
                used.merge(day, 1, Int::plus)
                dropsSilver(account).merge(day, amount, Long::plus)
            }
        }
    }

    /** Rows of the game-drop ledger (`?gameDrops=1`); other stand-ins append {id, amount, createdAtMs, message}. */
    fun gameDrops(account: PortalAccount): MutableList<JSONObject> =
        account.state("ledger.gameDrops") { CopyOnWriteArrayList<JSONObject>() }

    override fun install(stub: PortalStub) {
        stub.profileParts += { account, profile ->
            profile.put(
                "dailyCheckin",
                JSONObject()
                    .put("checkedIn", account.state("checkin.days") { ConcurrentHashMap.newKeySet<String>() }.contains(today()))
                    .put("estimatedAmount", CHECKIN_AMOUNT),
            )
        }

        // Today's figures: income / expense / net of today's ledger rows, the wheel's free spins, the shared drop quota.
        stub.profileParts += { account, profile ->
            val dayStart = LocalDate.now(ZONE).atStartOfDay(ZONE)
            val amounts = account.recent.filter { (it.optString("createdAtMs").toLongOrNull() ?: 0L) >= dayStart.toInstant().toEpochMilli() }
                .map { it.optLong("amount") }
            val income = amounts.filter { it > 0 }.sum()
            val expense = -amounts.filter { it < 0 }.sum()
            profile.put(
                "todayInfo",
                JSONObject().put("income", income).put("expense", expense).put("net", income - expense)
                    .put("freeSpins", LuckyStub.freeSpins(account)).put("freeSpinLimit", LuckyStub.FREE_PER_DAY)
                    .put("randomDropTotal", dropsSilver(account)[today()] ?: 0L)
                    .put(
                        "randomDropQuota",
                        JSONObject().put("remaining", DAILY_DROP_QUOTA - (dropsUsed(account)[today()] ?: 0))
                            .put("resetsAtMs", dayStart.plusDays(1).toInstant().toEpochMilli()),
                    ),
            )
        }

        stub.route("POST", "/api/portal/daily-checkin") { call ->
            val account = call.requireAccount()
            val days = account.state("checkin.days") { ConcurrentHashMap.newKeySet<String>() }
            if (!days.add(today())) throw PortalFail(409, "今天已经签到过了", "already_checked_in")
            account.credit(CHECKIN_AMOUNT, "每日签到")
            call.ok {
                put("result", JSONObject().put("message", "签到成功，获得 $CHECKIN_AMOUNT 银元").put("amount", CHECKIN_AMOUNT))
                put("profile", stub.profileJson(account))
            }
        }

        stub.route("POST", "/api/portal/exchanges") { call ->
            val account = call.requireAccount()
            val direction = call.body.optString("direction", "yin")
            val amount = call.body.optLong("amount", 0L)
            if (amount <= 0L) throw PortalFail(400, "兑换数量无效", "invalid_amount")
            synchronized(account) {
                val used = account.state("exchange.used") { ConcurrentHashMap<String, Long>() }
                if ((used[today()] ?: 0L) + amount > DAILY_EXCHANGE_LIMIT) {
                    // No text: the client shows its own message for this code.
                    throw PortalFail(429, "", "daily_limit_reached")
                }
                val magic = account.magic ?: throw PortalFail(409, "站内魔力暂不可用", "magic_unavailable")
                if (direction == "yin") {
                    if (magic < amount) throw PortalFail(400, "站内魔力不足", "insufficient_magic")
                    account.magic = magic - amount
                    account.credit(amount, "魔力兑换银元")
                } else {
                    if (account.balance < amount) throw PortalFail(400, "银元余额不足", "insufficient_balance")
                    account.credit(-amount, "银元兑换魔力")
                    account.magic = magic + amount
                }
                used[today()] = (used[today()] ?: 0L) + amount
                account.exchanges.add(
                    0,
                    JSONObject().put("direction", direction).put("amount", amount).put("status", "已完成")
                        .put("updatedAtMs", System.currentTimeMillis().toString()),
                )
            }
            call.ok {
                put("result", JSONObject().put("text", "兑换完成"))
                put("profile", stub.profileJson(account))
            }
        }

        stub.route("POST", "/api/portal/transfers/preview") { call ->
            val account = call.requireAccount()
            val uid = call.body.optString("hdskyUid").trim().toLongOrNull()?.takeIf { it > 0L }
                ?: throw PortalFail(400, "收款 UID 无效", "invalid_uid")
            val amount = call.body.optLong("amount", 0L)
            if (amount < TRANSFER_MINIMUM) throw PortalFail(400, "转赠金额最低 $TRANSFER_MINIMUM 银元", "amount_too_small")
            if (uid == account.hdskyUid) throw PortalFail(400, "不能转赠给自己", "self_transfer")
            if (account.balance < amount) throw PortalFail(400, "银元余额不足", "insufficient_balance")
            val recipient = stub.accountForUid(uid)
            val token = stub.token(16)
            stub.state("transfers.pending") { ConcurrentHashMap<String, PendingTransfer>() }[token] =
                PendingTransfer(account, recipient, amount)
            call.ok {
                put(
                    "preview",
                    JSONObject()
                        .put("recipient", JSONObject().put("displayName", recipient.nickname).put("hdskyUid", recipient.hdskyUid))
                        .put("amount", amount)
                        .put("balanceAfter", account.balance - amount)
                        .put("confirmationToken", token),
                )
            }
        }

        stub.route("POST", "/api/portal/transfers") { call ->
            val account = call.requireAccount()
            val pending = stub.state("transfers.pending") { ConcurrentHashMap<String, PendingTransfer>() }
                .remove(call.body.optString("confirmationToken"))
            if (pending == null || pending.from !== account) throw PortalFail(409, "转赠确认已失效，请重新预览", "invalid_token")
            synchronized(account) {
                if (account.balance < pending.amount) throw PortalFail(400, "银元余额不足", "insufficient_balance")
                account.credit(-pending.amount, "转赠给 ${pending.to.nickname}")
            }
            pending.to.credit(pending.amount, "来自 ${account.nickname} 的转赠")
            call.ok {
                put(
                    "result",
                    JSONObject().put("amount", pending.amount)
                        .put("recipient", JSONObject().put("displayName", pending.to.nickname).put("hdskyUid", pending.to.hdskyUid)),
                )
                put("profile", stub.profileJson(account))
            }
        }

        stub.route("GET", "/api/portal/wallet/ledger") { call ->
            val account = call.requireAccount()
            if (call.query["gameDrops"] == "1") {
                val after = call.query["afterId"]?.toLongOrNull() ?: 0L
                return@route call.ok {
                    put("ledger", JSONObject().put("rows", JSONArray(gameDrops(account).filter { it.optLong("id") > after })))
                }
            }
            // Row ids count up from the oldest row; the cursor is the last id sent, the next page starts below it.
            val all = account.recent.toList()
            val rows = all.mapIndexed { index, row -> JSONObject(row.toString()).put("id", (all.size - index).toLong()) }
            val filtered = when (call.query["filter"]) {
                "income" -> rows.filter { it.optLong("amount") > 0L }
                "expense" -> rows.filter { it.optLong("amount") < 0L }
                else -> rows
            }
            val cursor = call.query["cursor"]?.toLongOrNull()
            val limit = (call.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
            val after = filtered.filter { cursor == null || it.optLong("id") < cursor }
            val page = after.take(limit)
            call.ok {
                put(
                    "ledger",
                    JSONObject()
                        .put("rows", JSONArray(page))
                        .put("nextCursor", if (after.size > limit) page.last().optLong("id") else JSONObject.NULL),
                )
            }
        }
    }
}
