/*
 * Holds the action name constants for horse requests and two stateless composables. One prints the
 * horse leaderboard and the other prints one horse's stats, both from the snapshots passed in.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.HorseRank
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber

/** Horse action names as the portal's /horse/action reads them. */
object WebActions {
    const val HORSE_CREATE = "adopt"
    const val HORSE_RENAME = "rename"
}

@Composable
fun HorseLeaderboardSection(leaderboard: List<HorseRank>) {
    SectionTitle("养马排行", "按奖金排序")
    if (leaderboard.isEmpty()) Text("暂无排行", color = HDSkyMuted, fontSize = 12.sp)
    // Each row prints the rank that comes with its HorseRank, and the list is printed in the order
    // given, without sorting here.
    leaderboard.forEach { Text("${it.rank}. ${it.name} · ${formatNumber(it.amount)} 银元", color = HDSkyText, fontSize = 12.sp) }
}

@Composable
fun HorseSectionContent(horse: HorseSnapshot) {
    SectionTitle("${horse.horse.name} · Lv.${horse.horse.level}", "${horse.horse.wins} 胜 / ${horse.horse.races} 场", horse.horse.stateLabel)
    Text("体力 ${horse.horse.stamina} · 心情 ${horse.horse.mood} · 饱腹 ${horse.horse.satiety}", color = HDSkyMuted, fontSize = 12.sp)
}
