/*
 * Reads lottery JSON into Lottery, LotteryNotice and their nested rows, and also has two
 * chat-command checks. lotteryText and lotteryRows make missing or null values harmless, and
 * parseLottery uses them for its text fields and lists. Eligibility limits and groups are read
 * from a nested "conditions" object rather than from the row itself.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSONObject.NULL and a missing key both become "", so a JSON null never shows up as the text
 * "null". Other values use their text form, so 5 becomes "5".
 */
fun JSONObject.lotteryText(key: String): String = opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()

/**
 * A null array gives an empty list. Entries that are not objects are dropped, and so are entries
 * for which parse returns null.
 */
fun <T> JSONArray?.lotteryRows(parse: (JSONObject) -> T?): List<T> =
    this?.let { value ->
        (0 until value.length()).mapNotNull { parse(value.optJSONObject(it) ?: return@mapNotNull null) }
    }.orEmpty()

/**
 * Returns null unless the id is positive, and a missing id reads as 0.
 */
fun parseLotteryNotice(value: JSONObject?): LotteryNotice? = value
    ?.takeIf { it.optLong("id") > 0L }
    ?.let { LotteryNotice(id = it.optLong("id"), posterUrl = it.lotteryText("posterUrl")) }

fun parseLottery(row: JSONObject): Lottery {
    // Without "conditions", activeDays, messages, memberDays and allowListCount read 0, and groups
    // is empty.
    val condition = row.optJSONObject("conditions") ?: JSONObject()
    return Lottery(
        id = row.optLong("id"),
        title = row.lotteryText("title"),
        status = row.lotteryText("status"),
        description = row.lotteryText("description"),
        creatorName = row.lotteryText("creatorName"),
        posterUrl = row.lotteryText("posterUrl"),
        prizes = row.optJSONArray("prizes").lotteryRows { prize ->
            LotteryPrize(
                prize.lotteryText("type"),
                prize.lotteryText("name"),
                prize.optInt("count"),
                prize.optLong("amount"),
                prize.lotteryText("instructions")
            )
        },
        winners = row.optJSONArray("winners").lotteryRows { winner ->
            LotteryWinner(winner.optLong("id"), winner.lotteryText("name"), winner.lotteryText("prizeName"), winner.optLong("amount"), winner.lotteryText("fulfillment"), winner.optBoolean("isSelf"), winner.optBoolean("canClaimCode"))
        },
        keyword = row.lotteryText("keyword"),
        participantCount = row.optInt("participantCount"),
        minimumCount = row.optInt("minimumCount"),
        targetCount = row.optInt("targetCount"),
        deadlineMs = row.optLong("deadlineMs"),
        publishAtMs = row.optLong("publishAtMs"),
        manual = row.optBoolean("manual"),
        shortagePolicy = row.lotteryText("shortagePolicy"),
        claimDays = row.optInt("claimDays"),
        activeDays = condition.optInt("activeDays"),
        messages = condition.optInt("messages"),
        memberDays = condition.optInt("memberDays"),
        allowListCount = condition.optInt("allowListCount"),
        joined = row.optBoolean("joined"),
        isCreator = row.optBoolean("isCreator"),
        isWinner = row.optBoolean("isWinner"),
        creatorDone = row.optBoolean("creatorDone"),
        received = row.optBoolean("received"),
        visible = row.optBoolean("visible"),
        canJoin = row.optBoolean("canJoin"),
        canLeave = row.optBoolean("canLeave"),
        canDraw = row.optBoolean("canDraw"),
        canCancel = row.optBoolean("canCancel"),
        reason = row.lotteryText("reason"),
        groups = condition.optJSONArray("groups").lotteryRows { group ->
            LotteryGroup(group.lotteryText("name"), group.lotteryText("link"))
        },
        benefit = row.optJSONObject("benefit")?.let { benefit ->
            LotteryBenefit(benefit.lotteryText("name"), benefit.optInt("count"), benefit.optInt("claimDays"))
        },
        hasBenefit = row.optBoolean("hasBenefit")
    )
}

/**
 * Compares the trimmed text with "/lottery" and ignores case. " /LOTTERY " matches, but "/lottery
 * now" does not.
 */
fun lotteryLocalCommand(text: String): Boolean = text.trim().equals("/lottery", ignoreCase = true)

/**
 * Suggests commands only while the draft is a single word that starts with "/". After any
 * whitespace, the result is empty. Prefix matching ignores case, so "/LO" matches a command
 * "/lottery".
 */
fun matchingChatCommands(draft: String, commands: List<ChatCommand>): List<ChatCommand> =
    if (draft.startsWith("/") && draft.none(Char::isWhitespace)) commands.filter { it.command.startsWith(draft, true) } else emptyList()
