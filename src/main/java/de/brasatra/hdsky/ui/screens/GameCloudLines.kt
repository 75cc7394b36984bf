/*
 * Renders a panel of emote buttons above the most recent cloud lines for one game snapshot, or
 * nothing when both lists are empty. Emotes are laid out three per row. Pressing one hands the
 * emote key and the snapshot's round id to the caller's onSend callback, and only while enabled is
 * true. Below the buttons, CloudLineCard draws each remaining line, and its sender row takes a
 * prefix from sourceIcon.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.CloudLine
import de.brasatra.hdsky.model.GameEmote
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun GameCloudLinePanel(
    game: GameSnapshot,
    enabled: Boolean,
    onSend: (String, Long) -> Unit
) {
    // The early return emits no header and no spacing, so the caller's layout gets nothing at all
    // for a game without emotes or lines.
    if (game.emotes.isEmpty() && game.cloudLines.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("云端台词", color = HDSkyCyan, fontWeight = FontWeight.Bold)
            Text("网页、APP、TG 同桌同步", color = HDSkyMuted, fontSize = 11.sp)
        }
        if (game.emotes.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // chunked(3) splits the emotes into rows, so 7 emotes give rows of 3, 3 and 1, and
                // the last row then needs two spacers below.
                game.emotes.chunked(3).forEach { rowItems ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        // Each click reads game.roundId from the snapshot this panel was composed
                        // with, so a send carries the round shown on screen.
                        rowItems.forEach { emote ->
                            OutlinedButton(
                                onClick = { onSend(emote.key, game.roundId) },
                                modifier = Modifier.weight(1f),
                                enabled = enabled
                            ) {
                                Text("${emote.icon} ${emote.label}", color = HDSkyText, fontSize = 12.sp, maxLines = 1)
                            }
                        }
                        // Pad short rows so every button keeps a third of the width
                        repeat(3 - rowItems.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        // takeLast(5) keeps the list's last five entries and asReversed flips them, so lines A
        // through G produce cards G, F, E, D, C.
        game.cloudLines.takeLast(5).asReversed().forEach { line ->
            CloudLineCard(line)
        }
    }
}

@Composable
private fun CloudLineCard(line: CloudLine) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = HDSkyBackground.copy(alpha = 0.28f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.68f))
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("${line.icon} ${line.headline}", color = HDSkyGold, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
            Text("“${line.line}”", color = HDSkyText, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
            Text("${sourceIcon(line.senderSource)} ${line.senderName} · ${line.label}", color = HDSkyMuted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Matching ignores case, so "APP" still yields the phone icon. Any other source yields an empty
 * prefix, which leaves a leading space before the sender name.
 */
private fun sourceIcon(source: String): String = when (source.lowercase()) {
    "app" -> "📱"
    "web" -> "🌐"
    else -> ""
}
