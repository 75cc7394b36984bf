/*
 * Renders a horse-care screen from a PortalUiState snapshot and never changes data itself: each
 * user action goes out through onAction, onRaceAction or onRefresh as a string key plus an
 * argument. HorseScreen picks what to show from state.horse: a loading card, an adoption form, or
 * the profile card followed by the race, care and rename panels, the recent records and the
 * ranking. The three text drafts (adoption name, new name, race amount) are held in HorseScreen
 * and passed down, so the panels below hold no state of their own. Each action button in this file
 * is disabled while state.busy is true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.HorseFeed
import de.brasatra.hdsky.model.HorseProfile
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber
import kotlin.ranges.coerceIn

@Composable
fun HorseScreen(
    modifier: Modifier = Modifier,
    state: PortalUiState,
    onAction: (String, String) -> Unit,
    onRaceAction: (String, Long) -> Unit,
    onRefresh: () -> Unit,
) {
    val horse = state.horse
    // rememberSaveable keeps these drafts across recomposition and configuration changes. Nothing
    // here clears them after an action is sent, so they keep their text until the user edits them.
    var name by rememberSaveable { mutableStateOf("") }
    var rename by rememberSaveable { mutableStateOf("") }
    // The amount is kept as text so the field can hold partial or non-numeric input. It is parsed
    // only when the create-race button is pressed, inside HorseRacePanel.
    var raceAmount by rememberSaveable { mutableStateOf("100000") }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            SectionCard {
                Text(
                    text = "马匹",
                    color = HDSkyText,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
            }
        }
        item {
            // There are three exclusive cases. A null snapshot shows the loading card, a name
            // exactly equal to "尚未认养" shows the adoption form, and any other name counts as an
            // adopted horse and shows the profile card.
            if (horse == null) {
                SectionCard {
                    Text(text = "载入中", color = HDSkyMuted)
                }
            } else if (horse.horse.name == "尚未认养") {
                SectionCard {
                    Text(text = "尚未认养", color = HDSkyMuted)
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // The name is sent untrimmed. An empty or whitespace-only draft keeps the
                    // button disabled.
                    OutlinedButton(
                        onClick = { onAction("adopt", name) },
                        enabled = !state.busy && name.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(text = "认养马匹")
                    }
                }
            } else {
                // The balance shown on the profile card comes from horse.profile.money, not from
                // the HorseProfile itself.
                HorseProfileCard(horse.horse, horse.profile.money, state.busy, onRefresh)
            }
        }
        // This repeats the adopted-horse test from the branch above because LazyColumn items are
        // declared separately. Race, care, rename and recent panels exist only for an adopted
        // horse.
        if (horse != null && horse.horse.name != "尚未认养") {
            item {
                HorseRacePanel(
                    horse = horse,
                    raceAmount = raceAmount,
                    onRaceAmountChange = { raceAmount = it },
                    onRaceAction = onRaceAction,
                    busy = state.busy,
                )
            }
            item {
                HorseCarePanel(horse, state.busy, onAction)
            }
            item {
                HorseRenamePanel(
                    value = rename,
                    onValueChange = { rename = it },
                    busy = state.busy,
                    onRename = { onAction("rename", rename) },
                )
            }
            // The card is emitted only when there is at least one record, so first() below cannot
            // throw.
            if (horse.recent.isNotEmpty()) {
                item {
                    SectionCard {
                        Text(
                            text = "最近记录",
                            color = HDSkyMint,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                        )
                        Text(text = horse.recent.first().text, color = HDSkyMuted, fontSize = 11.sp, maxLines = 3)
                        // The first entry plus at most four more are shown, with dividers only
                        // between entries. For example, seven records show entries 0 through 4.
                        horse.recent.drop(1).take(4).forEach { item ->
                            Divider(color = HDSkyMint.copy(alpha = 0.16f))
                            Text(text = item.text, color = HDSkyMuted, fontSize = 11.sp, maxLines = 3)
                        }
                    }
                }
            }
        }
        if (horse != null) {
            item {
                SectionCard {
                    Text(
                        text = "排行：${horse.ranking.joinToString("  ·  ") { "${it.rank}. ${it.name} ${formatNumber(it.amount)}" }.ifBlank { "暂无排行" }}",
                        color = HDSkyMuted,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

/**
 * Walk and feed are gated only by busy and isDead; the daily counts in the text do not disable any
 * button, so limits are left to whoever handles onAction.
 */
