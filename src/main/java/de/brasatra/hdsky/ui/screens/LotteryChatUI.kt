/*
 * Renders the lottery entry points in Compose: a floating panel of ongoing lotteries, list rows,
 * posters limited to one endpoint, notice cards, slash-command suggestions for a chat draft, and
 * the dialog switch. LotteryChatHost reads the shared LotteryStore state and passes its values and
 * store methods down to LotteryFloatingPanel as plain parameters and lambdas, so the panel holds
 * no state of its own. Taps call back into LotteryStore, and its new state recomposes the host and
 * LotteryDialogs. Every poster path goes through lotteryPosterUrl before an image is loaded.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.model.Lottery
import de.brasatra.hdsky.model.LotteryNotice
import de.brasatra.hdsky.model.matchingChatCommands
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.LotteryStore
import de.brasatra.hdsky.ui.lotteryEntryVisible
import de.brasatra.hdsky.ui.ongoingLotteries
import de.brasatra.hdsky.ui.rememberAppDarkMode
import java.net.URI

@Composable
fun LotteryChatHost(
    modifier: Modifier = Modifier,
    standalone: Boolean = true
) {
    // Collecting the store flow here means each store change recomposes the panel with the latest
    // items and collapsed flag.
    val state by LotteryStore.state.collectAsState()
    // Keyed on Unit, the effect is set up once when the host enters composition and disposed when
    // it leaves, not on every recomposition.
    DisposableEffect(Unit, effect = lotteryChatHostEffect)
    // Visibility comes from lotteryEntryVisible over the whole state rather than from the filtered
    // list, so the panel can show with no ongoing lotteries and then falls back to its empty-list
    // hint.
    LotteryFloatingPanel(
        items = ongoingLotteries(state.items),
        collapsed = state.collapsed,
        collapse = LotteryStore::collapse,
        center = LotteryStore::openCenter,
        open = LotteryStore::open,
        modifier = modifier,
        visible = lotteryEntryVisible(state),
        hide = LotteryStore::hideEntry
    )
    // With standalone false, the center and detail dialogs are shown only if the caller places
    // LotteryDialogs somewhere else.
    if (standalone) {
        LotteryDialogs()
    }
}

/**
 * Stateless: every change goes out through the lambdas, and visible defaults to a non-empty list
 * unless the caller overrides it.
 */
