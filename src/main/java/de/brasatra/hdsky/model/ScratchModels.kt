/*
 * Turns the scratch JSON into a ScratchSnapshot holding a checked nine-cell card, computes the
 * whole seconds left on an open card, and parses the game-drop ledger. Both parsers throw when
 * their top-level section is missing.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

fun parseScratch(root: JSONObject): ScratchSnapshot {
    val raw = root.optJSONObject("scratch")
        ?: throw IllegalStateException("刮刮卡响应缺少状态，请刷新重试")
    val item = raw.optJSONObject("card")
    // A missing card gives a snapshot whose card is null rather than an error.
    val card = item?.let { current ->
        val rawCells = current.optJSONArray("cells")
        val cells = buildList {
            for (index in 0 until (rawCells?.length() ?: 0)) {
                val cell = rawCells?.optJSONObject(index) ?: continue
                val position = cell.optInt("position")
                // Positions outside 1..9 are dropped, and associateBy keeps the last cell for a
                // repeated position.
                if (position !in 1..9) continue
                val opened = cell.optBoolean("opened")
                // Prize and net are read only for opened cells whose values are non-null;
                // otherwise they stay null.
                add(
                    ScratchCell(
                        position = position,
                        opened = opened,
                        prize = if (opened && !cell.isNull("prize")) cell.optLong("prize") else null,
                        net = if (opened && !cell.isNull("net")) cell.optLong("net") else null
                    )
                )
            }
        }.associateBy(ScratchCell::position)
        // Nine distinct keys within 1..9 means every position is present, so getValue below cannot
        // fail. For example, a repeated position 3 leaves eight keys and throws here.
        if (current.optLong("id") <= 0L || cells.size != 9) {
            throw IllegalArgumentException("刮刮卡状态不完整，请刷新重试")
        }
        ScratchCard(
            id = current.getLong("id"),
            status = current.optString("status"),
            expiresAt = current.optLong("expiresAt"),
            cells = List(9) { index -> cells.getValue(index + 1) }
        )
    }
    // Cost and idle seconds default to 100 and 30 and are raised to at least 1. A blank or null
    // top-level notice becomes null.
    return ScratchSnapshot(
        cost = raw.optLong("cost", 100).coerceAtLeast(1),
        idleSeconds = raw.optInt("idleSeconds", 30).coerceAtLeast(1),
        card = card,
        notice = root.takeUnless { it.isNull("notice") }
            ?.optString("notice")
            ?.takeIf { it.isNotBlank() }
    )
}

/**
 * Rounds the milliseconds left up to whole seconds, so 1500 ms gives (1500 + 999) / 1000 = 2. A
 * past expiry gives 0, as does a null or not-open card.
 */
fun scratchRemainingSeconds(
    card: ScratchCard?,
    now: Long
): Long = card?.takeIf(ScratchCard::open)
    ?.let { ((it.expiresAt - now + 999) / 1_000).coerceAtLeast(0) }
    ?: 0L

/**
 * Kept rows need a positive id and amount, and a repeated id keeps its first row.
 */
fun parseGameDrops(
    root: JSONObject
): List<GameDropLedgerRow> {
    val ledger = root.optJSONObject("ledger")
        ?: throw IllegalStateException("游戏掉落账本响应不完整")
    val rows = ledger.optJSONArray("rows")
        ?: throw IllegalStateException("游戏掉落账本响应不完整")
    return buildList {
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            add(
                GameDropLedgerRow(
                    id = row.optLong("id"),
                    amount = row.optLong("amount"),
                    createdAtMs = row.optLong("createdAtMs"),
                    message = row.optString("message")
                )
            )
        }
    }.filter { it.id > 0L && it.amount > 0L }
        .distinctBy { it.id }
}
