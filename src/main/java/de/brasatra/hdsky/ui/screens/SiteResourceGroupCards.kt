/*
 * Draws torrent listings as Compose cards in three nested levels plus one flat card. A group card
 * shows a poster and combined stats, and it expands into format subcards; each subcard expands
 * into episode rows. TorrentCard shows a single torrent on its own. Selection lives with the
 * caller: every level reads selectedTorrentIds and reports changes through callbacks, and
 * group-level toggles pass the whole id list. The caller controls whether the outer card is
 * expanded, while each format subcard keeps its own remembered expansion. A long press always
 * toggles selection; a tap toggles selection in selection mode and otherwise expands or opens.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentFormatGroup
import de.brasatra.hdsky.model.SiteTorrentGroup
import de.brasatra.hdsky.model.siteTorrentActors
import de.brasatra.hdsky.model.siteTorrentChineseTitle
import de.brasatra.hdsky.model.siteTorrentEpisodeLabel
import de.brasatra.hdsky.model.siteTorrentEpisodeRangeLabel
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Top-level card for one SiteTorrentGroup. It picks a single torrent to stand for the whole group
 * and asks the caller to resolve a poster when the group has none. The header shows figures
 * combined across all torrents, and the card lists the format groups when expanded. Because the
 * function returns before emitting anything when the group has no torrents, every later use of
 * group.torrents, including maxOf, can count on a non-empty list.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SiteTorrentGroupCard(
    group: SiteTorrentGroup,
    expanded: Boolean,
    selectionMode: Boolean,
    selectedTorrentIds: Set<Long>,
    onToggleExpanded: () -> Unit,
    onOpen: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit,
    onResolvePoster: (SiteTorrent) -> Unit
) {
    // Prefer a torrent that already has a poster; an empty group renders nothing.
    val posterTorrent = group.torrents.firstOrNull { it.posterUrl.isNotBlank() }
        ?: group.torrents.firstOrNull()
        ?: return
    // Counts only torrents of this group, so ids selected elsewhere do not count. For example,
    // with five torrents and two of their ids selected, the label shows "已选 2" and allSelected is
    // false.
    val selectedCount = group.torrents.count { it.id in selectedTorrentIds }
    val allSelected = selectedCount == group.torrents.size
    // The effect runs again whenever the group key, the chosen torrent or that torrent's poster
    // URL changes. It only calls onResolvePoster while the group itself has a blank posterUrl, so
    // a group that already has a poster triggers no request.
    LaunchedEffect(group.key, posterTorrent.id, posterTorrent.posterUrl) {
        if (group.posterUrl.isBlank()) onResolvePoster(posterTorrent)
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.75f))
    ) {
        Column {
            // In selection mode a tap on the header toggles the whole group. Otherwise the tap
            // expands or collapses the card through the caller. A long press toggles the group in
            // either mode, using the ids of every torrent in the group.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = { if (selectionMode) onToggleGroupSelection(group.torrents.map { it.id }) else onToggleExpanded() },
                        onLongClick = { onToggleGroupSelection(group.torrents.map { it.id }) }
                    )
                    .padding(13.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (selectionMode) {
                    Icon(
                        if (allSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                        contentDescription = "选择整组种子",
                        tint = if (allSelected) HDSkyCyan else HDSkyMuted,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(20.dp)
                    )
                }
                // Uses the chosen torrent's poster at an explicit 82×116 dp size; TorrentCard
                // calls the same composable with its defaults.
                TorrentPoster(posterTorrent, 82.dp, 116.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // trim drops the separating space when seasonLabel is empty, so a title "Foo"
                    // with no season label renders as "Foo" rather than "Foo ".
                    Text(
                        text = "${group.title} ${group.seasonLabel}".trim(),
                        color = HDSkyText,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2
                    )
                    group.chineseTitle.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = "中文名：$it",
                            color = HDSkyMuted,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    group.actors.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = "主演：$it",
                            color = HDSkyMuted,
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The count is the number of torrents in the group, labelled as episodes, and
                    // the hint text follows the caller's expanded flag.
                    Text(
                        text = "${group.torrents.size} 个分集 · ${if (expanded) "点击收起" else "点击展开浏览"}",
                        color = HDSkyMuted,
                        fontSize = 12.sp
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The category comes from the chosen poster torrent alone, so it can
                        // differ from other torrents in the group.
                        Text(
                            text = posterTorrent.category,
                            color = HDSkyCyan,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "已选 $selectedCount",
                            color = HDSkyMuted,
                            fontSize = 11.sp
                        )
                        Spacer(Modifier.weight(1f))
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each figure is the maximum over the group's torrents. Seeders 3, 10 and
                        // 7 show "做种 10". The seeder and leecher maxima may come from different
                        // torrents. maxOf needs a non-empty list, which the early return
                        // guarantees.
                        Text("做种 ${group.torrents.maxOf { it.seeders }}", color = HDSkyMuted, fontSize = 11.sp)
                        Text("下载 ${group.torrents.maxOf { it.leechers }}", color = HDSkyMuted, fontSize = 11.sp)
                        Spacer(Modifier.weight(1f))
                        // The chevron always calls onToggleExpanded, even in selection mode. It is
                        // therefore the way to expand or collapse this card while selecting,
                        // because a header tap in that mode selects instead.
                        IconButton(
                            onClick = onToggleExpanded,
                            modifier = Modifier.size(28.dp)
                        ) {
                            Icon(
                                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                contentDescription = null,
                                tint = HDSkyText
                            )
                        }
                    }
                }
            }
            // Format subcards exist only while this card is expanded. Collapsing it removes them
            // from composition, along with their remembered expansion state.
            if (expanded) {
                Column(
                    modifier = Modifier
                        .padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    group.formatGroups.forEach { formatGroup ->
                        SiteTorrentFormatGroupCard(
                            group = formatGroup,
                            selectionMode = selectionMode,
                            selectedTorrentIds = selectedTorrentIds,
                            onOpen = onOpen,
                            onToggleSelection = onToggleSelection,
                            onToggleGroupSelection = onToggleGroupSelection
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card for one format group inside an expanded group card. Unlike the outer card, it keeps its own
 * expanded flag. It builds an id list for whole-group toggles and, when open, shows one episode
 * row per torrent.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SiteTorrentFormatGroupCard(
    group: SiteTorrentFormatGroup,
    selectionMode: Boolean,
    selectedTorrentIds: Set<Long>,
    onOpen: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit
) {
    // The state is keyed by group.key, so a different format group starts collapsed. It is also
    // lost, and resets to collapsed, whenever this card leaves composition, for example when the
    // outer card collapses.
    var expanded by remember(group.key) { mutableStateOf(false) }
    // The id list is recomputed only when the torrents list changes. The same list serves the tap,
    // the long press and the chevron for whole-group toggles.
    val torrentIds = remember(group.torrents) { group.torrents.map { it.id } }
    val selectedCount = group.torrents.count { it.id in selectedTorrentIds }
    // The comparison has no guard for an empty format group: with zero torrents, 0 == 0 holds and
    // the group reads as fully selected.
    val allSelected = selectedCount == group.torrents.size
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.62f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.62f))
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = {
                            if (selectionMode) onToggleGroupSelection(torrentIds)
                            else expanded = !expanded
                        },
                        onLongClick = { onToggleGroupSelection(torrentIds) }
                    )
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (selectionMode) {
                    Icon(
                        if (allSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                        contentDescription = "选择格式分组",
                        tint = if (allSelected) HDSkyCyan else HDSkyMuted,
                        modifier = Modifier.size(18.dp)
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        text = group.label,
                        color = HDSkyText,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = buildString {
                            // The range label and its separator are added only when
                            // siteTorrentEpisodeRangeLabel returns non-null. With a label the line
                            // reads "<range> · 3 个资源 · 已选 1 · 点击展开"; without one it starts at the
                            // count.
                            siteTorrentEpisodeRangeLabel(group.torrents)?.let { append(it).append(" · ") }
                            append("${group.torrents.size} 个资源 · 已选 $selectedCount · ${if (expanded) "点击收起" else "点击展开"}")
                        },
                        color = HDSkyMuted,
                        fontSize = 10.sp
                    )
                }
                // Unlike the outer chevron, this button follows selection mode: while selecting it
                // toggles the whole format group, so a collapsed subcard cannot be opened from
                // here in that mode.
                IconButton(
                    onClick = {
                        if (selectionMode) onToggleGroupSelection(torrentIds)
                        else expanded = !expanded
                    },
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = null,
                        tint = HDSkyText
                    )
                }
            }
            if (expanded) {
                Column(
                    modifier = Modifier
                        .padding(start = 6.dp, end = 6.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Each row gets a closure bound to its own torrent id. The row itself never
                    // sees the id set, only the selected flag worked out here.
                    group.torrents.forEach { torrent ->
                        val isSelected = torrent.id in selectedTorrentIds
                        SiteTorrentEpisodeRow(
                            torrent = torrent,
                            selectionMode = selectionMode,
                            selected = isSelected,
                            onOpen = onOpen,
                            onToggleSelection = { onToggleSelection(torrent.id) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * One compact row per torrent inside an open format group. In selection mode a tap toggles the
 * torrent; otherwise a tap opens it. A long press always toggles. The row shows an episode label,
 * the title, an optional subtitle, the size, any promotion and the seeder count.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SiteTorrentEpisodeRow(
    torrent: SiteTorrent,
    selectionMode: Boolean,
    selected: Boolean,
    onOpen: (SiteTorrent) -> Unit,
    onToggleSelection: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { if (selectionMode) onToggleSelection() else onOpen(torrent) },
                onLongClick = onToggleSelection
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        if (selectionMode) {
            Icon(
                if (selected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                contentDescription = "选择分集",
                tint = if (selected) HDSkyCyan else HDSkyMuted,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(18.dp)
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to the generic "分集" when siteTorrentEpisodeLabel returns null for the
                // title.
                Text(
                    text = siteTorrentEpisodeLabel(torrent.title) ?: "分集",
                    color = HDSkyCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = torrent.title,
                    color = HDSkyText,
                    fontSize = 12.sp,
                    maxLines = 2
                )
            }
            // The subtitle line is left out entirely when blank, rather than kept as an empty line
            // that would add spacing.
            torrent.subtitle.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(torrent.size, color = HDSkyMuted, fontSize = 11.sp)
                // A promotion line is shown only when non-blank, so the seeder count still sits at
                // the right end thanks to the weighted spacer.
                if (torrent.promotion.isNotBlank()) {
                    Text(torrent.promotion, color = HDSkyGold, fontSize = 11.sp, maxLines = 1)
                }
                Spacer(Modifier.weight(1f))
                Text("做种 ${torrent.seeders}", color = HDSkyMuted, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Standalone card for one torrent, used outside the grouped view. It follows the same tap and
 * long-press rules as the episode row, but reacts across the whole card surface and shows full
 * metadata with the default-size poster.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TorrentCard(
    torrent: SiteTorrent,
    selectionMode: Boolean,
    selected: Boolean,
    onOpen: (SiteTorrent) -> Unit,
    onToggleSelection: () -> Unit
) {
    // The padding comes before combinedClickable, so the 16 dp side margins are outside the touch
    // target, and only the visible card reacts to taps.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .combinedClickable(
                onClick = {
                    if (selectionMode) onToggleSelection() else onOpen(torrent)
                },
                onLongClick = onToggleSelection
            ),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.75f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (selectionMode) {
                Icon(
                    imageVector = if (selected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                    contentDescription = "选择种子",
                    tint = if (selected) HDSkyCyan else HDSkyMuted,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(20.dp)
                )
            }
            TorrentPoster(torrent = torrent)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Text(
                    text = torrent.title,
                    color = HDSkyText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2
                )
                // The Chinese title and actors are parsed out of the subtitle, and the full
                // subtitle is still shown below whenever it is non-blank, so the same text can
                // appear twice in different forms.
                TorrentChineseMetadata(torrent = torrent)
                if (torrent.subtitle.isNotBlank()) {
                    Text(
                        text = torrent.subtitle,
                        color = HDSkyMuted,
                        fontSize = 12.sp,
                        maxLines = 2
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = torrent.category,
                        color = HDSkyCyan,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = torrent.size,
                        color = HDSkyMuted,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                    Spacer(Modifier.weight(1f))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text("做种 ${torrent.seeders}", color = HDSkyMuted, fontSize = 11.sp)
                    Text("下载 ${torrent.leechers}", color = HDSkyMuted, fontSize = 11.sp)
                    // The completion count appears only when positive, and the published text only
                    // when non-blank. A zero or missing value drops that item instead of showing
                    // an empty or zero field.
                    if (torrent.completed > 0) Text("完成 ${torrent.completed}", color = HDSkyMuted, fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    if (torrent.published.isNotBlank()) {
                        Text(torrent.published, color = HDSkyMuted, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Pulls a Chinese title and an actor list out of a torrent's subtitle and shows each on its own
 * line, prefixed with its label, only when the extracted text is non-blank. Each line is limited
 * to one line with an ellipsis, whereas the group card shows these fields from its own group
 * properties over up to two lines.
 */
@Composable
private fun TorrentChineseMetadata(torrent: SiteTorrent) {
    siteTorrentChineseTitle(torrent.subtitle).takeIf { it.isNotBlank() }?.let { chinese ->
        Text(
            text = "中文名：$chinese",
            color = HDSkyMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    siteTorrentActors(torrent.subtitle).takeIf { it.isNotBlank() }?.let { actors ->
        Text(
            text = "主演：$actors",
            color = HDSkyMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
