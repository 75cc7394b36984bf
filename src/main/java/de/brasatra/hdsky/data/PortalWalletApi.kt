package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.LedgerItem
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage

/**
 * One page of the full wallet ledger, newest first. The same ledger path as gameDrops; rows carry
 * id, amount, createdAtMs and message (or label), and nextCursor when more pages follow.
 */
suspend fun PortalApi.walletLedger(filter: WalletLedgerFilter, cursor: Long? = null): WalletLedgerPage {
    val query = cursor?.let { "&cursor=${it.coerceAtLeast(0)}" } ?: ""
    val ledger = get("/api/portal/wallet/ledger?filter=${filter.query}&limit=$WALLET_LEDGER_PAGE_SIZE$query")
        .optJSONObject("ledger") ?: throw IllegalStateException("银元流水响应不完整")
    val rows = ledger.optJSONArray("rows")
    val items = buildList {
        for (index in 0 until (rows?.length() ?: 0)) {
            val row = rows!!.optJSONObject(index) ?: continue
            add(
                LedgerItem(
                    label = row.optString("label").takeUnless { it.isBlank() || it == "null" }
                        ?: row.optString("message").takeUnless { it.isBlank() || it == "null" } ?: "银元流水",
                    amount = row.optLong("amount"),
                    time = row.optString("createdAt", row.optString("createdAtMs", "")),
                ),
            )
        }
    }
    val next = if (ledger.isNull("nextCursor")) null else ledger.optLong("nextCursor", 0L).takeIf { it > 0L }
    return WalletLedgerPage(rows = items, nextCursor = next)
}

private const val WALLET_LEDGER_PAGE_SIZE = 30
