/*
 * Builds the game-selection header of a lobby screen: a title block with a status pill, then a
 * horizontally scrolling row with one card per GameKind value. All text and colors come from the
 * passed PortalUiState through the private helpers below, so the header keeps no state of its own.
 * Tapping a card only reports its kind through onSelectGame. The highlight moves once the caller
 * passes a state whose selectedGame has changed.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill

@Composable
fun GameLobbyHeader(
    state: PortalUiState,
    onSelectGame: (GameKind) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "选择游戏",
                    color = HDSkyText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "一处加入，TG、网页与 APP 同步",
                    color = HDSkyMuted,
                    fontSize = 11.sp
                )
            }
            // The pill's text and color are computed separately but agree. They are gold exactly
            // when the text shows joined tables or a running match, and cyan when it shows the
            // game count.
            StatusPill(lobbyStatus(state), lobbyStatusColor(state))
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Cards follow the declaration order of GameKind. Because selected is an equality test
            // against state.selectedGame, at most one card is highlighted at a time.
            items(GameKind.values().toList()) { kind ->
                GameLobbyCard(
                    kind = kind,
                    state = state,
                    selected = kind == state.selectedGame,
                    onClick = { onSelectGame(kind) }
                )
            }
        }
    }
}

@Composable
private fun GameLobbyCard(
    kind: GameKind,
    state: PortalUiState,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The status string is computed once and drives both the card's last text and its color.
    val status = gameStatus(kind, state)
    Surface(
        modifier = Modifier
            .width(154.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.18f) else HDSkyPanel.copy(alpha = 0.9f),
        border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine.copy(alpha = 0.7f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(text = gameIcon(kind), fontSize = 23.sp)
                // The sparkle icon has a null contentDescription, so accessibility services treat
                // it as decoration.
                if (selected) {
                    Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = null, tint = HDSkyCyan)
                }
            }
            Text(
                text = gameName(kind),
                color = HDSkyText,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = gameTagline(kind),
                color = HDSkyMuted,
                fontSize = 10.sp,
                maxLines = 1
            )
            Text(
                text = status,
                color = if (status.contains("进行") || status.contains("桌")) HDSkyGold else HDSkyCyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

private fun lobbyStatus(state: PortalUiState): String {
    val game = state.game
    // A null game or null table list counts as 0, and only tables whose action equals "joined" are
    // counted.
    val myTables = game?.tables?.count { it.action == "joined" } ?: 0
    // Branch order matters: a joined-table count wins over selfJoined, and the last text counts
    // the GameKind values.
    return when {
        myTables > 0 -> "我的 $myTables 桌"
        game?.selfJoined == true -> "对局进行中"
        else -> "${GameKind.values().size} 款可玩"
    }
}

@Composable
private fun lobbyStatusColor(state: PortalUiState): Color {
    // Gold for selfJoined or any joined table mirrors the first two branches of lobbyStatus, so
    // the pill color stays in step with its text.
    return if (state.game?.selfJoined == true) HDSkyGold else if (state.game?.tables?.any { it.action == "joined" } == true) HDSkyGold else HDSkyCyan
}

private fun gameStatus(kind: GameKind, state: PortalUiState): String {
    // Every non-selected card shows the same fixed text, so only the selected card reflects live
    // data.
    if (kind != state.selectedGame) return "进入查看"
    // The when has no else branch, so it must cover every GameKind value, and adding a kind will
    // not compile until it gets a case here.
    return when (kind) {
        // A missing lucky state shows "免费 0 次" rather than failing.
        GameKind.LUCKY -> "免费 ${state.lucky?.freeSpins ?: 0} 次"
        GameKind.HORSE -> if (state.horse?.playerRace?.joined == true) "比赛进行中" else "今日可养成"
        GameKind.DICE -> "进入查看"
        GameKind.ZHAJINHUA,
        GameKind.SHOWHAND,
        GameKind.TENHALF -> {
            // All three table games read the same state.game, so whichever one is selected shows
            // the same table count. The active flag is only consulted when there are no tables:
            // three tables give "3 桌进行中" even if active is false.
            val count = state.game?.tables?.size ?: 0
            if (count > 0) "$count 桌进行中" else if (state.game?.active == true) "对局进行中" else "随时开桌"
        }
    }
}