@Composable
internal fun HorseCarePanel(
    horse: HorseSnapshot,
    busy: Boolean,
    onAction: (String, String) -> Unit,
) {
    SectionCard {
        SectionTitle("马匹饲养", "遛马与喂马")
        Text(
            text = "喂马 ${horse.feedCountToday}/${horse.feedMax} 次 · 遛马 ${horse.walkCountToday}/${horse.walkMax} 次",
            color = HDSkyMuted,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { onAction("walk", "") },
                modifier = Modifier.weight(1f),
                enabled = !busy && !horse.horse.isDead,
                contentPadding = PaddingValues(10.dp, 7.dp),
            ) {
                Text(text = "遛马", fontSize = 12.sp, lineHeight = 16.sp, textAlign = TextAlign.Center)
            }
            // When the horse is dead, the revive button takes a second weight slot and the row
            // splits evenly. Otherwise walk, with weight 1f alone, spans the whole row.
            if (horse.horse.isDead) {
                Button(
                    onClick = { onAction("revive", "") },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = HDSkyGold),
                    contentPadding = PaddingValues(8.dp, 7.dp),
                ) {
                    // The revive price is appended straight to the label with no formatting or
                    // unit.
                    Text(text = "复活${horse.revivePrice}", fontSize = 12.sp, lineHeight = 16.sp, color = androidx.compose.ui.graphics.Color(0xFF08101F), textAlign = TextAlign.Center)
                }
            }
        }

        Text(text = "选择草料", color = HDSkyText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // If the snapshot carries no feeds, defaultHorseFeeds is listed instead. Each button sends
        // the chosen feed's id as the action argument.
        val feedOptions = horse.feeds.ifEmpty { defaultHorseFeeds }
        feedOptions.forEach { feed ->
            HorseFeedButton(
                feed = feed,
                enabled = !busy && !horse.horse.isDead,
                onClick = { onAction("feed", feed.id) },
            )
        }
    }
}

/**
 * The caller owns the text and the click handler, and the button stays disabled for blank input.
 */
