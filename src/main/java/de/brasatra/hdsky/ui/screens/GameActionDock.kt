/*
 * Renders a bottom dock for a card-table game. It has a status row that shows whose turn it is
 * plus either a countdown or a phase label, and below it a set of buttons built from the actions
 * in the game snapshot. A coroutine refreshes a local clock every second while a deadline is set,
 * and the remaining seconds are recomputed from that clock on each recomposition. SHOWHAND games
 * lay the buttons out three per row; other games put them in one row. Each button picks its color
 * from its action key and passes that key to onAction when tapped.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameAction
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The enabled flag applies to every button at once, and onAction receives the action key string,
 * not the visible label.
 */
@Composable
fun GameActionDock(
    game: GameSnapshot,
    enabled: Boolean,
    onAction: (String) -> Unit
) {
    // The clock is remembered across recompositions, so each write to it redraws the countdown
    // text; its first value is taken when the dock first enters composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refreshes the clock once per second while a deadline is running
    LaunchedEffect(game.deadlineAtMs) {
        // Because the effect is keyed on deadlineAtMs, a new deadline cancels this loop and starts
        // a fresh one. A deadline of zero or below skips the loop, which leaves the clock frozen.
        while (isActive && game.deadlineAtMs > 0L) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Adding 999 rounds up to whole seconds: 1,500 ms left gives (1500+999)/1000 = 2, and 1 ms
    // left still shows 1. A deadline already passed is clamped to 0 instead of going negative.
    val remain = ((game.deadlineAtMs - now + 999) / 1_000).coerceAtLeast(0L)
    // The keys "join" and "status" never become buttons, even when actionMeta lists them.
    val actions = game.actionMeta.filterNot { it.key == "join" || it.key == "status" }
    // The match ignores case, so "showhand" also selects the grid layout.
    val showHand = game.kind.equals("SHOWHAND", ignoreCase = true)
    Surface(
        color = HDSkyBackground.copy(alpha = 0.97f),
        tonalElevation = 0.dp,
        shadowElevation = 12.dp,
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.8f)),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = when {
                        // Turn state is checked before joined state; a player who is neither is
                        // labelled as spectating.
                        game.selfIsTurn -> "现在轮到你操作"
                        game.selfJoined -> "等待牌桌操作"
                        else -> "观战中"
                    },
                    color = if (game.selfIsTurn) HDSkyGold else HDSkyMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                // The countdown appears only while a deadline is set; otherwise the phase label
                // from gamePhaseLabel is shown.
                Text(
                    text = if (game.deadlineAtMs > 0L) "${remain}秒" else gamePhaseLabel(game.phase),
                    color = HDSkyMuted,
                    fontSize = 10.sp
                )
            }
            // With no actions left after filtering, a sync notice replaces the buttons.
            if (actions.isEmpty()) {
                Text(
                    text = "牌桌状态会自动同步",
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(vertical = 8.dp)
                )
            } else if (showHand) {
                // For example, five actions give one row of three and one row of two.
                actions.chunked(3).forEach { chunk ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Here foldConfirm is always false, so a fold button keeps its own label
                        // in this layout.
                        chunk.forEach { action ->
                            ActionButton(action, false, enabled, Modifier.weight(1f), onAction)
                        }
                        // The spacer takes the weight of the empty slots, so buttons in a short
                        // last row keep one-third width. With two buttons, the spacer weight is 1.
                        if (chunk.size < 3) {
                            Spacer(Modifier.weight((3 - chunk.size).toFloat()))
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // All actions share one row with equal weight, so each added action makes
                    // every button narrower.
                    actions.forEach { action ->
                        ActionButton(action, game.foldConfirm, enabled, Modifier.weight(1f), onAction)
                    }
                }
            }
        }
    }
}

@Composable
private fun ActionButton(
    action: GameAction,
    foldConfirm: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onAction: (String) -> Unit
) {
    // A destructive action gets the danger color whatever its key; unrecognized keys fall back to
    // the panel color.
    val color = when {
        action.destructive -> HDSkyDanger
        action.key == "peek" || action.key == "hit" || action.key == "view_hand" || action.key == "check" -> HDSkyCyan
        action.key == "call" || action.key == "stand" || action.key == "showhand" -> HDSkyGold
        action.key == "raise" || action.key == "open" || action.key == "showdown" || action.key == "bet" -> HDSkyMint
        else -> HDSkyPanel
    }
    val text = buildString {
        // A positive amount is appended after a space, formatted by formatNumber; an amount of
        // zero or below adds nothing.
        append(if (action.key == "fold" && foldConfirm) "确认弃牌" else action.label)
        if (action.amount > 0L) append(" ").append(formatNumber(action.amount))
    }
    Button(
        onClick = { onAction(action.key) },
        modifier = modifier,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = HDSkyBackground,
            disabledContainerColor = color.copy(alpha = 0.32f)
        )
    ) {
        // Destructive buttons use the text color for the label; all other buttons reuse the
        // background color, the same as contentColor.
        Text(
            text = text,
            color = if (action.destructive) HDSkyText else HDSkyBackground,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
