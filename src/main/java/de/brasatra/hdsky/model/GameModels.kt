/*
 * Models the portal's table games, lucky wheel and horse, and parses their JSON into immutable
 * snapshots. parseGame, parseLucky and parseHorse each read one sub-object and default every
 * missing key: text gives "", the numeric and boolean readers give 0 or false unless a fallback is
 * passed. The objects helper skips array entries that are not objects. All card arrays go through
 * parsePortalCards, and dealer cards are wrapped by cardsOf to reuse it. parseGameHistory serves
 * both a table's history and the wheel's recent list. parseGame and parseLucky fall back to the
 * root when their wrapper key is missing, but parseHorse falls back to an empty object.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

/** One table game's state as the portal sends it (wrapped in "game"). */
data class GameSnapshot(
    val kind: String = "",
    val roundId: Long = 0,
    val selectedTableId: Long = 0,
    val active: Boolean = false,
    val phase: String = "",
    val amount: Long = 0,
    val minAmount: Long = 0,
    val maxAmount: Long = 0,
    val anteStep: Long = 0,
    val pot: Long = 0,
    val currentBet: Long = 0,
    val deadlineAtMs: Long = 0,
    val actionKeys: List<String> = emptyList(),
    val actionMeta: List<GameAction> = emptyList(),
    val selfJoined: Boolean = false,
    val selfSeen: Boolean = false,
    val selfIsTurn: Boolean = false,
    val selfIsDealer: Boolean = false,
    val selfCardCount: Int = 0,
    val selfTotal: String = "",
    val hand: String = "",
    val handStatus: String = "",
    val cards: List<GameCard> = emptyList(),
    val foldConfirm: Boolean = false,
    val emotes: List<GameEmote> = emptyList(),
    val cloudLines: List<CloudLine> = emptyList(),
    val events: List<GameEvent> = emptyList(),
    val dealer: String = "",
    val dealerAvatarUrl: String = "",
    val dealerSource: String = "",
    val dealerCards: List<GameCard> = emptyList(),
    val dealerCardCount: Int = 0,
    val dealerTotal: String = "",
    val streetNo: Int = 0,
    val streetCount: Int = 0,
    val showhandActive: Boolean = false,
    val showhandConfirmed: Boolean = false,
    val showhandRequired: Boolean = false,
    val autoSignup: GameAutoSignupSettings = GameAutoSignupSettings(),
    val autoStart: GameAutoStartSettings = GameAutoStartSettings(),
    val tables: List<GameTable> = emptyList(),
    val players: List<GamePlayer> = emptyList(),
    val history: List<GameHistoryEntry> = emptyList(),
) {
    /** The action keys the server allows now. */
    val actions: List<String> get() = actionKeys
}

/**
 * alive defaults to true here and in parseGame, so a player without the flag counts as alive.
 * order is taken from the array position, not read from JSON.
 */
data class GamePlayer(
    val name: String = "",
    val avatarUrl: String = "",
    val source: String = "",
    val order: Int = 0,
    val isSelf: Boolean = false,
    val isCurrent: Boolean = false,
    val alive: Boolean = true,
    val folded: Boolean = false,
    val bust: Boolean = false,
    val stopped: Boolean = false,
    val seen: Boolean = false,
    val status: String = "",
    val total: String = "",
    val bet: Long = 0,
    val cards: List<GameCard> = emptyList(),
    val cardCount: Int = 0,
    val handHidden: Boolean = false,
)

/**
 * roundId has no default. The other fields mirror parseGame's zero, empty or false values for
 * missing keys.
 */
data class GameTable(
    val roundId: Long,
    val phase: String = "",
    val ante: Long = 0,
    val players: Int = 0,
    val maxPlayers: Int = 0,
    val pot: Long = 0,
    val action: String = "",
    val selected: Boolean = false,
)

/**
 * parseGame builds one only for a non-blank key and uses the key as the label when the label is
 * blank.
 */
data class GameAction(val key: String, val label: String, val amount: Long = 0, val destructive: Boolean = false)

/**
 * faceUp defaults to true both here and when parsing. A blank color becomes "black" in
 * parsePortalCards.
 */
data class GameCard(
    val id: String,
    val rank: String,
    val suit: String,
    val symbol: String,
    val color: String,
    val faceUp: Boolean = true,
)

/**
 * One emote offer of a table; parseGame fills all three fields as text, empty when missing.
 */
data class GameEmote(val key: String, val icon: String, val label: String)

