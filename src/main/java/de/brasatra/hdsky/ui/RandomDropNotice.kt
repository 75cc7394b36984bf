/*
 * Shows a timed card announcing a silver-coin drop that has already been credited, then hides
 * itself through the caller's callback. RandomDropNotice picks its timeout and heading from the
 * event key prefix and shows the amount, an optional bonus line and an optional message.
 * ChatDropNoticePopup places the same card in a top-centered popup. Both the timer and the popup's
 * dismiss request end in the same onDismiss. The caller controls visibility, and the card stays on
 * screen until the caller stops composing it.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Popup
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ChatRandomDrop
import kotlinx.coroutines.delay

/**
 * Display time in milliseconds for drops whose key lacks the game prefix; game drops wait 5000
 * instead.
 */
private const val NOTICE_DURATION_MS = 2800L

@Composable
fun RandomDropNotice(
    notice: ChatRandomDrop,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Game drops stay visible longer than regular random drops.
    LaunchedEffect(notice.eventKey, notice.amount) {
        // The effect restarts when the key or amount changes, which resets the countdown. For
        // example, a key like "game-ledger-7" waits 5000 ms, and any other key waits 2800 ms.
        delay(if (notice.eventKey.startsWith("game-ledger-")) 5000L else NOTICE_DURATION_MS)
        // Runs only if the delay finishes, because leaving composition cancels this coroutine and
        // no late dismissal fires.
        onDismiss()
    }
    Surface(
        modifier = modifier
            .padding(start = 16.dp, top = 12.dp, end = 16.dp)
            .widthIn(max = 360.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanel.copy(alpha = 0.98f),
        contentColor = HDSkyText,
        shadowElevation = 10.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            Text(
                text = if (notice.eventKey.startsWith("game-ledger-")) "🎮 游戏掉落" else "🎉 随机掉落",
                color = HDSkyCyan,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "+${formatNumber(notice.amount)} 银元",
                modifier = Modifier.padding(top = 4.dp),
                color = HDSkyGold,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            // A zero or negative bonus hides this line.
            if (notice.bonusAmount > 0L) {
                Text(
                    text = "含幸运加成 +${formatNumber(notice.bonusAmount)}",
                    modifier = Modifier.padding(top = 2.dp),
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
            }
            // Blank or whitespace-only messages are skipped, so no empty line is drawn.
            if (notice.message.isNotBlank()) {
                Text(
                    text = notice.message,
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
            }
            Text(
                text = "已直接到账，无需确认",
                modifier = Modifier.padding(top = 6.dp),
                color = HDSkyText.copy(alpha = 0.82f),
                fontSize = 12.sp,
            )
        }
    }
}

/** On the chat tab the same notice shows as a popup over the chat. */
@Composable
fun ChatDropNoticePopup(
    notice: ChatRandomDrop,
    onDismiss: () -> Unit,
) {
    Popup(alignment = Alignment.TopCenter, onDismissRequest = onDismiss) {
        // Passes the popup's own dismiss callback, so either the timer or the dismiss request can
        // close the notice.
        RandomDropNotice(notice, onDismiss)
    }
}
