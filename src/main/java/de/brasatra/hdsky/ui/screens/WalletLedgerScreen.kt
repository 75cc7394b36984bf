/*
 * Shows the full wallet ledger as a full-screen dialog with filter chips and a paged list. All
 * state lives in remember slots inside the composable: the chosen filter, the loaded rows, the
 * cursor for the next page, a loading flag and the last error. Changing the filter restarts the
 * effect, which loads the first page. The load-more button and the retry button call the same load
 * function with a cursor. A null cursor replaces the rows, and any other cursor appends to them.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

import de.brasatra.hdsky.model.LedgerItem
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle

/** Full ledger over the wallet: one filter at a time, further pages through the cursor. */
@Composable
fun WalletLedgerScreen(
    loadLedger: suspend (WalletLedgerFilter, Long?) -> WalletLedgerPage,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var filter by remember { mutableStateOf(WalletLedgerFilter.ALL) }
    val rows = remember { mutableStateListOf<LedgerItem>() }
    var nextCursor by remember { mutableStateOf<Long?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The rows for a new filter replace the old ones only after the first page arrives, so the
    // previous list stays visible while it loads. If the call fails, the rows and the cursor keep
    // their last values.
    suspend fun load(cursor: Long?) {
        loading = true
        error = null
        try {
            val page = loadLedger(filter, cursor)
            if (cursor == null) rows.clear()
            rows.addAll(page.rows)
            nextCursor = page.nextCursor
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Throwable) {
            error = failure.message ?: "流水读取失败"
        } finally {
            loading = false
        }
    }

    // Keyed on filter, so each filter change discards the running load and fetches page one again.
    LaunchedEffect(filter) { load(null) }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = HDSkyBackground) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回", tint = HDSkyText)
                    }
                    Text("全部银元流水", color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                }
                Row(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    WalletLedgerFilter.entries.forEach { option ->
                        FilterChip(
                            selected = filter == option,
                            onClick = { if (!loading) filter = option },
                            label = { Text(option.label) },
                        )
                    }
                }
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(rows) { item -> LedgerRow(item.label, item.time, item.amount) }
                    item {
                        // Branch order matters: a spinner wins over an error, an error over
                        // load-more, and the empty hint shows only when no cursor remains.
                        when {
                            loading -> CircularProgressIndicator(color = HDSkyCyan)
                            error != null -> Column {
                                Text(error.orEmpty(), color = HDSkyDanger)
                                // A failed first page leaves rows empty and retries from the start
                                // with null; otherwise the retry asks again for the page after the
                                // loaded rows.
                                TextButton(onClick = { scope.launch { load(if (rows.isEmpty()) null else nextCursor) } }) {
                                    Text("重试")
                                }
                            }
                            nextCursor != null -> TextButton(onClick = { scope.launch { load(nextCursor) } }) {
                                Text("加载更多")
                            }
                            rows.isEmpty() -> Text("暂无银元流水", color = HDSkyMuted)
                            else -> Text("没有更多流水了", color = HDSkyMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Where silver comes from: the portal has no payment, only the magic exchange below. */
@Composable
fun RechargeEntry() {
    SectionCard {
        SectionTitle("获取银元", "用站内魔力兑换、每日签到或参与社区活动")
    }
}
