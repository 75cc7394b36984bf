/*
 * Turns a portal JSON response into a PortalProfile and fills missing or null fields with
 * defaults. parseProfile finds the profile object and builds the account and wallet itself. It
 * uses the two private list helpers for wallet history. It passes the inventory, check-in and
 * today sections to their own parsers. An absent section throws nothing: it is read from an empty
 * object or null and gives default values.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not objects are skipped, and a null array gives an empty list.
 */
private fun parseLedger(items: JSONArray?): List<LedgerItem> = buildList {
    if (items == null) return@buildList
    for (i in 0 until items.length()) {
        val o = items.optJSONObject(i) ?: continue
        // The timestamp prefers createdAt, then falls back to createdAtMs read as text, then to an
        // empty string.
        add(LedgerItem(o.optString("label", "银元流水"), o.optLong("amount", 0L), o.optString("createdAt", o.optString("createdAtMs", ""))))
    }
}

private fun parseExchanges(items: JSONArray?): List<ExchangeItem> = buildList {
    if (items == null) return@buildList
    for (i in 0 until items.length()) {
        val o = items.optJSONObject(i) ?: continue
        add(ExchangeItem(o.optString("direction", "yin"), o.optLong("amount", 0L), o.optString("status", ""), o.optString("updatedAt", o.optString("updatedAtMs", ""))))
    }
}

fun parseProfile(root: JSONObject): PortalProfile {
    // The profile may be wrapped in a "profile" object or sit directly on the root.
    val p = root.optJSONObject("profile") ?: root
    val a = p.optJSONObject("account") ?: JSONObject()
    val w = p.optJSONObject("wallet") ?: JSONObject()
    // A JSON null comes back from optString as the literal text "null".
    val account = Account(
        displayName = a.optString("displayName", "社区用户"),
        hdskyUid = a.optLong("hdskyUid", 0L),
        telegramLinked = a.optBoolean("telegramLinked", false),
        identityType = a.optString("identityType", ""),
        accountId = a.optLong("id", a.optLong("accountId", 0L)),
        hdskyNickname = a.optString("hdskyNickname").takeUnless { it == "null" } ?: "",
        telegramUsername = a.optString("telegramUsername").takeUnless { it == "null" } ?: "",
        displayNameSource = a.optString("displayNameSource").takeUnless { it == "null" } ?: "",
    )
    // magic stays null when the key is absent or JSON null, so an unknown value stays distinct
    // from zero.
    val wallet = Wallet(
        balance = w.optLong("balance", 0L),
        magic = if (w.isNull("magic")) null else w.optLong("magic", 0L),
        recent = parseLedger(w.optJSONArray("recent")),
        exchanges = parseExchanges(w.optJSONArray("exchanges")),
    )
    val inventory = parseInventory(p.optJSONObject("inventory"))
    val checkin = parseDailyCheckin(p.optJSONObject("dailyCheckin"))
    // Today info is looked up on the profile first and then on the root, so it is still found when
    // it sits beside a wrapped profile.
    val todayInfo = parseTodayInfo(p.optJSONObject("todayInfo") ?: root.optJSONObject("todayInfo"))
    return PortalProfile(account, wallet, inventory, checkin, todayInfo)
}
