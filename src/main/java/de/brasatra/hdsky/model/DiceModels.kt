/*
 * Models the forum dice game and reads its JSON. parseDiceState merges the response's "dice"
 * object into an earlier DiceForumUiState, replacing only the server-owned fields. diceBetLines
 * turns the user's checked kinds and typed amounts into lines to post. parseDiceBetResults reads
 * the per-line outcome of a post. Every parser resolves kinds through DiceBetKind.fromWire, so an
 * entry with an unrecognised kind is dropped rather than failing the whole parse.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

/** The four bet kinds of the forum dice (odds 小/大 1.29 · 顺子 7.8 · 豹子 33). */
enum class DiceBetKind(val wire: String, val label: String) {
    SMALL("small", "小"),
    BIG("big", "大"),
    STRAIGHT("straight", "顺子"),
    TRIPLE("triple", "豹子");

    companion object {
        /**
         * Accepts either the wire name or the label, so both "big" and "大" give BIG. Any other
         * text, blank included, gives null, and the parsers use that null to skip the entry.
         */
        fun fromWire(value: String): DiceBetKind? = entries.firstOrNull { it.wire == value || it.label == value }
    }
}

/**
 * One kind and its stake, as posted or as read back from a record's myBets.
 */
data class DiceBetLine(val kind: DiceBetKind, val amount: Long)

/**
 * PENDING is also the fallback when a result's status text is missing or not one of these names.
 */
enum class DiceBetLineStatus { SUCCESS, SKIPPED, FAILED, PENDING }

data class DiceBetResult(val kind: DiceBetKind, val amount: Long, val status: DiceBetLineStatus, val message: String = "")

/**
 * profitLoss stays null when the server omits it or sends JSON null, so null can be told apart
 * from a real 0.
 */
data class DiceRoundRecord(
    val title: String,
    val at: String,
    val dice: String,
    val result: DiceBetKind,
    val myBets: List<DiceBetLine> = emptyList(),
    val profitLoss: Long? = null,
)

data class DiceCurrentRound(val canBet: Boolean = false, val title: String = "")

/**
 * Both maps are filled for all four kinds by parseDiceState, with 0 or false where the server sent
 * nothing.
 */
data class DiceStatistics(
    val missingStreaks: Map<DiceBetKind, Int> = emptyMap(),
    val exactKinds: Map<DiceBetKind, Boolean> = emptyMap(),
    val historyCount: Int = 0,
    val historyComplete: Boolean = false,
)

/**
 * status defaults to the text "STOPPED", and the parser uses the same value when the field is
 * blank.
 */
data class DiceAutoBet(
    val status: String = "STOPPED",
    val running: Boolean = false,
    val paused: Boolean = false,
    val configLocked: Boolean = false,
    val totalRounds: Int = 0,
    val completedRounds: Int = 0,
    val message: String = "",
)

/**
 * The server fills cookieStatus through autoBet. betEnabled, betAmounts, betting, betResults,
 * autoRounds and autoPauseKinds are the user's side and survive parseDiceState.
 */
data class DiceForumUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val cookieStatus: String = "UNKNOWN",
    val sessionExpired: Boolean = false,
    val records: List<DiceRoundRecord> = emptyList(),
    val currentRound: DiceCurrentRound? = null,
    val siteMagic: Double? = null,
    val statistics: DiceStatistics = DiceStatistics(),
    val autoBet: DiceAutoBet = DiceAutoBet(),
    val betEnabled: Map<DiceBetKind, Boolean> = emptyMap(),
    val betAmounts: Map<DiceBetKind, String> = emptyMap(),
    val betting: Boolean = false,
    val betResults: List<DiceBetResult> = emptyList(),
    val autoRounds: Int = 0,
    val autoPauseKinds: Set<DiceBetKind> = emptySet(),
)

/** The checked kinds in declaration order, or the reason they can't be posted. */
fun diceBetLines(state: DiceForumUiState): Result<List<DiceBetLine>> {
    // Walks the enum entries rather than the map, so lines always come out in SMALL, BIG,
    // STRAIGHT, TRIPLE order. A checked kind with a blank or non-numeric amount becomes 0 here so
    // the check below catches it.
    val lines = DiceBetKind.entries.filter { state.betEnabled[it] == true }
        .map { DiceBetLine(it, state.betAmounts[it].orEmpty().toLongOrNull() ?: 0L) }
    // An empty selection is reported before bad amounts. For example, SMALL checked with "100" and
    // BIG checked with "" gives the amount failure, never a partial list.
    return when {
        lines.isEmpty() -> Result.failure(IllegalArgumentException("请先选择下注选项"))
        lines.any { it.amount <= 0L } -> Result.failure(IllegalArgumentException("请为每个选中的选项填写下注金额"))
        else -> Result.success(lines)
    }
}

