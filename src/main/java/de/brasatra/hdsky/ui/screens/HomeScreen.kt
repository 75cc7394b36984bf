/*
 * Builds the home tab as a LazyColumn of cards. The cards are the wallet with check-in, today's
 * figures when the state marks them available, the latest chat lines, and a watch block supplied
 * by the caller. Each card reads PortalUiState and passes taps back only through the given
 * callbacks. HomeScreen hands each wrapper's content to item(), so the items keep this fixed
 * order.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.TodayInfo
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.readableGold

/**
 * The HOME tab: community hero with the daily check-in, today's figures, the chat pulse and the
 * watch section the shell hands in.
 */
@Composable
fun HomeScreen(
    state: PortalUiState,
    onOpenWallet: () -> Unit,
    onDailyCheckin: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenWatch: () -> Unit,
    onFreeSpin: () -> Unit,
    embyContent: @Composable () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The hero item always comes first and receives all four navigation and check-in
        // callbacks.
        item(content = CommunityHeroItem(state, onOpenWallet, onDailyCheckin, onOpenChat, onOpenWatch).content)
        // While todayInfo.available is false, today's card is left out entirely rather than shown
        // empty.
        if (state.todayInfo.available) {
            item(content = TodayInfoItem(state, onFreeSpin).content)
        }
        item(content = CommunityPulseItem(state, onOpenChat).content)
        // The watch block is composed as the last item without a wrapper, so its layout is up to
        // the caller.
        item { embyContent() }
    }
}

/**
 * Shows the silver balance, the site magic value, the check-in row and three shortcut buttons,
 * each of which only calls its matching callback.
 */
@Composable
fun CommunityHero(
    state: PortalUiState,
    onOpenWallet: () -> Unit,
    onDailyCheckin: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenWatch: () -> Unit,
) {
    SectionCard {
        SectionTitle("社区资产", "银元 · 站内魔力 · 每日签到")
        Text(
            "${formatNumber(state.wallet.balance)} 银元",
            color = readableGold(),
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // magic is nullable, and a null value prints a dash instead of a number.
        Text(
            "站内魔力 ${state.wallet.magic?.let { formatNumber(it) } ?: "—"}",
            color = HDSkyMuted,
            fontSize = 12.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            DailyCheckinSpotlightIcon(complete = state.dailyCheckin.checkedIn)
            // Once the user has checked in, the button is replaced by plain text, so
            // onDailyCheckin can no longer fire from here. Before that, canDailyCheckin can still
            // keep the button disabled.
            if (state.dailyCheckin.checkedIn) {
                Text("今日已签到", color = HDSkyMuted, modifier = Modifier.weight(1f))
            } else {
                Button(
                    onClick = onDailyCheckin,
                    enabled = state.canDailyCheckin,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyPanelSoft),
                ) {
                    // The label depends on whether a check-in identity is known and on the current
                    // check-in state.
                    DailyCheckinButtonLabel(state.hasDailyCheckinIdentity, state.dailyCheckin)
                }
            }
        }
        // Equal weights split the row into three buttons of the same width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onOpenWallet, modifier = Modifier.weight(1f)) { Text("钱包", fontSize = 12.sp) }
            OutlinedButton(onClick = onOpenChat, modifier = Modifier.weight(1f)) { Text("聊天", fontSize = 12.sp) }
            OutlinedButton(onClick = onOpenWatch, modifier = Modifier.weight(1f)) { Text("影音", fontSize = 12.sp) }
        }
    }
}

/**
 * Lists today's income, spending and net, the remaining drops, the drop total against its
 * threshold, the medal durations and the free spins. Only the free-spin line can be tapped.
 */
@Composable
fun TodayInfoPanel(todayInfo: TodayInfo, onOpenFreeSpins: () -> Unit) {
    SectionCard {
        SectionTitle("今日动态", "收支、免费旋转与随机掉落")
        Text(
            "收入 ${formatNumber(todayInfo.income)} · 支出 ${formatNumber(todayInfo.expense)} · 净 ${formatNumber(todayInfo.net)}",
            color = HDSkyText,
        )
        Text("随机掉落剩余：${todayInfo.remainingDrops}", color = HDSkyMuted, fontSize = 12.sp)
        Text(
            "随机掉落累计 ${formatNumber(todayInfo.randomDropTotal)} / ${formatNumber(todayInfo.randomDropThreshold)}",
            color = HDSkyMuted,
            fontSize = 12.sp,
        )
        // medalDurations is inserted as it is, without number formatting, unlike the amounts
        // above.
        Text("勋章时长：${todayInfo.medalDurations}", color = HDSkyMuted, fontSize = 12.sp)
        // The free-spin count is shown against its limit, for example 2 / 5, and a tap calls
        // onOpenFreeSpins.
        TextButton(onClick = onOpenFreeSpins) {
            Text("免费旋转 ${todayInfo.freeSpins} / ${todayInfo.freeSpinLimit}", color = HDSkyCyan)
        }
    }
}

/**
 * Shows the last three entries of the chat message list, or all of them if there are fewer.
 */
@Composable
fun CommunityPulse(state: PortalUiState, onOpenChat: () -> Unit) {
    SectionCard {
        SectionTitle("社区脉搏", "聊天室最新消息")
        val recent = state.chat.messages.takeLast(3)
        // With no messages the quiet note is shown and the Column below stays empty, but the chat
        // button is still shown.
        if (recent.isEmpty()) {
            Text("聊天室暂时很安静", color = HDSkyMuted)
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each line is cut to one row with an ellipsis, so long messages do not make the card
            // taller.
            recent.forEach { message ->
                Text(
                    "${message.nickname}：${message.text}",
                    color = HDSkyText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        TextButton(onClick = onOpenChat) { Text("进入聊天室", color = HDSkyCyan) }
    }
}
