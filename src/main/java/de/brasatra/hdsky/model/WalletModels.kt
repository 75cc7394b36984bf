package de.brasatra.hdsky.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

data class Wallet(
    val balance: Long = 0L,
    val magic: Long? = null,
    val recent: List<LedgerItem> = emptyList(),
    val exchanges: List<ExchangeItem> = emptyList(),
)

data class LedgerItem(
    val label: String,
    val amount: Long,
    val time: String,
)

data class ExchangeItem(
    val direction: String,
    val amount: Long,
    val status: String,
    val time: String,
)

data class TransferPreview(
    val recipientName: String,
    val recipientUid: Long,
    val amount: Long,
    val balanceAfter: Long,
    val confirmationToken: String,
)

data class DailyCheckin(
    val checkedIn: Boolean = false,
    val estimatedAmount: Long = 0L,
)

fun parseDailyCheckin(root: JSONObject?): DailyCheckin {
    if (root == null) return DailyCheckin()
    return DailyCheckin(
        checkedIn = root.optBoolean("checkedIn", false),
        estimatedAmount = root.optLong("estimatedAmount", 0L),
    )
}

/** Which rows the full ledger lists; [query] is the server's filter value. */
enum class WalletLedgerFilter(val label: String, val query: String) {
    ALL("全部", "all"),
    INCOME("收入", "income"),
    EXPENSE("支出", "expense"),
}

/** One page of the full ledger; [nextCursor] is null on the last page. */
data class WalletLedgerPage(
    val rows: List<LedgerItem> = emptyList(),
    val nextCursor: Long? = null,
)

/**
 * Ledger times arrive either as text or as epoch milliseconds in digits; digits are shown in
 * Beijing time as "MM-dd HH:mm", text as it came.
 */
fun formatLedgerTime(value: String): String {
    val millis = value.trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toLongOrNull()
        ?: return value
    val format = SimpleDateFormat("MM-dd HH:mm", Locale.US)
    format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    return format.format(Date(millis))
}
