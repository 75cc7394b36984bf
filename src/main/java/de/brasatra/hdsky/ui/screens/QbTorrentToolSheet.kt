/*
 * Shows a qBittorrent torrent's details in a modal bottom sheet, with a tab row, an optional error
 * line and a body area below them. The body is chosen from the state passed in: a spinner while
 * the first load runs, the content of the selected tab once details exist, or an empty message
 * with a retry button. The sheet holds no data state of its own. The selected tab, the loading
 * flag and the details all come from the state argument. Every tab switch, refresh and torrent
 * edit goes straight to the caller's callbacks, and the caller must then supply an updated state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskDetailsState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

/** qBittorrent 种子详情工具底部面板 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QbTorrentToolSheet(
    state: DownloaderTaskDetailsState,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onSelectTab: (QbTorrentDetailTab) -> Unit,
    onSetOption: (QbTorrentOption, Boolean) -> Unit,
    onInfoAction: (QbTorrentInfoCommand) -> Unit,
    onSetFilePriority: (List<Int>, Int) -> Unit,
    onAddTracker: (String) -> Unit,
    onEditTracker: (String, String) -> Unit,
    onRemoveTracker: (String) -> Unit,
    onTaskAction: (DownloaderTaskAction) -> Unit
) {
    // With skipPartiallyExpanded set to false, the sheet can also rest at a partly expanded
    // height, not only fully open or hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = HDSkyBackground,
        contentColor = HDSkyText,
        dragHandle = { BottomSheetDefaults.DragHandle(color = HDSkyMuted) }
    ) {
        // The column is capped at 93% of the height it is given. The Box below uses weight(1f), so
        // it gets whatever height the tabs, divider and error line leave over.
        Column(
            Modifier
                .fillMaxHeight(0.93f)
                .fillMaxWidth()
        ) {
            QbTorrentDetailTabs(selected = state.selectedTab, onSelect = onSelectTab)
            Divider(color = HDSkyLine)
            // A null or blank error shows no banner; any other error is shown in red above the
            // body.
            state.error?.takeIf { it.isNotBlank() }?.let { err ->
                Text(
                    err,
                    color = HDSkyDanger,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when {
                    // The order of the branches matters. The spinner only appears while loading
                    // with no details yet. On a refresh where details already exist, the second
                    // branch keeps showing them and passes the loading flag down, so the screen is
                    // not blanked.
                    state.loading && state.details == null -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 48.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(color = HDSkyCyan)
                            Spacer(Modifier.padding(4.dp))
                            Text("正在读取 qBittorrent 原生详情…", color = HDSkyMuted, fontSize = 13.sp)
                        }
                    }
                    state.details != null -> {
                        QbTorrentTabContent(
                            details = state.details,
                            selected = state.selectedTab,
                            loading = state.loading,
                            onRefresh = onRefresh,
                            onSetOption = onSetOption,
                            onInfoAction = onInfoAction,
                            onSetFilePriority = onSetFilePriority,
                            onAddTracker = onAddTracker,
                            onEditTracker = onEditTracker,
                            onRemoveTracker = onRemoveTracker,
                            onTaskAction = onTaskAction
                        )
                    }
                    else -> {
                        // This branch runs when not loading and no details exist. The text is the
                        // error if there is one, otherwise the default empty message, and the
                        // refresh button retries through onRefresh.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(state.error ?: "种子详情为空", color = HDSkyMuted)
                            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, null, tint = HDSkyCyan) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one equally weighted column per tab entry, in declaration order; tapping a column only
 * reports that tab through onSelect. The selected tab is drawn in cyan with an underline bar,
 * while the other tabs get a transparent bar of the same size, so switching tabs does not shift
 * the layout.
 */
@Composable
private fun QbTorrentDetailTabs(
    selected: QbTorrentDetailTab,
    onSelect: (QbTorrentDetailTab) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(HDSkyPanelSoft),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        QbTorrentDetailTab.entries.forEach { tab ->
            Column(
                Modifier
                    .weight(1f)
                    .clickable { onSelect(tab) }
                    .padding(top = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    tab.label,
                    color = if (selected == tab) HDSkyCyan else HDSkyText,
                    fontSize = 15.sp
                )
                // Padding of 4dp on every side gives this empty spacer an 8dp height.
                Spacer(Modifier.padding(4.dp))
                // fillMaxWidth(0.42f) fixes the width first, so the 1dp width in size is forced up
                // to that width and only the 3dp height applies. For example, a 120dp column gives
                // a bar about 50dp wide and 3dp tall, and RoundedCornerShape(50) rounds its ends
                // into a pill shape.
                Box(
                    Modifier
                        .fillMaxWidth(0.42f)
                        .size(1.dp, 3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected == tab) HDSkyCyan else Color.Transparent)
                )
            }
        }
    }
}
