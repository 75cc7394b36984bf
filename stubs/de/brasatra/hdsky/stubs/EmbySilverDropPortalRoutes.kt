package de.brasatra.hdsky.stubs

// Portal stand-in endpoint for the watch reward ("silver drop"): POST /api/portal/emby/silver-drop/claim
// with {dropId, watchSessionId, dropIndex, itemId}. Each drop id pays once; an account gets at most
// DAILY_CLAIMS paid drops per day (the portal's day), then answers claimed=false, amount=0 and
// dailyLimitReached=true. Paid drops are credited to the account's balance with a ledger row.

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

object EmbySilverDropPortalRoutes : PortalRoutes {
    const val DAILY_CLAIMS = 3
    const val AMOUNT = 20L

    override fun install(stub: PortalStub) {
        stub.route("POST", "/api/portal/emby/silver-drop/claim") { call ->
            val account = call.requireAccount()
            val dropId = call.body.optString("dropId")
            if (dropId.isBlank() || call.body.optString("watchSessionId").isBlank() || call.body.optString("itemId").isBlank()) {
                throw PortalFail(400, "参数错误", "bad_request")
            }
            val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
            val paid = account.state("emby.silverDrop.paid") { mutableMapOf<String, String>() }
            synchronized(paid) {
                val result = JSONObject()
                when {
                    dropId in paid -> result.put("claimed", false).put("amount", 0)
                    paid.values.count { it == today } >= DAILY_CLAIMS ->
                        result.put("claimed", false).put("amount", 0).put("dailyLimitReached", true)
                    else -> {
                        paid[dropId] = today
                        account.credit(AMOUNT, "观影银元")
                        result.put("claimed", true).put("amount", AMOUNT)
                            .put("dailyLimitReached", paid.values.count { it == today } >= DAILY_CLAIMS)
                    }
                }
                call.ok { put("result", result) }
            }
        }
    }
}