/**
 * All six fields default to empty, and parseGame passes them by position in this exact order.
 */
data class CloudLine(
    val icon: String = "",
    val headline: String = "",
    val line: String = "",
    val senderName: String = "",
    val senderSource: String = "",
    val label: String = "",
)

/**
 * One table event: who acted, and the label of what happened.
 */
data class GameEvent(val actorName: String, val label: String)

/**
 * Read from the game's "autoSignup" object. If that object is missing, this is all false and
 * zeros.
 */
data class GameAutoSignupSettings(
    val enabled: Boolean = false,
    val minAmount: Long = 0,
    val maxAmount: Long = 0,
    val rounds: Int = 0,
    val remainingRounds: Int = 0,
)

/**
 * Read from "autoStart" the same way, with a single amount instead of a range.
 */
data class GameAutoStartSettings(
    val enabled: Boolean = false,
    val amount: Long = 0,
    val rounds: Int = 0,
    val remainingRounds: Int = 0,
)

/**
 * No parser in this code builds boards. The defaults give an empty board with zero totals.
 */
data class GameLeaderboardBoard(
    val period: String = "",
    val label: String = "",
    val totalUsers: Int = 0,
    val totalRounds: Int = 0,
    val rows: List<GameLeaderboardRow> = emptyList(),
)

/**
 * Both boards default to empty boards, so neither side is ever null.
 */
data class GameLeaderboardPair(
    val today: GameLeaderboardBoard = GameLeaderboardBoard(),
    val total: GameLeaderboardBoard = GameLeaderboardBoard(),
)

/**
 * index is read with optInt and is 0 when missing, so it can collide with a real first prize.
 */
data class LuckyPrize(val index: Int, val key: String, val label: String, val icon: String = "", val description: String = "")

/**
 * A wheel stop. parseLucky builds both the stops list and the featured stop with one shared
 * lambda.
 */
data class LuckyStop(val key: String, val icon: String = "", val label: String = "")

/**
 * maxSpins defaults to 1 here and in parseLucky. lastResult is null when the response had no
 * lastResult.
 */
data class LuckySnapshot(
    val maxSpins: Int = 1,
    val freeSpins: Int = 0,
    val costPerSpin: Long = 0,
    val prizes: List<LuckyPrize> = emptyList(),
    val lastResult: LuckySpinResult? = null,
    val recent: List<GameHistoryEntry> = emptyList(),
)

/** The stop the wheel lands on: the featured stop, else the last one. */
fun LuckySpinResult.wheelStop(): LuckyStop? = featured ?: stops.lastOrNull()

/**
 * The default name is the placeholder that parseHorse also uses when the name is blank.
 */
data class HorseProfile(
    val name: String = "尚未认养",
    val level: Int = 0,
    val stateLabel: String = "",
    val wins: Int = 0,
    val races: Int = 0,
    val stamina: Int = 0,
    val mood: Int = 0,
    val satiety: Int = 0,
    val isDead: Boolean = false,
    val reviveCost: Long = 0,
)

/**
 * id comes from "id", or from "code" when "id" is blank.
 */
data class HorseFeed(
    val id: String,
    val label: String,
    val note: String = "",
    val staminaGain: Int = 0,
    val moodGain: Int = 0,
    val satietyGain: Int = 0,
    val amount: Long = 0,
) {
    // Alias of id; no separate code is stored.
    val code: String get() = id
}

/**
 * money is read from "profile", or from a top-level "balance" when there is no profile object.
 */
data class HorseWallet(val money: Long = 0)
/**
 * One line of the horse's recent list.
 */
data class HorseRecord(val text: String)
/**
 * A ranking row as sent by the server. rank is not recomputed from position.
 */
data class HorseRank(val rank: Int, val name: String, val amount: Long)
/**
 * joined is true only when officialRace exists and its joined flag is true.
 */
data class HorseOfficialRace(val joined: Boolean = false)
/**
 * Read from "playerRace"; a missing object gives an inactive race with zeros.
 */
data class HorsePlayerRace(
    val active: Boolean = false,
    val roundId: Long = 0,
    val status: String = "",
    val entrants: Int = 0,
    val maxEntrants: Int = 0,
    val amount: Long = 0,
    val joined: Boolean = false,
)

/**
 * feeds, recent and ranking keep server order. Entries that fail their parse step are dropped, not
 * defaulted.
 */
