/*
 * Renders a card that lists one user's scratch-card records for either today or the full history,
 * driven entirely by the state flow of ScratchHistoryViewModel. The view model is bound to uid
 * while the panel is in composition and bound to 0 when it leaves. It is reloaded each time the
 * lifecycle reaches STARTED, and again whenever uid or refreshKey change. The tabs call select,
 * the paging button calls load(true) and the refresh button calls load(), and both buttons are
 * disabled while state.busy is set. Tapping a row toggles one remembered id that reveals that
 * record's positions and prizes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.ScratchHistoryViewModel
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.awaitCancellation

/**
 * Personal scratch-card history browser with today/history tabs, expandable rows and paging.
 * The view model is bound to the given uid while the panel is shown.
 */
@Composable
fun ScratchHistoryPanel(
    uid: Long,
    refreshKey: String
) {
    val viewModel: ScratchHistoryViewModel = viewModel()
    val state by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on uid and period, so switching user or tab resets this to 0, which means no row is
    // open. Being saveable, it survives configuration changes.
    var expandedId by rememberSaveable(uid, state.period) { mutableLongStateOf(0L) }

    // When uid changes, onDispose runs first, binding 0, and then the new uid is bound. The view
    // model therefore never holds the old uid after the panel has moved on.
    DisposableEffect(uid) {
        viewModel.bind(uid)
        onDispose { viewModel.bind(0L) }
    }
    // The block starts each time the lifecycle enters STARTED and is cancelled when it drops
    // below, so load runs once per start, for example on returning from the background.
    // awaitCancellation keeps the block suspended until that stop. Changing uid or refreshKey
    // restarts the whole effect and triggers another load.
    LaunchedEffect(uid, refreshKey, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.load()
            awaitCancellation()
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.9f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.72f))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            // The chip reads "今日" only for the exact key "today"; any other period value shows
            // "历史".
            SectionTitle(
                title = "刮刮卡记录",
                subtitle = "个人记录 · 按最近刮开时间排序",
                value = if (state.period == "today") "今日" else "历史"
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(HDSkyBackground.copy(alpha = 0.4f))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair maps a period key to its label, and a tab is selected when its key
                // equals state.period.
                listOf(
                    "today" to "今日记录",
                    "history" to "历史记录"
                ).forEach { (period, label) ->
                    LeaderboardTab(
                        label = label,
                        selected = state.period == period,
                        onClick = { viewModel.select(period) }
                    )
                }
            }
            // The totals appear only once a page exists. A net of zero or above is shown in cyan.
            state.page?.let { page ->
                Text(
                    "${page.cardCount} 张 · 已刮 ${page.cells} 格",
                    color = HDSkyText
                )
                Text(
                    "总盈亏 ${scratchSigned(page.net)} 银元",
                    color = if (page.net >= 0) HDSkyCyan else HDSkyDanger,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                "今日按北京时间及实际刮开时间统计；盈亏含结算手续费，合并 TG 与客户端记录。",
                color = HDSkyMuted
            )
            // The rank is the position in the loaded list plus one, so rows added by paging keep
            // counting on. Times are formatted in Asia/Shanghai; for example, an atMs of 0 shows
            // as "01-01 08:00".
            state.page?.records.orEmpty().forEachIndexed { index, record ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    LeaderboardDisplayRow(
                        rank = index + 1,
                        label = "刮卡 #${record.id}",
                        subtitle = DateTimeFormatter.ofPattern("MM-dd HH:mm")
                            .withZone(ZoneId.of("Asia/Shanghai"))
                            .format(Instant.ofEpochMilli(record.atMs)) +
                            " · ${record.opened} 格",
                        value = scratchSigned(record.net),
                        modifier = Modifier.clickable {
                            // Tapping the open row closes it by setting 0, while tapping another
                            // row replaces the id, so at most one row is expanded.
                            expandedId = if (expandedId == record.id) 0L else record.id
                        }
                    )
                    if (expandedId == record.id) {
                        Text("格子：${record.positions}\n奖励：${record.prizes}", color = HDSkyText)
                    }
                }
            }
            // The empty message needs a loaded page with no records and no load in progress; a
            // null page shows nothing.
            if (state.page?.records?.isEmpty() == true && !state.busy) {
                Text("暂无刮卡记录", color = HDSkyMuted)
            }
            state.error?.let { message -> Text(message, color = HDSkyDanger) }
            if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The button is offered only while the current page reports a next cursor.
            if (state.page?.nextCursor != null) {
                TextButton(onClick = { viewModel.load(true) }, enabled = !state.busy) {
                    Text("加载更多")
                }
            }
            TextButton(onClick = { viewModel.load() }, enabled = !state.busy) { Text("刷新") }
        }
    }
}

/**
 * Adds "+" for zero and positive values, so 0 becomes "+" followed by formatNumber(0). Negative
 * values get no prefix here.
 */
private fun scratchSigned(value: Long): String =
    (if (value >= 0) "+" else "") + formatNumber(value)
