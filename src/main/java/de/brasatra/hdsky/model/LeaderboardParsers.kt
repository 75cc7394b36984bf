/*
 * Turns a leaderboard JSON response into a snapshot of boards for three games, each with a "today"
 * and a "total" board. parseLeaderboards hands each game's object to parsePair, and parsePair
 * hands each period object to parseBoard. A missing object at any level gives a default value
 * instead of an error. Row names are cleaned, and one display label is chosen for each row.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

fun parseLeaderboards(root: JSONObject): GameLeaderboardSnapshot {
    // Without "leaderboards", an empty object is used, so each game gets parsePair(null) and two
    // empty boards.
    val leaderboards = root.optJSONObject("leaderboards") ?: JSONObject()
    return GameLeaderboardSnapshot(
        zhajinhua = parsePair(leaderboards.optJSONObject("zhajinhua")),
        tenhalf = parsePair(leaderboards.optJSONObject("tenhalf")),
        lucky = parsePair(leaderboards.optJSONObject("lucky")),
    )
}

fun parsePair(source: JSONObject?): GameLeaderboardPair =
    GameLeaderboardPair(today = parseBoard(source?.optJSONObject("today")), total = parseBoard(source?.optJSONObject("total")))

private fun parseBoard(source: JSONObject?): GameLeaderboardBoard {
    // A missing period object gives the no-argument board.
    if (source == null) return GameLeaderboardBoard()
    val rows = source.optJSONArray("rows") ?: JSONArray()
    return GameLeaderboardBoard(
        period = source.optString("period", ""),
        label = source.optString("label", ""),
        totalUsers = source.optInt("totalUsers", 0),
        totalRounds = source.optInt("totalRounds", 0),
        rows = buildList {
            for (index in 0 until rows.length()) {
                // Entries that are not objects are skipped, so the row list can be shorter than
                // the array.
                val row = rows.optJSONObject(index) ?: continue
                // A value that trims to the literal text "null" counts as empty, the same as a
                // missing key.
                val forumUsername = row.optString("forumUsername", "").trim().takeUnless { it == "null" }.orEmpty()
                val telegramFirstName = row.optString("telegramFirstName", "").trim().takeUnless { it == "null" }.orEmpty()
                val telegramUsername = row.optString("telegramUsername", "").trim().takeUnless { it == "null" }.orEmpty()
                // Falls back from "name" to "label" to "玩家". A name that is blank after trimming
                // is replaced by "玩家" at the end of the chain below.
                val resolvedName = row.optString("name", row.optString("label", "玩家")).trim()
                // The first non-blank value wins: forum username, then Telegram first name, then
                // Telegram username, then the resolved name. For example, forum "" and first name
                // "Ann" gives "Ann".
                val displayName = forumUsername
                    .ifBlank { telegramFirstName }
                    .ifBlank { telegramUsername }
                    .ifBlank { resolvedName.ifBlank { "玩家" } }
                add(
                    GameLeaderboardRow(
                        label = displayName,
                        forumUsername = forumUsername,
                        telegramFirstName = telegramFirstName,
                        telegramUsername = telegramUsername,
                        netAmount = row.optLong("netAmount", 0L),
                        silverGain = row.optLong("silverGain", 0L),
                        wins = row.optInt("wins", 0),
                        games = row.optInt("games", 0),
                        spins = row.optInt("spins", 0),
                    ),
                )
            }
        },
    )
}
