package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.formatDownloadAddedAt
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.model.formatDownloadEta
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill
import java.util.Locale

/**
 * Renders one task as a card. With selectionMode on, a check icon in front of the title reflects
 * selected.
 */
@Composable
fun DownloadTaskCard(
    task: DownloadTask,
    selectionMode: Boolean,
    selected: Boolean,
) {
    val filterStatus = filterStatusForTask(task)
    // One colour drives both the status pill and the progress bar. Seeding and uploading share
    // cyan, and any status not listed falls back to muted.
    val color = when (filterStatus) {
        DownloadFilterStatus.DOWNLOADING -> HDSkyGold
        DownloadFilterStatus.SEEDING, DownloadFilterStatus.UPLOADING -> HDSkyCyan
        DownloadFilterStatus.ERROR -> HDSkyDanger
        else -> HDSkyMuted
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.7f)),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                if (selectionMode) {
                    Icon(
                        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = "选择种子",
                        tint = if (selected) HDSkyCyan else HDSkyMuted,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(20.dp),
                    )
                }
                Text(
                    task.title,
                    color = HDSkyText,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusPill(filterStatus.label, color)
                // A blank category adds no pill.
                if (task.category.isNotBlank()) {
                    StatusPill(task.category, HDSkyCyan)
                }
                Text(
                    formatDownloadAddedAt(task.addedAtSeconds),
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                )
                // Takes the leftover width so the percentage sits at the right edge.
                Spacer(Modifier.weight(1f))
                // Progress is read as a 0..1 fraction and truncated, not rounded, so 0.999 shows
                // "99%" and only 1.0 shows "100%".
                Text("${(task.progress * 100).toInt()}%", color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            LinearProgressIndicator(
                progress = task.progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(9.dp)),
                color = color,
                trackColor = HDSkyLine,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TaskMetric("↑ ${task.uploadedSize.formatDownloadBytes()}", task.uploadSpeed.formatDownloadRate())
                TaskMetric("↓ ${task.completedSize.formatDownloadBytes()}", task.downloadSpeed.formatDownloadRate())
                // Only a positive ratio is formatted. Zero, negative and NaN all fall through to
                // "0.00", since NaN > 0f is false. Locale.US keeps the dot separator, so 1.5 shows
                // as "1.50" in every locale.
                TaskMetric("比例", if (task.ratio > 0f) "%.2f".format(Locale.US, task.ratio) else "0.00")
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Subtracting can go negative when completed bytes exceed the total, so the result
                // is floored at zero. For example, total 100 and completed 120 show 0 bytes left
                // instead of -20.
                TaskMetric("剩余", (task.totalSize - task.completedSize).coerceAtLeast(0).formatDownloadBytes())
                TaskMetric("剩余时间", task.etaSeconds.formatDownloadEta())
                TaskMetric("连接", task.peers)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Storage, contentDescription = null, tint = HDSkyMuted, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                // A blank path shows a fixed placeholder, and a long path is cut to one line.
                Text(task.savePath.ifBlank { "保存路径未知" }, color = HDSkyMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.weight(1f))
                // Tags are hidden when blank or equal to the placeholder text, so the placeholder
                // never appears as a tag.
                if (task.tags.isNotBlank() && task.tags != "无标签") {
                    Text(task.tags, color = HDSkyMuted, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}
