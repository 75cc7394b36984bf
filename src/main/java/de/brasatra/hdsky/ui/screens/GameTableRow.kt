/*
 * Draws one entry in a list of game tables as a Compose card with three parts: a round badge
 * showing roundId, a middle column with the table number, ante, seat count, pot and phase, and a
 * trailing button. The button's label and style both depend on the action string. When selected is
 * true, the accent colour changes from cyan to gold and a status pill appears. The row keeps no
 * state of its own and takes everything from its parameters. Every button variant calls the same
 * onClick, so the caller decides what a tap does.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill
import de.brasatra.hdsky.ui.formatNumber

/**
 * The action values "join", "spectate" and "joined" have their own labels and button styles. Any
 * other value, including an empty one, goes to the else branches. joinedTableCount is only read
 * for "joined".
 */
@Composable
fun GameTableRow(
    roundId: Long,
    phase: String,
    ante: Long,
    players: Int,
    maxPlayers: Int,
    pot: Long,
    selected: Boolean,
    action: String,
    joinedTableCount: Int,
    onClick: () -> Unit,
) {
    // Example for "joined": with selected false and joinedTableCount 3 the label is "切换". With
    // joinedTableCount 1, 0 or a negative value it is "当前局", even when the row is not selected.
    val buttonText = when (action) {
        "join" -> "报名"
        "spectate" -> "观战"
        "joined" -> if (selected || joinedTableCount <= 1) "当前局" else "切换"
        else -> if (selected) "当前局" else "进入"
    }
    // This single accent is used for the selected border, the badge fill, the badge border and the
    // badge text, so all of them switch colour together.
    val color = if (selected) HDSkyGold else HDSkyCyan
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanelSoft.copy(alpha = .82f),
        border = BorderStroke(1.dp, if (selected) color.copy(alpha = .65f) else HDSkyLine.copy(alpha = .72f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // The box is clipped to a circle, and the inner Surface also uses CircleShape, so the
            // badge and its border stay round.
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).padding(1.dp),
                contentAlignment = Alignment.Center,
            ) {
                Surface(shape = CircleShape, color = color.copy(alpha = .13f), border = BorderStroke(1.dp, color.copy(alpha = .45f))) {
                    Text(roundId.toString(), modifier = Modifier.padding(8.dp), color = color, fontWeight = FontWeight.Black, fontSize = 11.sp)
                }
            }
            // weight(1f) gives this column all width left over after the badge and the button.
            // That keeps the button pinned to the trailing edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("牌桌 #$roundId", color = if (selected) HDSkyGold else HDSkyText, fontWeight = FontWeight.Bold)
                    if (selected) StatusPill("当前", HDSkyGold)
                }
                // Ante and pot go through formatNumber, but players and maxPlayers are printed as
                // raw integers.
                Text("底注 ${formatNumber(ante)} · $players/$maxPlayers 人", color = HDSkyMuted, fontSize = 12.sp)
                Text("奖池 ${formatNumber(pot)} · $phase", color = HDSkyMuted, fontSize = 12.sp)
            }
            // These branches use the same keys as the label mapping: "join" is filled cyan,
            // "joined" is filled mint, "spectate" is outlined gold, and anything else is a default
            // outlined button. maxLines = 1 keeps each label on one line.
            when (action) {
                "join" -> Button(
                    onClick = onClick,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan, contentColor = HDSkyBackground),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Text(buttonText, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1)
                }
                "joined" -> Button(
                    onClick = onClick,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyMint, contentColor = HDSkyBackground),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Text(buttonText, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1)
                }
                "spectate" -> OutlinedButton(
                    onClick = onClick,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = HDSkyGold.copy(alpha = .12f),
                        contentColor = HDSkyGold,
                    ),
                    border = BorderStroke(1.dp, HDSkyGold.copy(alpha = .82f)),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Text(buttonText, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1)
                }
                else -> OutlinedButton(
                    onClick = onClick,
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Text(buttonText, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
    }
}
