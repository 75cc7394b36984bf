/*
 * Handles a signup tap by launching a coroutine that re-reads the round, validates it, then joins
 * with a reusable request key. Results flow back through shared Compose states. `submitting`
 * blocks re-entry and `feedback` carries the message. `requestKey` and `requestAmount` keep the
 * first attempt's values for later retries. Every path ends by clearing `submitting` and
 * incrementing `reload`.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.SignupRound
import de.brasatra.hdsky.data.joinSignupRound
import de.brasatra.hdsky.data.readSignupRound
import de.brasatra.hdsky.model.ChatGameSignup
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 报名点击：重读真实状态、校验当前可用金额、首次创建幂等键并记录报名金额后提交报名。
 */
internal class SubmitSignupClick(
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val feedback: MutableState<String?>,
    private val api: PortalApi,
    private val target: ChatGameSignup,
    private val tenhalf: Boolean,
    private val enteredAmount: Long?,
    private val current: SignupRound?,
    private val onWalletRefresh: () -> Unit,
    private val onSessionExpired: () -> Unit,
    private val round: MutableState<SignupRound?>,
    private val requestKey: MutableState<String?>,
    private val requestAmount: MutableState<Long>,
    private val observedParticipation: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val reload: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored while a submission is in flight; the flag is cleared only in `finally`.
        if (submitting.value) return
        submitting.value = true
        feedback.value = null
        scope.launch {
            try {
                // The fresh round is stored even when null, so the screen shows the server's
                // state.
                val r = api.readSignupRound(target)
                round.value = r
                if (r == null) {
                    feedback.value = "本局已结束或暂不可用"
                    return@launch
                }
                if (r.joined) {
                    feedback.value = "已报名"
                    return@launch
                }
                if (!r.canJoin) {
                    feedback.value = "当前不可报名，请查看场次状态"
                    return@launch
                }
                // The typed amount must be present and inside the inclusive range: 50 passes with
                // 10..100, while 150 fails.
                if (tenhalf && (enteredAmount == null || enteredAmount !in r.minAmount..r.maxAmount)) {
                    feedback.value = "下注额超出当前场次范围，请重新填写"
                    return@launch
                }
                // This check runs only before a key exists. A changed amount or `joinAmount`
                // versus the displayed snapshot forces the user to confirm first.
                if (!tenhalf && requestKey.value == null && (current == null || r.amount != current.amount || r.joinAmount != current.joinAmount)) {
                    feedback.value = "报名金额已更新，请核对后再确认"
                    return@launch
                }
                // Key and amount are fixed once, so retries resend the same key with the
                // originally recorded amount.
                val key = requestKey.value ?: UUID.randomUUID().toString().also {
                    requestKey.value = it
                    requestAmount.value = if (tenhalf) checkNotNull(enteredAmount) else r.joinAmount
                }
                api.joinSignupRound(target, requestAmount.value, key)
                observedParticipation.value = true
                // Clearing the round and setting `loading` lets the reload in `finally` fetch
                // fresh state.
                round.value = null
                loading.value = true
                onWalletRefresh()
                feedback.value = "报名成功"
            } catch (e: CancellationException) {
                throw e
            } catch (e: PortalApiException) {
                // A 401 also triggers the session-expired callback before the message is shown.
                if (e.statusCode == 401) {
                    onSessionExpired()
                }
                feedback.value = e.message
            } catch (_: Exception) {
                // The outcome is unknown here, and the stored key stays for the retry.
                feedback.value = "报名结果暂未确认，请刷新后重试"
            } finally {
                submitting.value = false
                // The reload counter is incremented on success, early return and failure alike.
                reload.intValue++
            }
        }
    }
}
