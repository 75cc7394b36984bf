/*
 * Builds two Compose navigation bars. One is a two-tab switcher between MiniAppSection.GAMES and
 * CHAT. The other is a horizontally scrolling chip row over every GameKind, with a summary row for
 * the current game beneath it. Both bars hold no selection state of their own: the caller passes
 * the selected value and a callback, and the highlight moves only after the caller updates its
 * state in response to onSelect. Private item composables handle the selected versus unselected
 * styling. compactGameName and compactGameIcon supply each game's label and symbol text.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind

/**
 * Each tab is given weight(1f), so the two tabs split the width left after the 3dp padding and 4dp
 * gap equally.
 */
@Composable
fun MiniPrimaryNavigation(selected: MiniAppSection, onSelect: (MiniAppSection) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyBackground.copy(alpha = 0.66f),
        border = androidx.compose.foundation.BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.68f)),
    ) {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the tab that is already selected still calls onSelect with the same section,
            // so the caller must tolerate repeats.
            MiniPrimaryItem("游戏", Icons.Filled.SportsEsports, selected == MiniAppSection.GAMES, Modifier.weight(1f)) { onSelect(MiniAppSection.GAMES) }
            MiniPrimaryItem("聊天", Icons.Filled.ChatBubble, selected == MiniAppSection.CHAT, Modifier.weight(1f)) { onSelect(MiniAppSection.CHAT) }
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so the Row-scoped weight survives. Clip precedes
 * background and clickable, so both the gradient and the touch ripple follow the 11dp rounded
 * corners.
 */
@Composable
private fun MiniPrimaryItem(label: String, icon: ImageVector, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The brush is rebuilt on every recomposition but is only drawn when the item is selected.
    val brush = Brush.horizontalGradient(listOf(HDSkyCyan.copy(alpha = 0.32f), HDSkyMint.copy(alpha = 0.16f)))
    Box(
        modifier
            .height(36.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(if (selected) brush else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent)))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative; the adjacent text carries the meaning, hence no content
            // description.
            Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = if (selected) HDSkyCyan else HDSkyMuted)
            Spacer(Modifier.width(5.dp))
            Text(label, color = if (selected) HDSkyText else HDSkyMuted, fontSize = 11.sp, fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold)
            // The trailing dot appears only when selected, which widens the content by 11dp (6dp
            // spacer plus 5dp dot).
            if (selected) {
                Spacer(Modifier.width(6.dp))
                Box(Modifier.size(5.dp).background(HDSkyMint, CircleShape))
            }
        }
    }
}

@Composable
fun MiniGameNavigation(selected: GameKind, onSelect: (GameKind) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Chips appear in enum declaration order, and each one reports its own kind, not the
            // current selection.
            GameKind.values().forEach { kind ->
                MiniGameNavigationItem(kind, kind == selected) {
                    onSelect(kind)
                }
            }
        }
        // The summary row always reflects the selected parameter, so it changes only after the
        // caller passes a new value.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(19.dp)
                    .background(HDSkyCyan.copy(alpha = 0.16f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(compactGameIcon(selected), color = HDSkyCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(6.dp))
            Text(compactGameName(selected), color = HDSkyText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // This weighted spacer pushes the status dot and caption to the right edge.
            Spacer(Modifier.weight(1f))
            Box(Modifier.size(5.dp).background(HDSkyMint, CircleShape))
            Spacer(Modifier.width(4.dp))
            // The caption and dot are static; no state in this code toggles them.
            Text("状态实时同步", color = HDSkyMuted, fontSize = 9.sp)
        }
    }
}

@Composable
private fun MiniGameNavigationItem(kind: GameKind, selected: Boolean, onClick: () -> Unit) {
    // The clip matches the Surface shape so the ripple from clickable stays inside the 10dp
    // rounded border.
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable { onClick() },
        shape = RoundedCornerShape(10.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.20f) else HDSkyBackground.copy(alpha = 0.54f),
        border = androidx.compose.foundation.BorderStroke(1.dp, if (selected) HDSkyCyan.copy(alpha = 0.9f) else HDSkyLine.copy(alpha = 0.7f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(compactGameIcon(kind), color = if (selected) HDSkyCyan else HDSkyMuted, fontSize = 10.sp)
            Spacer(Modifier.width(4.dp))
            Text(compactGameName(kind), color = if (selected) HDSkyText else HDSkyMuted, fontSize = 10.sp, fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold)
        }
    }
}

/**
 * The when has no else branch, so adding a GameKind entry stops compilation until a label is added
 * here.
 */
private fun compactGameName(kind: GameKind): String = when (kind) {
    GameKind.ZHAJINHUA -> "炸金花"
    GameKind.SHOWHAND -> "梭哈"
    GameKind.TENHALF -> "十点半"
    GameKind.LUCKY -> "幸运轮盘"
    GameKind.HORSE -> "养马"
    GameKind.DICE -> "掷骰子"
}

/**
 * Symbols are plain text, so their look depends on the fonts and emoji support on the device; like
 * compactGameName, every GameKind needs a branch.
 */
private fun compactGameIcon(kind: GameKind): String = when (kind) {
    GameKind.ZHAJINHUA -> "♠"
    GameKind.SHOWHAND -> "🃏"
    GameKind.TENHALF -> "⑩"
    GameKind.LUCKY -> "✦"
    GameKind.HORSE -> "♞"
    GameKind.DICE -> "🎲"
}
