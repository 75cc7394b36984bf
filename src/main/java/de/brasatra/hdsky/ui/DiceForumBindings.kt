/*
 * Bundles the dice forum UI state with one callback per user action, so a screen reads a single
 * value and reports bet toggles, amount edits, auto-bet controls and message consumption back
 * through these lambdas.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceForumUiState

/**
 * Amount and round edits are passed on as unparsed strings.
 */
data class DiceForumBindings(
    val state: DiceForumUiState,
    val onScreenActive: (Boolean) -> Unit,
    val onRefresh: () -> Unit,
    val onOpenResources: () -> Unit,
    val onToggleBet: (DiceBetKind) -> Unit,
    val onAmountChange: (DiceBetKind, String) -> Unit,
    val onSubmitBets: () -> Unit,
    val onAutoRoundsChange: (String) -> Unit,
    val onToggleAutoPause: (DiceBetKind) -> Unit,
    val onStartAutoBet: () -> Unit,
    val onPauseAutoBet: () -> Unit,
    val onStopAutoBet: () -> Unit,
    val onConsumeMessage: () -> Unit,
    val onConsumeError: () -> Unit,
)
