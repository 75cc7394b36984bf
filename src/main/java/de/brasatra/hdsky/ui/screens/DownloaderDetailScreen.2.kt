package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyText

// Leaves selection mode, drops every selected key and closes the action menu.
private fun clearSelection(
    selectionMode: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    actionMenuOpen: MutableState<Boolean>
) {
    // Emptying the keys here means the next selection starts from nothing.
    selectionMode.value = false
    selectedKeys.value = emptySet()
    actionMenuOpen.value = false
}

// Enters selection mode and flips whether the key is part of the selection.
private fun toggleSelection(
    selectionMode: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    key: String
) {
    // Removing the last key leaves selection mode on with an empty set; only clearSelection turns
    // it off.
    selectionMode.value = true
    // A new set is assigned rather than the old one changed, so the state sees a new value and
    // readers recompose.
    selectedKeys.value = if (selectedKeys.value.contains(key)) {
        selectedKeys.value - key
    } else {
        selectedKeys.value + key
    }
}

@Composable
private fun NormalDetailToolbar(
    uploadSpeed: Long,
    downloadSpeed: Long,
    refreshing: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenFilter: () -> Unit,
    onOpenAddTorrent: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "返回",
                tint = HDSkyText
            )
        }
        // Upload speed comes first, then download, each with its own arrow and colour.
        DetailSpeedLine(
            vector = Icons.Filled.ArrowUpward,
            speed = uploadSpeed,
            color = HDSkyCyan
        )
        Spacer(Modifier.width(14.dp))
        DetailSpeedLine(
            vector = Icons.Filled.ArrowDownward,
            speed = downloadSpeed,
            color = HDSkyDanger
        )
        // Takes all leftover width, pushing the refresh, filter and add buttons to the end of the
        // row; Arrangement.Start alone would leave them packed after the speeds.
        Spacer(Modifier.weight(1f))
        // Disabled while a refresh runs, so further taps cannot start another one until refreshing
        // turns false; the spinner takes the icon's place meanwhile.
        IconButton(onClick = onRefresh, enabled = !refreshing) {
            if (refreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(19.dp),
                    color = HDSkyCyan,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "刷新",
                    tint = HDSkyText
                )
            }
        }
        IconButton(onClick = onOpenFilter) {
            Icon(
                imageVector = Icons.Filled.FilterList,
                contentDescription = "筛选",
                tint = HDSkyText
            )
        }
        IconButton(onClick = onOpenAddTorrent) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "添加",
                tint = HDSkyText
            )
        }
    }
}
