/*
 * Turns the portal's Texas game JSON into a TexasSnapshot by layering Texas-specific fields onto
 * the generic game parse. It also adds PortalApi extensions that fetch the snapshot, post an
 * operation and fetch leaderboards. The texas call routes the fetched JSON through parseTexas,
 * which uses parseTexasDisplayAction for the latest shown action.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameAction
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.parseGame
import de.brasatra.hdsky.model.parsePortalCards

import org.json.JSONObject

/**
 * Returns null unless the action's roundId equals the game's roundId and the game is active. It
 * also returns null when id or label is blank or actorOrder is not positive. A roundId missing on
 * both sides reads as 0 and still matches.
 */
fun parseTexasDisplayAction(game: JSONObject): TexasDisplayAction? =
    game
        .optJSONObject("latestDisplayAction")
        ?.takeIf { action ->
            action.optLong("roundId") == game.optLong("roundId") &&
                game.optBoolean("active")
        }
        ?.let { action ->
            TexasDisplayAction(
                id = action.optString("id"),
                actorOrder = action.optInt("actorOrder"),
                label = action.optString("label")
            ).takeIf { parsed ->
                parsed.id.isNotBlank() &&
                    parsed.actorOrder > 0 &&
                    parsed.label.isNotBlank()
            }
        }

fun parseTexas(root: JSONObject): TexasSnapshot {
    val json = root.getJSONObject("game")
    val snapshot = parseGame(root, GameKind.ZHAJINHUA)
    // Entries without a non-blank key are dropped, and a missing label falls back to the key, so
    // {"key":"fold"} becomes GameAction("fold", "fold", 0).
    val snapshotActions = json.optJSONArray("actions")?.let { actions ->
        (0 until actions.length()).mapNotNull { index ->
            actions.optJSONObject(index)?.let { action ->
                action.optString("key").takeIf(String::isNotBlank)?.let { key ->
                    GameAction(key, action.optString("label", key), action.optLong("amount"))
                }
            }
        }
    }.orEmpty()
    // An empty or absent actions array keeps the action metadata from the generic parse instead of
    // clearing it.
    val actions = snapshotActions.ifEmpty { snapshot.actionMeta }
    val history = parseTexasHistory(json.optJSONArray("history"))
    return TexasSnapshot(
        game = snapshot.copy(
            actionKeys = actions.map { it.key },
            actionMeta = actions,
            players = snapshot.players.map { player ->
                val source = json.optJSONArray("players")?.optJSONObject(player.order - 1)
                player.copy(
                    source = if (source?.optBoolean("ai") == true || source?.optLong("userId") == -1L) {
                        "texas-ai"
                    } else {
                        player.source
                    },
                    cards = if (player.isSelf) snapshot.cards.ifEmpty { player.cards } else player.cards
                )
            },
            history = history
        ),
        community = parsePortalCards(
            JSONObject().put("cardViews", json.optJSONArray("communityCards"))
        ),
        rules = json.optString("rulesText"),
        smallBlind = json.optLong("smallBlind"),
        bigBlind = json.optLong("bigBlind"),
        serverTime = json.optLong("serverTimeMs"),
        latestDisplayAction = parseTexasDisplayAction(json)
    )
}

suspend fun PortalApi.texas(): TexasSnapshot =
    parseTexas(get("/api/portal/texas"))

suspend fun PortalApi.texasAction(operation: TexasOperation): JSONObject =
    post("/api/portal/texas/action", operation.body())

suspend fun PortalApi.texasLeaders(): JSONObject =
    get("/api/portal/texas/leaderboards")