data class HorseSnapshot(
    val horse: HorseProfile = HorseProfile(),
    val profile: HorseWallet = HorseWallet(),
    val feedCountToday: Int = 0,
    val feedMax: Int = 0,
    val walkCountToday: Int = 0,
    val walkMax: Int = 0,
    val revivePrice: Long = 0,
    val feeds: List<HorseFeed> = emptyList(),
    val recent: List<HorseRecord> = emptyList(),
    val ranking: List<HorseRank> = emptyList(),
    val officialRace: HorseOfficialRace = HorseOfficialRace(),
    val playerRace: HorsePlayerRace = HorsePlayerRace(),
) {
    /**
     * Same value as profile.money, exposed under a second name.
     */
    val balance: Long get() = profile.money
    /**
     * Same list as ranking.
     */
    val leaderboard: List<HorseRank> get() = ranking
}

// ── Parsers ───────────────────────────────────────────────────────────────

private fun JSONObject.text(name: String): String = optString(name, "").takeUnless { it == "null" }.orEmpty()

/**
 * A null array gives an empty list. Non-object entries, and entries for which map returns null,
 * are dropped, so list positions do not match array indices.
 */
private inline fun <T> JSONArray?.objects(map: (JSONObject) -> T?): List<T> =
    (0 until (this?.length() ?: 0)).mapNotNull { index -> this?.optJSONObject(index)?.let(map) }

/**
 * Blank strings and the text "null" are dropped. optString returns that text for a JSON null
 * element.
 */
private fun JSONArray?.strings(): List<String> =
    (0 until (this?.length() ?: 0)).mapNotNull { index -> this?.optString(index)?.takeUnless { it.isBlank() || it == "null" } }

/** Cards of the array "cardViews" of the given object. */
fun parsePortalCards(source: JSONObject): List<GameCard> =
    source.optJSONArray("cardViews").objects { card ->
        GameCard(
            id = card.text("id"),
            rank = card.text("rank"),
            suit = card.text("suit"),
            symbol = card.text("symbol"),
            color = card.text("color").ifBlank { "black" },
            faceUp = card.optBoolean("faceUp", true),
        )
    }

/**
 * Wraps a bare array in a throwaway object under "cardViews" so the same card parser runs. A null
 * array gives no cards.
 */
private fun cardsOf(array: JSONArray?): List<GameCard> = parsePortalCards(JSONObject().put("cardViews", array ?: JSONArray()))

/**
 * details keeps only non-blank strings, participated is false when missing, and non-object entries
 * are skipped.
 */
fun parseGameHistory(values: JSONArray?): List<GameHistoryEntry> = values.objects { entry ->
    GameHistoryEntry(
        id = entry.text("id"),
        title = entry.text("title"),
        summary = entry.text("summary"),
        details = entry.optJSONArray("details").strings(),
        participated = entry.optBoolean("participated"),
    )
}

