/*
 * Draws a downloader statistics panel from one DownloaderAnalytics value: per-category rate bars,
 * two download/upload donuts (all-time and session), and a line chart of recent speed samples.
 * DownloaderAnalyticsPanel only lays these parts out and hands each its slice of the data. Each
 * part scales its drawing against its own maximum, floored so that division never hits zero.
 * pathFor is a plain helper that SpeedTrendChart calls from inside its Canvas to turn samples into
 * a polyline.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderAnalytics
import de.brasatra.hdsky.model.DownloaderCategoryStat
import de.brasatra.hdsky.model.DownloaderSpeedSample
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun DownloaderAnalyticsPanel(analytics: DownloaderAnalytics) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.82f),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("实时统计", color = HDSkyCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the row's width: bars get 1.25 / 2.81, about 44%, and each
                // donut about 28%.
                CategoryBars(analytics.categoryStats, Modifier.weight(1.25f))
                AnalyticsDonut("总历史统计", analytics.allTimeDownload, analytics.allTimeUpload, Modifier.weight(0.78f))
                AnalyticsDonut("会话统计", analytics.sessionDownload, analytics.sessionUpload, Modifier.weight(0.78f))
            }
            SpeedTrendChart(analytics.speedSamples)
        }
    }
}

@Composable
private fun CategoryBars(categories: List<DownloaderCategoryStat>, modifier: Modifier) {
    // Only the first eight categories are drawn; any further ones are dropped rather than squeezed
    // in.
    val visible = categories.take(8)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("分类速率", color = HDSkyMuted, fontSize = 11.sp)
        if (visible.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(92.dp), contentAlignment = Alignment.Center) {
                Text("暂无活动分类", color = HDSkyMuted, fontSize = 11.sp)
            }
        } else {
            // Download and upload bars share one scale, the largest rate of either kind, floored
            // at 1 to avoid division by zero. Example: download 500 and upload 2000 give a maximum
            // of 2000, so the download bar is a quarter of the canvas height.
            val maximum = visible.maxOf { maxOf(it.downloadRate, it.uploadRate) }.coerceAtLeast(1L)
            val line = HDSkyLine
            val cyan = HDSkyCyan
            val danger = HDSkyDanger
            Canvas(Modifier.fillMaxWidth().height(76.dp)) {
                // Each category gets an equal slot. The bar starts 22% into the slot and is 56%
                // wide, which leaves a 22% gap on each side.
                val step = size.width / visible.size
                visible.forEachIndexed { index, item ->
                    val x = index * step + step * 0.22f
                    val width = step * 0.56f
                    val upHeight = size.height * item.uploadRate.toFloat() / maximum
                    val downHeight = size.height * item.downloadRate.toFloat() / maximum
                    // A full-height faint track is drawn first. Download and upload bars then
                    // overlap at the same x, and upload is painted last, on top of download.
                    drawRoundRect(line.copy(alpha = 0.45f), Offset(x, 0f), Size(width, size.height), cornerRadius = CornerRadius(8f, 8f))
                    // Zero or negative rates give a non-positive height, so those bars are
                    // skipped.
                    if (downHeight > 0f) {
                        drawRoundRect(cyan, Offset(x, size.height - downHeight), Size(width, downHeight), cornerRadius = CornerRadius(8f, 8f))
                    }
                    if (upHeight > 0f) {
                        drawRoundRect(danger, Offset(x, size.height - upHeight), Size(width, upHeight.coerceAtMost(size.height)), cornerRadius = CornerRadius(8f, 8f))
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Labels are cut to five characters and spaced evenly across the row; they are not
                // positioned from the canvas slot math.
                visible.forEach { Text(it.label.take(5), color = HDSkyMuted, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

@Composable
private fun AnalyticsDonut(title: String, download: Long, upload: Long, modifier: Modifier) {
    // Total is floored at 1 so the sweep division is defined when both values are zero. In that
    // case downSweep is 0 and the upload colour fills the whole ring.
    val total = (download + upload).coerceAtLeast(1L)
    val lineColor = HDSkyLine
    val downColor = HDSkyCyan
    val upColor = HDSkyDanger
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = HDSkyMuted, fontSize = 10.sp, maxLines = 1)
        Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
            // The draw lambda is cached by remember and rebuilt only when one of the listed keys
            // changes.
            val drawDonut: DrawScope.() -> Unit = remember(lineColor, download, total, downColor) {
                {
                    val stroke = Stroke(width = 13f, cap = StrokeCap.Butt)
                    drawArc(lineColor, 0f, 360f, false, style = stroke)
                    // Example: download 300 and upload 100 give total 400 and downSweep 270°. The
                    // upload arc then starts at 180° and covers the remaining 90°. The upload
                    // share is always derived as the remainder of download, not from upload
                    // directly.
                    val downSweep = 360f * download.coerceAtLeast(0L) / total
                    drawArc(downColor, -90f, downSweep, false, style = stroke)
                    drawArc(upColor, -90f + downSweep, 360f - downSweep, false, style = stroke)
                }
            }
            // drawArc without an explicit size fills the whole canvas, and the stroke is centred
            // on that oval. The padding keeps the outer half of the ring inside the 78dp box.
            Canvas(Modifier.fillMaxSize().padding(7.dp), onDraw = drawDonut)
            Text(formatDownloadBytes(download + upload), color = HDSkyText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("↓${formatDownloadBytes(download)}", color = HDSkyCyan, fontSize = 8.sp)
            Text("↑${formatDownloadBytes(upload)}", color = HDSkyDanger, fontSize = 8.sp)
        }
    }
}

@Composable
private fun SpeedTrendChart(samples: List<DownloaderSpeedSample>) {
    // Keeps the newest 24 samples. An empty list is replaced by one default sample, because maxOf
    // throws on an empty collection.
    val visible = samples.takeLast(24).ifEmpty { listOf(DownloaderSpeedSample()) }
    // The scale floor of 1024 keeps tiny rates from being stretched to full height. This same
    // maximum is printed as the header's top value.
    val maximum = visible.maxOf { maxOf(it.downloadRate, it.uploadRate) }.coerceAtLeast(1024L)
    val gridColor = HDSkyLine
    val downloadColor = HDSkyCyan
    val uploadColor = HDSkyDanger
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("速度趋势 · 每 3 秒采样", color = HDSkyMuted, fontSize = 11.sp)
            Text(formatDownloadRate(maximum), color = HDSkyMuted, fontSize = 10.sp)
        }
        Canvas(Modifier.fillMaxWidth().height(92.dp)) {
            // Draws three horizontal grid lines: top, middle and bottom (y = 0, height/2, height).
            for (index in 0..2) {
                val y = size.height * index / 2f
                drawLine(gridColor.copy(alpha = 0.65f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            }
            drawPath(
                path = pathFor(visible, this, maximum) { it.downloadRate },
                color = downloadColor,
                style = Stroke(width = 3f, cap = StrokeCap.Round),
            )
            drawPath(
                path = pathFor(visible, this, maximum) { it.uploadRate },
                color = uploadColor,
                style = Stroke(width = 3f, cap = StrokeCap.Round),
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("↓ 下载", color = HDSkyCyan, fontSize = 10.sp)
            Text("↑ 上传", color = HDSkyDanger, fontSize = 10.sp)
        }
    }
}

private fun pathFor(
    samples: List<DownloaderSpeedSample>,
    scope: DrawScope,
    maximum: Long,
    value: (DownloaderSpeedSample) -> Long,
): Path = Path().apply {
    samples.forEachIndexed { index, sample ->
        val x = if (samples.size == 1) scope.size.width else scope.size.width * index / samples.lastIndex
        // The y axis is flipped so that larger values rise: a value equal to the maximum maps to
        // 0, and zero or negative values clamp to the bottom edge.
        val y = scope.size.height - scope.size.height * value(sample).coerceAtLeast(0L) / maximum
        if (index == 0) moveTo(x, y) else lineTo(x, y)
    }
}
