/*
 * Wraps a silver-drop claim as a plain no-argument callback. UI code can hand it to a click
 * handler while it keeps the drop, quota, coroutine scope and the two mutable states it needs.
 * Invoking it hands every captured value to claim.
 */
package de.brasatra.hdsky.ui.screens

import android.view.View

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult

import kotlinx.coroutines.CoroutineScope

private class EmbySilverDropClaimAction(
    private val drop: ActiveSilverDrop,
    private val quota: EmbySilverDropQuota,
    private val onFailure: (String) -> Unit,
    private val view: View,
    private val scope: CoroutineScope,
    private val activeDropState: MutableState<ActiveSilverDrop?>,
    private val onClaim: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    private val watchSessionId: String,
    private val itemId: String,
    private val feedbackState: MutableState<SilverDropFeedback?>
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor's: the drop goes last.
        claim(
            quota,
            onFailure,
            view,
            scope,
            activeDropState,
            onClaim,
            watchSessionId,
            itemId,
            feedbackState,
            drop
        )
    }
}