/**
 * A missing key and the literal text "null" both read as empty. optString renders a JSON null
 * value as that text.
 */
private fun JSONObject.text(name: String) = optString(name, "").takeUnless { it == "null" }.orEmpty()

/**
 * A null array gives an empty list. Entries that are not objects, or that have an unknown kind,
 * are dropped, and a missing amount reads as 0.
 */
private fun JSONArray?.betLines(): List<DiceBetLine> = (0 until (this?.length() ?: 0)).mapNotNull { index ->
    val bet = this?.optJSONObject(index) ?: return@mapNotNull null
    DiceBetKind.fromWire(bet.text("kind"))?.let { DiceBetLine(it, bet.optLong("amount")) }
}

/** Applies the "dice" object of a response to the state; inputs and results are kept. */
fun parseDiceState(root: JSONObject, previous: DiceForumUiState): DiceForumUiState {
    // Without a "dice" object the previous state is returned unchanged, not reset.
    val dice = root.optJSONObject("dice") ?: return previous
    val records = dice.optJSONArray("records")
    // Missing statistics or autoBet objects become empty ones, so every field below drops to its
    // default instead of keeping the old value.
    val stats = dice.optJSONObject("statistics") ?: JSONObject()
    val auto = dice.optJSONObject("autoBet") ?: JSONObject()
    // An absent currentRound sets the state's round to null and overwrites any earlier round.
    val round = dice.optJSONObject("currentRound")
    // copy keeps loading, message, error and all user input from previous. Everything listed below
    // is replaced outright.
    return previous.copy(
        cookieStatus = dice.text("cookieStatus").ifBlank { "UNKNOWN" },
        sessionExpired = dice.optBoolean("sessionExpired"),
        siteMagic = if (dice.has("siteMagic") && !dice.isNull("siteMagic")) dice.optDouble("siteMagic") else null,
        currentRound = round?.let { DiceCurrentRound(it.optBoolean("canBet"), it.text("title")) },
        records = (0 until (records?.length() ?: 0)).mapNotNull { index ->
            val record = records?.optJSONObject(index) ?: return@mapNotNull null
            // A record whose result is not a known kind is skipped whole, so records can be fewer
            // than the array's length.
            val result = DiceBetKind.fromWire(record.text("result")) ?: return@mapNotNull null
            DiceRoundRecord(
                title = record.text("title"),
                at = record.text("at"),
                dice = record.text("dice"),
                result = result,
                myBets = record.optJSONArray("myBets").betLines(),
                profitLoss = if (record.has("profitLoss") && !record.isNull("profitLoss")) record.optLong("profitLoss") else null,
            )
        },
        statistics = DiceStatistics(
            missingStreaks = DiceBetKind.entries.associateWith { stats.optJSONObject("missingStreaks")?.optInt(it.wire) ?: 0 },
            exactKinds = DiceBetKind.entries.associateWith { stats.optJSONObject("exactKinds")?.optBoolean(it.wire) == true },
            historyCount = stats.optInt("historyCount"),
            historyComplete = stats.optBoolean("historyComplete"),
        ),
        autoBet = DiceAutoBet(
            status = auto.text("status").ifBlank { "STOPPED" },
            running = auto.optBoolean("running"),
            paused = auto.optBoolean("paused"),
            configLocked = auto.optBoolean("configLocked"),
            totalRounds = auto.optInt("totalRounds"),
            completedRounds = auto.optInt("completedRounds"),
            message = auto.text("message"),
        ),
    )
}

/** Per-line results of a bet submission ("results"). */
fun parseDiceBetResults(root: JSONObject): List<DiceBetResult> {
    val results = root.optJSONArray("results")
    return (0 until (results?.length() ?: 0)).mapNotNull { index ->
        val item = results?.optJSONObject(index) ?: return@mapNotNull null
        // Result lines of unknown kinds are dropped, so the list may be shorter than the lines
        // posted.
        val kind = DiceBetKind.fromWire(item.text("kind")) ?: return@mapNotNull null
        // Status must spell an enum name exactly, such as "SUCCESS". Anything else makes valueOf
        // throw, and the line is marked PENDING instead of failing the parse.
        val status = runCatching { DiceBetLineStatus.valueOf(item.text("status")) }.getOrDefault(DiceBetLineStatus.PENDING)
        DiceBetResult(kind, item.optLong("amount"), status, item.text("message"))
    }
}