/** Reads the "game" object of a response (or the root itself when it has none). */
fun parseGame(root: JSONObject, kind: GameKind): GameSnapshot {
    // Accepts both a wrapped response and a bare game object.
    val game = root.optJSONObject("game") ?: root
    // Missing auto objects become empty ones, so their settings come out all false and zero.
    val auto = game.optJSONObject("autoSignup") ?: JSONObject()
    val start = game.optJSONObject("autoStart") ?: JSONObject()
    // The array may mix strings and objects. For a string entry optJSONObject gives null and
    // optString is used. An object with a blank key yields "", and the elvis operator does not
    // replace "", so takeIf drops it.
    val actions = game.optJSONArray("actions")
    // kind falls back to the enum name, so a DICE call with no kind gives "DICE". Player entries
    // that are not objects are skipped while order still follows the array index, so order can
    // jump, for example 1, 3.
    return GameSnapshot(
        kind = game.text("kind").ifBlank { kind.name },
        roundId = game.optLong("roundId"),
        selectedTableId = game.optLong("selectedTableId"),
        active = game.optBoolean("active"),
        phase = game.text("phase"),
        amount = game.optLong("amount"),
        minAmount = game.optLong("minAmount"),
        maxAmount = game.optLong("maxAmount"),
        anteStep = game.optLong("anteStep"),
        pot = game.optLong("pot"),
        currentBet = game.optLong("currentBet"),
        deadlineAtMs = game.optLong("deadlineAtMs"),
        // Plain strings are keys; objects (Texas style) give their key.
        actionKeys = (0 until (actions?.length() ?: 0)).mapNotNull { index ->
            (actions?.optJSONObject(index)?.text("key") ?: actions?.optString(index))?.takeIf { it.isNotBlank() }
        },
        actionMeta = game.optJSONArray("actionMeta").objects { action ->
            action.text("key").takeIf { it.isNotBlank() }?.let { key ->
                GameAction(key, action.text("label").ifBlank { key }, action.optLong("amount"), action.optBoolean("destructive"))
            }
        },
        selfJoined = game.optBoolean("selfJoined"),
        selfSeen = game.optBoolean("selfSeen"),
        selfIsTurn = game.optBoolean("selfIsTurn"),
        selfIsDealer = game.optBoolean("selfIsDealer"),
        selfCardCount = game.optInt("selfCardCount"),
        selfTotal = game.text("selfTotal"),
        hand = game.text("hand"),
        handStatus = game.text("handStatus"),
        cards = parsePortalCards(game),
        foldConfirm = game.optBoolean("foldConfirm"),
        emotes = game.optJSONArray("emotes").objects { GameEmote(it.text("key"), it.text("icon"), it.text("label")) },
        cloudLines = game.optJSONArray("cloudLines").objects {
            // Arguments are passed by position and must follow CloudLine's constructor order.
            // Reordering its fields would silently swap texts.
            CloudLine(it.text("icon"), it.text("headline"), it.text("line"), it.text("senderName"), it.text("senderSource"), it.text("label"))
        },
        events = game.optJSONArray("events").objects { GameEvent(it.text("actorName"), it.text("label")) },
        dealer = game.text("dealer"),
        dealerAvatarUrl = game.text("dealerAvatarUrl"),
        dealerSource = game.text("dealerSource"),
        dealerCards = cardsOf(game.optJSONArray("dealerCards")),
        dealerCardCount = game.optInt("dealerCardCount"),
        dealerTotal = game.text("dealerTotal"),
        streetNo = game.optInt("streetNo"),
        streetCount = game.optInt("streetCount"),
        showhandActive = game.optBoolean("showhandActive"),
        showhandConfirmed = game.optBoolean("showhandConfirmed"),
        showhandRequired = game.optBoolean("showhandRequired"),
        autoSignup = GameAutoSignupSettings(
            auto.optBoolean("enabled"), auto.optLong("minAmount"), auto.optLong("maxAmount"),
            auto.optInt("rounds"), auto.optInt("remainingRounds"),
        ),
        autoStart = GameAutoStartSettings(start.optBoolean("enabled"), start.optLong("amount"), start.optInt("rounds"), start.optInt("remainingRounds")),
        tables = game.optJSONArray("tables").objects { table ->
            GameTable(
                roundId = table.optLong("roundId"),
                phase = table.text("phase"),
                ante = table.optLong("ante"),
                players = table.optInt("players"),
                maxPlayers = table.optInt("maxPlayers"),
                pot = table.optLong("pot"),
                action = table.text("action"),
                selected = table.optBoolean("selected"),
            )
        },
        // order is 1-based and equals the array position.
        players = game.optJSONArray("players").let { players ->
            (0 until (players?.length() ?: 0)).mapNotNull { index ->
                players?.optJSONObject(index)?.let { player ->
                    GamePlayer(
                        name = player.text("name"),
                        avatarUrl = player.text("avatarUrl"),
                        source = player.text("source"),
                        order = index + 1,
                        isSelf = player.optBoolean("isSelf"),
                        isCurrent = player.optBoolean("isCurrent"),
                        alive = player.optBoolean("alive", true),
                        folded = player.optBoolean("folded"),
                        bust = player.optBoolean("bust"),
                        stopped = player.optBoolean("stopped"),
                        seen = player.optBoolean("seen"),
                        status = player.text("status"),
                        total = player.text("total"),
                        bet = player.optLong("bet"),
                        cards = parsePortalCards(player),
                        cardCount = player.optInt("cardCount"),
                        handHidden = player.optBoolean("handHidden"),
                    )
                }
            }
        },
        history = parseGameHistory(game.optJSONArray("history")),
    )
}

