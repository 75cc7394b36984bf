package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.ui.getHDSkyCyan
import de.brasatra.hdsky.ui.getHDSkyMuted
import de.brasatra.hdsky.ui.getHDSkyText

// Summary bar above the download list: counts and sizes of all or selected tasks, plus the sort order.
@Composable
private fun SelectionSummaryBar(
    tasks: List<DownloadTask>,
    selectedTasks: List<DownloadTask>,
    selectedCount: Int,
    selectionMode: Boolean,
    allSelected: Boolean,
    sort: DownloadSort,
    reverse: Boolean,
    onToggleAll: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = getHDSkyCyan().copy(alpha = 0.18f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In selection mode the bar shows only the selected tasks and adds a toggle-all
            // button. Its checked state comes from allSelected and is not worked out here.
            if (selectionMode) {
                IconButton(onClick = onToggleAll, modifier = Modifier.size(34.dp)) {
                    SelectAllIcon(checked = allSelected)
                }
                Text("已选数量：$selectedCount", color = getHDSkyText(), fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                // The count comes from selectedCount, but the size is summed over selectedTasks,
                // so the two only agree if the caller keeps them in step. An empty selection sums
                // to zero.
                Text("已选大小：${formatDownloadBytes(selectedTasks.sumOf { it.totalSize })}", color = getHDSkyText(), fontSize = 12.sp)
            } else {
                Text("数量：${tasks.size}", color = getHDSkyText(), fontSize = 13.sp)
                Spacer(Modifier.width(16.dp))
                Text("总大小：${formatDownloadBytes(tasks.sumOf { it.totalSize })}", color = getHDSkyText(), fontSize = 13.sp)
            }
            // This weighted spacer takes all leftover width, which pushes the sort label to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The reverse suffix is added only when reverse is true.
            Text("排序：${sort.label}${if (reverse) " · 逆序" else ""}", color = getHDSkyMuted(), fontSize = 12.sp)
        }
    }
}
