/*
 * Shows one chat signup round, re-reads its state about once a second while the screen is started,
 * and lets the user join it, with a typed bet for the TENHALF game. The polling effect and the
 * join button share Compose state: the effect fills round, loading and loadFailed, and the button
 * sets submitting, message and reloadSequence, which in turn restart or pause the effect. A join
 * carries a saveable request key that is reused when the same amount is sent again after an
 * unconfirmed attempt. A 401 from either path goes to onSessionExpired.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.SignupRound
import de.brasatra.hdsky.data.joinSignupRound
import de.brasatra.hdsky.data.readSignupRound
import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.ChatSignupGame
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import java.util.UUID
import kotlin.ranges.LongRange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onRoundEnded gets the user-facing text and is called only from polling, once a joined round
 * stops being readable; onWalletRefresh runs just before it and after every confirmed join.
 */
@Composable
fun ChatSignupRoundScreen(
    target: ChatGameSignup,
    api: PortalApi,
    onBack: () -> Unit,
    onLobby: () -> Unit,
    onRoundEnded: (String) -> Unit,
    onWalletRefresh: () -> Unit,
    onSessionExpired: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    var round by remember { mutableStateOf<SignupRound?>(null) }
    var loading by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key, so incrementing it cancels the current poll and starts a fresh
    // read at once.
    var reloadSequence by remember { mutableIntStateOf(0) }
    // An empty string means no join is pending; being saveable, a pending key survives recreation
    // so a retry can resend it.
    var requestKey by rememberSaveable { mutableStateOf("") }
    var amountText by rememberSaveable { mutableStateOf("") }
    val isTenhalf = target.game == ChatSignupGame.TENHALF
    // Pairs with requestKey: a retry with a different amount gets a new key instead of reusing the
    // old one.
    var requestedAmount by rememberSaveable { mutableStateOf(0L) }
    // Decides what a vanished round means: once set, a null read ends the screen through
    // onRoundEnded, otherwise it only shows the unavailable text.
    var participationWasObserved by rememberSaveable { mutableStateOf(false) }

    // Keying on submitting cancels polling during a join so a poll cannot overwrite round
    // mid-request; when submitting returns to false the effect restarts.
    LaunchedEffect(lifecycle, reloadSequence, submitting) {
        if (submitting) return@LaunchedEffect
        // The block is cancelled when the screen drops below STARTED and run again from the top
        // when it returns.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                try {
                    val result = api.readSignupRound(target)
                    round = result
                    loadFailed = false
                    // A null round stops polling; it resumes only if a key changes or the
                    // lifecycle restarts the block.
                    if (result == null) {
                        if (participationWasObserved) {
                            onWalletRefresh()
                            onRoundEnded("本局已开始、已结束或暂不可用；若需重新选场，请返回频道房报名")
                        }
                        break
                    }
                    if (result.joined) participationWasObserved = true
                } catch (err: CancellationException) {
                    throw err
                } catch (err: PortalApiException) {
                    if (isSessionExpiredError(err)) {
                        onSessionExpired()
                        // Leaves the block without marking a failure; the finally below still
                        // clears loading.
                        return@repeatOnLifecycle
                    }
                    loadFailed = true
                } catch (_: Exception) {
                    loadFailed = true
                } finally {
                    // Clears loading after the first attempt whatever its outcome, including the
                    // break and return paths.
                    loading = false
                }
                // With a joinable round, each read starts about one second plus request time after
                // the previous one.
                delay(1_000)
            }
        }
    }

    // Back is ignored while a join is in flight, matching the disabled back button.
    BackHandler {
        if (!submitting) onBack()
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack, enabled = !submitting) { Text("← 返回群里") }
        SectionCard(Modifier.fillMaxWidth(), 16.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Read once into a local so the null checks below hold for the whole pass.
                val currentRound = round
                SectionTitle("${target.game.title} #${target.roundId}", "场次报名")
                // Branch order matters: loading wins over a stale failure, and joined is shown
                // even if canJoin is also true.
                Text(when {
                    loading -> "正在读取场次…"
                    loadFailed -> "暂时无法读取场次，请重试"
                    currentRound == null -> "本局已结束或暂不可用"
                    currentRound.joined -> "已报名 · ${currentRound.phase}"
                    currentRound.canJoin -> currentRound.phase
                    else -> "${currentRound.phase} · 当前不可报名"
                })
                currentRound?.amount?.takeIf { it > 0 }?.let {
                    Text("${target.game.amountLabel} %,d 银元".format(it))
                }
                val enteredAmount = amountText.toLongOrNull()
                // LongRange is inclusive; with bounds 100 to 5000, "50" fails and "5000" passes,
                // and only the TENHALF button depends on this.
                val enteredAmountInRange = currentRound != null && enteredAmount != null && enteredAmount > 0 &&
                    enteredAmount in LongRange(currentRound.minAmount, currentRound.maxAmount)
                // Editing the bet clears the request key, and the input keeps at most ten digits,
                // so toLongOrNull cannot overflow.
                if (isTenhalf && currentRound != null && currentRound.canJoin) {
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = {
                            requestKey = ""
                            amountText = it.filter(Char::isDigit).take(10)
                        },
                        enabled = !submitting,
                        label = {
                            val bounds = "%,d–%,d".format(currentRound.minAmount, currentRound.maxAmount)
                            Text("押注（$bounds）", maxLines = 2, overflow = TextOverflow.Ellipsis)
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                message?.let { Text(it) }
                // Still shown while submitting so the in-flight label stays visible even if the
                // round stops being joinable.
                if (currentRound?.canJoin == true || submitting) {
                    Button(
                        onClick = {
                            submitting = true
                            message = null
                            scope.launch {
                                try {
                                    // Uses the round seen at click time and re-reads only when
                                    // that copy was missing or closed.
                                    var observedRound = currentRound
                                    if (observedRound == null || !observedRound.canJoin) {
                                        observedRound = api.readSignupRound(target)
                                        round = observedRound
                                    }
                                    if (observedRound == null || !observedRound.canJoin) {
                                        requestKey = ""
                                        requestedAmount = 0L
                                        message = "本局已开始、已结束或暂不可用；若需重新选场，请返回频道房报名"
                                        return@launch
                                    }
                                    // TENHALF sends the typed bet (the button is disabled unless
                                    // it is in range); other games send the round's own amount.
                                    val amount = if (isTenhalf) enteredAmount ?: 0L else observedRound.amount
                                    // After an unconfirmed attempt with the same amount the old
                                    // key is reused, so the portal can recognise the repeat.
                                    if (requestKey.isEmpty() || requestedAmount != amount) {
                                        requestKey = UUID.randomUUID().toString()
                                        requestedAmount = amount
                                    }
                                    api.joinSignupRound(target, amount, requestKey)
                                    requestKey = ""
                                    requestedAmount = 0L
                                    participationWasObserved = true
                                    message = "报名请求已提交"
                                    // Shows the loading text until the restarted poll, which
                                    // starts once submitting is cleared, reports the new state.
                                    loading = true
                                    reloadSequence += 1
                                    onWalletRefresh()
                                } catch (err: CancellationException) {
                                    throw err
                                } catch (err: PortalApiException) {
                                    if (isSessionExpiredError(err)) {
                                        // Key and amount are dropped, so a join after signing in
                                        // again starts with a new key.
                                        requestKey = ""
                                        requestedAmount = 0L
                                        onSessionExpired()
                                    } else {
                                        // The key is kept here, so pressing again with the same
                                        // amount resends it.
                                        message = "报名未获确认，可稍后查看场次状态"
                                    }
                                } catch (_: Exception) {
                                    message = "报名未获确认，请稍后查看场次状态"
                                } finally {
                                    // Clearing submitting also re-keys the effect, so polling
                                    // resumes after every join attempt.
                                    submitting = false
                                }
                            }
                        },
                        enabled = !submitting && (!isTenhalf || enteredAmountInRange),
                    ) { Text(if (submitting) "报名中…" else "确认报名") }
                }
                // Disabled while loading so repeated taps cannot keep cancelling a read before it
                // finishes.
                TextButton(onClick = {
                    reloadSequence += 1
                }, enabled = !submitting && !loading) { Text("刷新") }
                TextButton(onClick = onLobby, enabled = !submitting) { Text("回大厅") }
            }
        }
    }
}

/** A rejected call that means the portal session is gone. */
private fun isSessionExpiredError(error: PortalApiException): Boolean = error.statusCode == 401