/** Reads the "lucky" object; requestKey marks the result of the spin just sent. */
fun parseLucky(root: JSONObject, requestKey: String = ""): LuckySnapshot {
    // Like parseGame, accepts a bare lucky object as well as a wrapped one.
    val lucky = root.optJSONObject("lucky") ?: root
    // One converter shared by the stops list and featured, so both get the same key, icon and
    // label reading.
    val stop = { it: JSONObject -> LuckyStop(it.text("key"), it.text("icon"), it.text("label")) }
    // lastResult is null when absent. requestKey prefers the server's value and uses the caller's
    // only when that is blank, and animationMode falls back to "none".
    val result = lucky.optJSONObject("lastResult")?.let { last ->
        LuckySpinResult(
            requestKey = last.text("requestKey").ifBlank { requestKey },
            spinCount = last.optInt("spinCount"),
            freeSpinCount = last.optInt("freeSpinCount"),
            costAmount = last.optLong("costAmount"),
            silverGain = last.optLong("silverGain"),
            animationMode = last.text("animationMode").ifBlank { "none" },
            stops = last.optJSONArray("stops").objects(stop),
            featured = last.optJSONObject("featured")?.let(stop),
        )
    }
    // maxSpins uses 1 as its fallback, matching the data class default.
    return LuckySnapshot(
        maxSpins = lucky.optInt("maxSpins", 1),
        freeSpins = lucky.optInt("freeSpins"),
        costPerSpin = lucky.optLong("costPerSpin"),
        prizes = lucky.optJSONArray("prizes").objects {
            // Arguments are passed by position in LuckyPrize's constructor order, with a missing
            // index read as 0.
            LuckyPrize(it.optInt("index"), it.text("key"), it.text("label"), it.text("icon"), it.text("description"))
        },
        lastResult = result,
        recent = parseGameHistory(lucky.optJSONArray("recent")),
    )
}

/** Reads the "horse" object: its "horse" profile, counters, feeds, races and ranking. */
fun parseHorse(root: JSONObject): HorseSnapshot {
    // Unlike parseGame and parseLucky, a missing "horse" object gives an all-default snapshot, not
    // the root.
    val state = root.optJSONObject("horse") ?: JSONObject()
    // The profile sits in a second "horse" object nested inside the first.
    val horse = state.optJSONObject("horse") ?: JSONObject()
    // A missing playerRace becomes an empty object, so its race reads as inactive with zeros.
    val race = state.optJSONObject("playerRace") ?: JSONObject()
    // recent may hold objects with "text" or plain strings. An object with blank text yields "",
    // which takeIf drops instead of falling back to optString.
    val recent = state.optJSONArray("recent")
    // If "profile" exists but lacks "money", optLong returns 0 rather than null, so the top-level
    // "balance" is used only when "profile" is absent. revivePrice falls back to the horse's
    // reviveCost.
    return HorseSnapshot(
        horse = HorseProfile(
            name = horse.text("name").ifBlank { "尚未认养" },
            level = horse.optInt("level"),
            stateLabel = horse.text("stateLabel"),
            wins = horse.optInt("wins"),
            races = horse.optInt("races"),
            stamina = horse.optInt("stamina"),
            mood = horse.optInt("mood"),
            satiety = horse.optInt("satiety"),
            isDead = horse.optBoolean("isDead"),
            reviveCost = horse.optLong("reviveCost"),
        ),
        profile = HorseWallet(state.optJSONObject("profile")?.optLong("money") ?: state.optLong("balance")),
        feedCountToday = state.optInt("feedCountToday"),
        feedMax = state.optInt("feedMax"),
        walkCountToday = state.optInt("walkCountToday"),
        walkMax = state.optInt("walkMax"),
        revivePrice = state.optLong("revivePrice", horse.optLong("reviveCost")),
        feeds = state.optJSONArray("feeds").objects { feed ->
            HorseFeed(
                id = feed.text("id").ifBlank { feed.text("code") },
                label = feed.text("label"),
                note = feed.text("note"),
                staminaGain = feed.optInt("staminaGain"),
                moodGain = feed.optInt("moodGain"),
                satietyGain = feed.optInt("satietyGain"),
                amount = feed.optLong("amount"),
            )
        },
        recent = (0 until (recent?.length() ?: 0)).mapNotNull { index ->
            (recent?.optJSONObject(index)?.text("text") ?: recent?.optString(index))?.takeIf { it.isNotBlank() }?.let(::HorseRecord)
        },
        ranking = state.optJSONArray("ranking").objects { HorseRank(it.optInt("rank"), it.text("name"), it.optLong("amount")) },
        officialRace = HorseOfficialRace(state.optJSONObject("officialRace")?.optBoolean("joined") == true),
        playerRace = HorsePlayerRace(
            active = race.optBoolean("active"),
            roundId = race.optLong("roundId"),
            status = race.text("status"),
            entrants = race.optInt("entrants"),
            maxEntrants = race.optInt("maxEntrants"),
            amount = race.optLong("amount"),
            joined = race.optBoolean("joined"),
        ),
    )
}