@Composable
internal fun HorseRenamePanel(
    value: String,
    onValueChange: (String) -> Unit,
    busy: Boolean,
    onRename: () -> Unit,
) {
    SectionCard {
        SectionTitle("马匹改名", "独立管理")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                label = { Text(text = "新名字") },
                singleLine = true,
            )
            OutlinedButton(
                onClick = onRename,
                enabled = !busy && value.isNotBlank(),
                contentPadding = PaddingValues(15.dp, 14.dp),
            ) {
                Text(text = "改名", fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun HorseProfileCard(
    horse: HorseProfile,
    balance: Long,
    busy: Boolean,
    onRefresh: () -> Unit,
) {
    SectionCard {
        // The horse's stateLabel is passed as SectionTitle's third argument alongside the name and
        // level.
        SectionTitle("${horse.name} · Lv.${horse.level}", "你的专属马厩", horse.stateLabel)
        Text(
            text = "${horse.wins} 胜 / ${horse.races} 场 · 余额 ${formatNumber(balance)} 银元",
            color = HDSkyMuted,
        )
        // Each stat is clamped to 0–100 by StatBar, whatever range the profile delivers.
        StatBar("体力", horse.stamina)
        StatBar("心情", horse.mood)
        StatBar("饱腹", horse.satiety)
        OutlinedButton(
            onClick = onRefresh,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = "刷新马匹")
        }
    }
}

/**
 * The label column takes all remaining width via weight(1f), which keeps the price pinned to the
 * right edge. The gains are shown with a leading "+" whatever their sign.
 */
@Composable
private fun HorseFeedButton(
    feed: HorseFeed,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(11.dp, 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = feed.label, color = HDSkyText, fontWeight = FontWeight.Bold)
                Text(
                    text = "体力 +${feed.staminaGain} · 心情 +${feed.moodGain} · 饱腹 +${feed.satietyGain}",
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "${formatNumber(feed.amount)} 银元",
                color = HDSkyGold,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun StatBar(label: String, value: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(text = label, color = HDSkyMuted)
            // The text and the bar both use the clamped value. For example, 130 shows "100/100"
            // with a full bar, -5 shows "0/100" with an empty bar, and 45 gives progress 0.45.
            Text(text = "${value.coerceIn(0, 100)}/100", color = HDSkyText)
        }
        LinearProgressIndicator(
            progress = value.coerceIn(0, 100) / 100f,
            modifier = Modifier.fillMaxWidth(),
            color = HDSkyMint,
            trackColor = HDSkyMuted.copy(alpha = 0.22f),
        )
    }
}

@Composable
internal fun HorseRacePanel(
    horse: HorseSnapshot,
    raceAmount: String,
    onRaceAmountChange: (String) -> Unit,
    onRaceAction: (String, Long) -> Unit,
    busy: Boolean,
) {
    SectionCard {
        SectionTitle("赛马", "官方赛 · Horse2 玩家养马赛")
        // One button toggles membership: it sends "official_leave" when already joined and
        // "official" otherwise. The amount argument is always 0L because this race is free.
        RaceCompactRow(
            title = "每日官方赛",
            subtitle = if (horse.officialRace.joined) "已报名今日官方赛" else "每日开放报名 · 按服务端规则发放奖励",
            actionLabel = if (horse.officialRace.joined) "退出" else "免费报名",
            enabled = !busy,
            highlighted = true,
            onClick = { onRaceAction(if (horse.officialRace.joined) "official_leave" else "official", 0L) },
        )
        // The player race has three states. With no active round the button creates one. With an
        // active round not yet joined it joins. With an active round already joined it shows "已报名"
        // and is disabled.
        RaceCompactRow(
            title = "Horse2 玩家养马赛",
            subtitle = if (horse.playerRace.active) {
                "#${horse.playerRace.roundId} · ${horse.playerRace.entrants}/${horse.playerRace.maxEntrants} 人 · 报名额 ${formatNumber(horse.playerRace.amount)}"
            } else "网页、TG、APP 同步报名",
            actionLabel = if (horse.playerRace.active) {
                if (horse.playerRace.joined) "已报名" else "加入本局"
            } else "创建比赛",
            enabled = !busy && (!horse.playerRace.active || !horse.playerRace.joined),
            highlighted = false,
            onClick = {
                onRaceAction("player", if (horse.playerRace.active) horse.playerRace.amount else raceAmount.toLongOrNull() ?: 0L)
            },
        )
        // The amount field shows only when creating a round, since joining always uses the round's
        // amount.
        if (!horse.playerRace.active) {
            OutlinedTextField(
                value = raceAmount,
                onValueChange = onRaceAmountChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "报名额") },
                suffix = { Text(text = "银元") },
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
                ),
                singleLine = true,
            )
        }
    }
}

/**
 * Lays out a title and a subtitle that grow to fill the row, with the action button at the end.
 * The subtitle is capped at two lines.
 */
@Composable
private fun RaceCompactRow(
    title: String,
    subtitle: String,
    actionLabel: String,
    enabled: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(text = subtitle, color = HDSkyMuted, fontSize = 11.sp, maxLines = 2)
        }
        OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            colors = if (highlighted) {
                androidx.compose.material3.ButtonDefaults.outlinedButtonColors(contentColor = HDSkyGold)
            } else {
                androidx.compose.material3.ButtonDefaults.outlinedButtonColors()
            },
            contentPadding = PaddingValues(10.dp, 6.dp),
        ) {
            Text(text = actionLabel, fontSize = 12.sp)
        }
    }
}
