/*
 * Works out whether a chat-announced game signup round can still be joined, and sends the join
 * request for it. readSignupRound gives horse races their own path: a round found in the race
 * history counts as settled, so it reports a result through onSettlement and returns null.
 * Otherwise it builds the round with horseSignupRound. Other games load a snapshot and use
 * signupRound, falling back to a settlement summary from the history. joinSignupRound picks the
 * join call by game.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.ChatSignupGame
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.parseHorse

import org.json.JSONException
import org.json.JSONObject

suspend fun PortalApi.readSignupRound(
    target: ChatGameSignup,
    onSettlement: (String) -> Unit = {},
): SignupRound? {
    if (target.game == ChatSignupGame.HORSE) {
        val root = get("/api/portal/horse")
        val competition = root.optJSONObject("horse")?.optJSONObject("competitions")?.optJSONObject("match")
        val history = competition?.optJSONArray("history")
        // The history is checked before the live race, so a settled round is reported even if the
        // live data still shows it.
        for (index in 0 until (history?.length() ?: 0)) {
            val item = history?.optJSONObject(index) ?: continue
            if (item.optLong("roundId") != target.roundId) continue
            val selfDelta = item.opt("selfDelta") as? Number
            onSettlement(
                when {
                    item.optBoolean("cancelled") -> "比赛已取消"
                    // The format adds a sign and thousands separators, so a delta of 1500 is shown
                    // as +1,500 and -20 as -20.
                    selfDelta != null -> "我的结算 %+,d 银元".format(selfDelta.toLong())
                    else -> "比赛已结算"
                },
            )
            return null
        }
        return horseSignupRound(root, target.roundId)
    }
    val snapshot = when (target.game) {
        // Every other game is mapped to a GameKind by its enum name; valueOf throws if no constant
        // has that name.
        ChatSignupGame.TEXAS -> texas().game
        else -> game(GameKind.valueOf(target.game.name), target.roundId)
    }
    val round = snapshot.signupRound(target)
    if (round == null) {
        // The round is no longer open; report its settlement from the history, if any.
        snapshot.history.firstOrNull {
            // The lookahead stops "#12" from matching a title with "#123".
            Regex("""#${target.roundId}(?![0-9])""").containsMatchIn(it.title)
        }?.let { onSettlement(it.summary) }
    }
    return round
}

fun GameSnapshot.signupRound(target: ChatGameSignup): SignupRound? {
    // A selectedTableId of 0 or less counts as no table chosen; a chosen table must be this round.
    if (!active || roundId != target.roundId || (selectedTableId > 0 && selectedTableId != roundId)) return null
    val table = tables.firstOrNull { it.roundId == roundId }
    val action = actionMeta.firstOrNull { it.key == "join" }
    val joined = selfJoined || table?.action == "joined"
    // The amount falls back from the snapshot amount, if positive, to the table ante, then to 0.
    return SignupRound(
        phase = phase,
        amount = amount.takeIf { it > 0 } ?: table?.ante ?: 0,
        joined = joined,
        canJoin = !joined && (action != null || "join" in actions || table?.action == "join"),
        joinAmount = action?.amount ?: 0,
        minAmount = minAmount,
        maxAmount = maxAmount,
    )
}

fun horseSignupRound(root: JSONObject, roundId: Long): SignupRound? {
    val competition = root.optJSONObject("horse")?.optJSONObject("competitions")?.optJSONObject("match") ?: return null
    val game = parseHorse(root).playerRace
    if (!game.active || game.roundId != roundId) return null
    val actions = competition.optJSONArray("actions")
    // Each action may be a plain string or an object whose "key" names it.
    val joinAllowed = (0 until (actions?.length() ?: 0)).any { index ->
        actions?.opt(index) == "join" || (actions?.opt(index) as? JSONObject)?.optString("key") == "join"
    }
    return SignupRound(
        phase = game.status,
        amount = game.amount,
        joined = game.joined,
        canJoin = !game.joined && joinAllowed,
    )
}

@Throws(JSONException::class)
suspend fun PortalApi.joinSignupRound(target: ChatGameSignup, amount: Long, requestKey: String) {
    // Texas and tenhalf send the given amount, showhand sends 0, and zhajinhua and horse send
    // none. Other games do nothing.
    when (target.game) {
        ChatSignupGame.TEXAS -> texasAction(TexasOperation("join", amount, target.roundId, requestKey))
        ChatSignupGame.ZHAJINHUA -> gameAction(GameKind.ZHAJINHUA, "join", roundId = target.roundId)
        ChatSignupGame.SHOWHAND -> showhandAction("join", 0, target.roundId, requestKey)
        ChatSignupGame.HORSE -> post(
            "/api/portal/horse/race/action",
            JSONObject().put("action", "join").put("roundId", target.roundId).put("requestKey", requestKey),
        )
        ChatSignupGame.TENHALF -> post(
            "/api/portal/tenhalf/action",
            JSONObject().put("action", "join").put("roundId", target.roundId)
                .put("amount", amount)
                .put("requestKey", requestKey),
        )
        else -> Unit
    }
}
