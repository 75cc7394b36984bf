/*
 * Draws one story chapter inside a column: body, status, a full-width button per option, then
 * reward/risk text, feedback and the result. Each button calls model.vote with the life and
 * session ids and the option id, passing refreshWallet on. A button is enabled only when the state
 * is not blocked, the life is votable at state.now and the snapshot's life has the same life and
 * session ids.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SecretaryUiState
import de.brasatra.hdsky.ui.SecretaryViewModel

internal class SecretaryLifeChoicesSectionContent(
    private val life: SecretaryLife,
    private val state: SecretaryUiState,
    private val model: SecretaryViewModel,
    private val refreshWallet: () -> Unit
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Text(life.body, color = HDSkyText)
        Text(lifeStatus(life, state.now), color = HDSkyCyan)
        life.options.forEach { option ->
            // Voting is only possible while the snapshot still shows this life and session
            val selected =
                !state.blocked && life.votable(state.now) && state.snapshot?.life?.let {
                    it.lifeId == life.lifeId && it.sessionId == life.sessionId
                } == true
            OutlinedButton(
                onClick = {
                    model.vote(
                        life.lifeId,
                        life.sessionId,
                        option.id,
                        refreshWallet
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selected
            ) {
                // A vote equal to option.id gets the check mark and suffix; a null or different
                // vote gets the hollow circle.
                Text(
                    "${if (life.myVote == option.id) "✓ " else "○ "}${option.label}${if (life.myVote == option.id) " · 我的选择" else ""}"
                )
            }
        }
        // Whitespace-only reasons count as blank and are not shown.
        if (life.disabledReason.isNotBlank()) {
            Text(life.disabledReason, color = HDSkyMuted)
        }
        Text(life.rewardRiskText, color = HDSkyMuted, fontSize = 12.sp)
        SecretaryFeedback(state, model, refreshWallet)
        // Only status "ended" picks the ending heading; any other status shows the chapter-result
        // heading.
        Text(if (life.status == "ended") "人生结局" else "本章结果", color = HDSkyGold)
        // A null result falls back to a waiting message.
        Text(life.result ?: "故事尚未结算，等待服务端公布结果。", color = HDSkyText)
    }


}