@Composable
fun LotteryFloatingPanel(
    items: List<Lottery>,
    collapsed: Boolean,
    collapse: (Boolean) -> Unit,
    center: () -> Unit,
    open: (Long) -> Unit,
    modifier: Modifier = Modifier,
    visible: Boolean = items.isNotEmpty(),
    hide: () -> Unit = {}
) {
    // Dark mode gives a gold title and a cyan collapsed label; light mode uses HDSkyText for both.
    val themeTitle = if (rememberAppDarkMode()) HDSkyGold else HDSkyText
    val collapsedText = if (rememberAppDarkMode()) HDSkyCyan else HDSkyText
    Column(
        modifier = modifier.widthIn(max = 260.dp),
        horizontalAlignment = Alignment.End
    ) {
        // When hidden, the outer Column still takes the caller's modifier but draws nothing.
        if (visible) {
            if (collapsed) {
                // Only the start corners are rounded, so the collapsed label reads as a tab
                // attached to the end edge the Column aligns to.
                Surface(
                    shape = RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp),
                    color = HDSkyPanel.copy(alpha = 0.98f),
                    border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.65f))
                ) {
                    // clickable comes before padding, so the padded area also expands the panel
                    // through collapse(false).
                    Text(
                        text = "抽\n奖",
                        color = collapsedText,
                        fontSize = 13.sp,
                        modifier = Modifier.width(36.dp)
                            .clickable { collapse(false) }
                            .padding(horizontal = 10.dp, vertical = 12.dp)
                    )
                }
            } else {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = HDSkyPanel.copy(alpha = 0.97f),
                    border = BorderStroke(1.dp, HDSkyLine)
                ) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Weight 1f gives the title all width left over by the two buttons, and
                        // tapping it opens the lottery center.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "🎁 抽奖",
                                color = themeTitle,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f).clickable(onClick = center)
                            )
                            TextButton(onClick = hide) { Text("不展示") }
                            IconButton(onClick = { collapse(true) }) { Text("‹") }
                        }
                        // The list grows to 220dp and scrolls after that, so a long list cannot
                        // push the panel off screen.
                        Column(
                            modifier = Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            items.forEach { item ->
                                LotteryListItem(item) { open(item.id) }
                            }
                            if (items.isEmpty()) {
                                Text("暂无进行中的抽奖，点击标题进入抽奖中心", color = HDSkyMuted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun LotteryListItem(value: Lottery, showId: Boolean = false, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.5f)
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = if (showId) "#${value.id} · ${value.title}" else value.title,
                color = HDSkyText,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Joined wins over status: a joined lottery whose status is "published" still shows "
            // · 已报名", and statuses other than "published" show nothing when not joined.
            val joinText = when {
                value.joined -> " · 已报名"
                value.status == "published" -> " · 未报名"
                else -> ""
            }
            // A winner never also shows the benefit tag, because isWinner is checked first.
            val resultText = when {
                value.isWinner -> " · 🎉 已中奖"
                value.hasBenefit -> " · 有福利"
                else -> ""
            }
            // For example, statusLabel "进行中", 12 participants, joined and winner gives "进行中 · 12 人
            // · 已报名 · 🎉 已中奖".
            Text(
                text = "${value.statusLabel} · ${value.participantCount} 人$joinText$resultText",
                color = HDSkyCyan,
                fontSize = 11.sp
            )
            Text(
                text = value.prizeSummary,
                color = HDSkyMuted,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Only poster endpoint URLs on the portal's own origin are accepted.
fun lotteryPosterUrl(path: String): String? {
    // Every path is checked against this one fixed base, and its scheme, host and port must all
    // match.
    val base = URI("https://lottery.example")
    // runCatching turns a path that URI cannot parse into null instead of an exception.
    return runCatching {
        // A relative path like "/api/lottery-form/poster?id=3" resolves onto the base origin. An
        // absolute URL keeps its own host and is then rejected by the host check. Only the path is
        // compared, so query strings pass through.
        val resolved = base.resolve(path)
        // The blank check is needed because resolving an empty path yields the base itself. Ports
        // compare as -1 on both sides when neither URI names one.
        if (path.isBlank() || resolved.scheme != base.scheme || resolved.host != base.host
            || resolved.port != base.port || resolved.path != "/api/lottery-form/poster"
        ) {
            null
        } else {
            resolved.toString()
        }
    }.getOrNull()
}

@Composable
fun LotteryPoster(path: String, maximum: Int) {
    // A rejected path renders nothing at all, with no placeholder.
    lotteryPosterUrl(path)?.let { posterUrl ->
        AsyncImage(
            model = posterUrl,
            contentDescription = "抽奖海报",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = maximum.dp)
        )
    }
}

@Composable
fun LotteryNoticeCard(notice: LotteryNotice, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LotteryPoster(notice.posterUrl, maximum = 180)
        Text(text, color = HDSkyText)
        // The button only asks the store to open the notice's lottery; LotteryDialogs then reacts
        // to the new selection.
        Button(onClick = { LotteryStore.open(notice.id) }) { Text("查看抽奖") }
    }
}

@Composable
fun ChatCommandSuggestions(draft: String, change: (String) -> Unit) {
    val state by LotteryStore.state.collectAsState()
    // Keyed on the boolean rather than on the draft, commands are fetched once each time the draft
    // starts with "/", not on every keystroke.
    LaunchedEffect(draft.startsWith("/")) {
        if (draft.startsWith("/")) LotteryStore.commands()
    }
    val matches = matchingChatCommands(draft, state.commands)
    // With no matching command, the whole suggestion box is left out.
    if (matches.isEmpty()) return
    Surface(shape = RoundedCornerShape(12.dp), color = HDSkyPanel) {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 150.dp).verticalScroll(rememberScrollState())
        ) {
            matches.forEach { command ->
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { change(if (command.hasArguments) "${command.command} " else command.command) }
                        .padding(9.dp)
                ) {
                    Text(command.command, color = HDSkyCyan, fontWeight = FontWeight.Bold)
                    Text(command.description, color = HDSkyMuted, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
fun LotteryDialogs() {
    val state by LotteryStore.state.collectAsState()
    if (state.centerVisible) LotteryCenterDialog()
    // Only a selected id above zero counts as a selection; zero or below shows no detail dialog.
    if (state.selected > 0) {
        // Keying on owner and selected makes the detail dialog start with fresh remembered state
        // whenever either one changes.
        key(state.owner, state.selected) {
            LotteryDetailDialog()
        }
    }
}
