package de.brasatra.hdsky.ui.screens

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A coin on screen: where it lands, when it expires, and whether a claim is running. */
data class ActiveSilverDrop(
    val id: String,
    val index: Int,
    val xFraction: Float,
    val targetYFraction: Float,
    val expiresAtElapsedMs: Long,
    val claiming: Boolean = false,
)

/** The "+N" shown where a claimed coin was. */
data class SilverDropFeedback(
    val id: String,
    val amount: Long,
    val xFraction: Float,
    val yFraction: Float,
)

/**
 * Watch-time thresholds (ms) of one viewing: the first coin after 3 to 6 minutes, then one every
 * 12 to 20 minutes, within the three counted hours.
 */
fun buildEmbySilverDropSchedule(random: Random = Random.Default): List<Long> = buildList {
    var at = random.nextLong(180_000L, 360_000L)
    while (at <= 10_800_000L) {
        add(at)
        at += random.nextLong(720_000L, 1_200_000L)
    }
}

/** Claims a drop, as the overlay does, with the drop and feedback kept in the given states. */
internal fun claim(
    quota: EmbySilverDropQuota,
    onFailure: (String) -> Unit,
    view: View,
    scope: CoroutineScope,
    activeDropState: MutableState<ActiveSilverDrop?>,
    onClaim: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    watchSessionId: String,
    itemId: String,
    feedbackState: MutableState<SilverDropFeedback?>,
    current: ActiveSilverDrop,
) {
    if (current.claiming) return
    if (quota.exhausted()) { activeDropState.value = null; onFailure("今日已满额"); return }
    view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    activeDropState.value = current.copy(claiming = true)
    scope.launch {
        val outcome = runCatching { onClaim(EmbySilverDropClaimRequest(current.id, watchSessionId, current.index, itemId)) }
        val result = outcome.getOrNull()
        if (result?.dailyLimitReached == true) { quota.markExhausted(); onFailure("今日已满额") }
        if (result == null) {
            if (activeDropState.value?.id == current.id) activeDropState.value = current.copy(claiming = false)
            onFailure(outcome.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "银元领取失败，请重试")
        } else if (result.claimed && result.amount > 0L) {
            activeDropState.value = null
            feedbackState.value = SilverDropFeedback(current.id, result.amount, current.xFraction, current.targetYFraction)
        } else activeDropState.value = null
    }
}
