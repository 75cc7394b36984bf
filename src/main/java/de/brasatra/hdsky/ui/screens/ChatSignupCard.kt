/*
 * Shows a chat game signup card whose button depends on a ticking clock. signupClock offsets a
 * server timestamp by elapsed device uptime, rememberSignupTime samples it each second while the
 * lifecycle is started, and the card checks isOpenAt with that time.
 */
package de.brasatra.hdsky.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.ui.HDSkyText
import kotlinx.coroutines.delay

/** Clock anchored to the given server time; falls back to the device clock when it is unknown. */
fun signupClock(serverTimeMs: Long): () -> Long {
    // A zero or negative server time counts as unknown.
    if (serverTimeMs <= 0L) return { System.currentTimeMillis() }
    val receivedAt = SystemClock.elapsedRealtime()
    // Uptime is monotonic, so changes to the device clock don't shift it: a server time of
    // 1,000,000 read 5,000 ms later gives 1,005,000.
    return { serverTimeMs + (SystemClock.elapsedRealtime() - receivedAt) }
}

@Composable
fun rememberSignupTime(serverTimeMs: Long, observing: Boolean): Long {
    val now = remember(serverTimeMs) { signupClock(serverTimeMs) }
    var nowMs by remember(now) { mutableLongStateOf(now()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts when the clock, lifecycle or observing changes; without observing, nowMs keeps its
    // first value.
    LaunchedEffect(now, lifecycle, observing) {
        if (observing) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    nowMs = now()
                    delay(1_000L)
                }
            }
        }
    }
    return nowMs
}

@Composable
internal fun ChatSignupCard(
    signup: ChatGameSignup,
    nowMs: Long,
    onOpen: ((ChatGameSignup) -> Unit)?,
) {
    Column {
        Text("${signup.game.title} #${signup.roundId}", color = HDSkyText)
        signup.amount?.let {
            // %,d groups digits, so 12345 shows as 12,345.
            Text("${signup.game.amountLabel} %,d 银元".format(it), color = HDSkyText)
        }
        val open = signup.isOpenAt(nowMs)
        // Stays disabled when the round is closed or no handler was passed.
        TextButton(onClick = { onOpen?.invoke(signup) }, enabled = open && onOpen != null) {
            Text(if (open) "前往报名" else "报名已截止")
        }
    }
}
