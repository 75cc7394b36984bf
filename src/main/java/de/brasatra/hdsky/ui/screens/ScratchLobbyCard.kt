/*
 * Draws a full-width lobby tile for the scratch-card game: a rounded, see-through surface with a
 * faint gold border around a column of title, subtitle, price line, hint and entry button. It
 * holds no state of its own. Its only behaviour is handing a button tap to the caller's onOpen
 * callback, so where that leads is decided by the caller.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun ScratchLobbyCard(onOpen: () -> Unit) {
    // A transparent color lets the parent background show through, leaving the 40%-alpha gold
    // border as the card's only outline.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.4f)),
    ) {
        // spacedBy puts 8 dp between neighbouring children only, not above the first or below the
        // last.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("▦ 刮刮卡", color = HDSkyGold, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            Text("九格惊喜 · TG 同步", color = HDSkyText)
            // The price is a fixed string, not read from a snapshot like ScratchTicketCostLabel.
            Text(
                "100 银元 / 格 · 开卡免费",
                color = HDSkyGold,
                fontSize = 13.sp,
            )
            Text(
                "手指滑动刮开，支持轻点和一键揭晓。",
                color = HDSkyMuted,
                fontSize = 12.sp,
            )
            // Background-colored content on gold inverts the palette, and onOpen passes straight
            // through with no disabled state.
            Button(
                onClick = onOpen,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HDSkyGold,
                    contentColor = HDSkyBackground,
                ),
            ) {
                Text("进入刮刮卡")
            }
        }
    }
}
