/*
 * Shows a modal settlement summary for one GameHistoryEntry that closes itself after a countdown,
 * and finds the settlement entry for a given round. The dialog keys its countdown and dismissed
 * flag to entry.id, so a new entry starts both fresh. The button and the timer both close the
 * dialog through one guarded path. Winner lines are styled gold by the trophy check at the bottom,
 * used for both the title and the detail lines.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import kotlinx.coroutines.delay

const val SETTLEMENT_AUTO_DISMISS_SECONDS = 6

@Composable
fun GameSettlementDialog(
    entry: GameHistoryEntry,
    onDismiss: () -> Unit,
) {
    // Keyed on entry.id: recompositions for the same entry keep the count, and a different entry
    // resets it to 6.
    var remainingSeconds by remember(entry.id) { mutableIntStateOf(SETTLEMENT_AUTO_DISMISS_SECONDS) }
    val dismissed = remember(entry.id) { mutableStateOf(false) }
    // The long-running effect reads this holder, so it always calls the newest onDismiss without
    // restarting the countdown.
    val latestOnDismiss = rememberUpdatedState(onDismiss)
    // Guards against invoking onDismiss twice (button click and countdown end).
    fun dismissOnce() {
        if (dismissed.value) return
        dismissed.value = true
        latestOnDismiss.value.invoke()
    }
    // Ticks once per second, so remainingSeconds goes 6→5→…→0, and then dismisses. If the dialog
    // leaves composition or entry.id changes, the effect is cancelled and this dismiss never
    // fires.
    LaunchedEffect(entry.id) {
        repeat(SETTLEMENT_AUTO_DISMISS_SECONDS) {
            delay(1_000)
            remainingSeconds = (remainingSeconds - 1).coerceAtLeast(0)
        }
        dismissOnce()
    }
    // Back press, outside taps and onDismissRequest all do nothing, so only the button or the
    // countdown closes the dialog.
    AlertDialog(
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = { dismissOnce() }) {
                // The label reads remainingSeconds, so it recomposes on every tick.
                Text("确认（${remainingSeconds} 秒后自动关闭）")
            }
        },
        title = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // participated chooses between the two header labels.
                Text(
                    if (entry.participated) "参与牌局结算" else "观战牌局结算",
                    color = HDSkyGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    entry.title,
                    color = if (isSettlementWinnerLine(entry.title)) HDSkyGold else HDSkyText,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 390.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    entry.summary,
                    color = HDSkyCyan,
                    fontWeight = FontWeight.Bold,
                )
                entry.details.forEach { line ->
                    val winner = isSettlementWinnerLine(line)
                    Text(
                        line,
                        color = when {
                            // The section header 玩家明细 turns gold but keeps normal weight, unlike
                            // winner lines.
                            line == "玩家明细" -> HDSkyGold
                            winner -> HDSkyGold
                            else -> HDSkyMuted
                        },
                        fontSize = 12.sp,
                        fontWeight = if (winner) FontWeight.ExtraBold else FontWeight.Normal,
                    )
                }
            }
        },
    )
}

/**
 * Returns the first entry, in list order, that is not the one already shown and whose id ends with
 * "-<roundId>" or whose title contains "#<roundId>". For example, roundId 42 matches id "x-42" or
 * title "#42". A roundId of zero or less returns null before any search.
 */
fun settlementForRound(
    entries: List<GameHistoryEntry>,
    roundId: Long,
    shownId: String,
): GameHistoryEntry? {
    if (roundId <= 0L) return null
    return entries.firstOrNull { entry ->
        entry.id != shownId && (entry.id.endsWith("-$roundId") || entry.title.contains("#$roundId"))
    }
}

/**
 * Any text with the trophy emoji anywhere in it counts as a winner line.
 */
fun isSettlementWinnerLine(text: String): Boolean =
    text.contains("🏆")
