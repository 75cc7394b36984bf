package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.formatDownloadRate
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
private fun TaskMetric(label: String, value: String) {
    // Muted label stacked above its bold value.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = HDSkyMuted, fontSize = 11.sp)
        Text(value, color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DetailSpeedLine(icon: ImageVector, speed: Long, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Decorative icon: the speed text beside it carries the meaning, so a null description
        // keeps screen readers from announcing the icon separately.
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = color)
        Text(speed.formatDownloadRate(), color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Assigns a whole new value instead of mutating the current one, so the state registers the change
 * and its readers can recompose.
 */
private fun updateStringSet(state: MutableState<Set<String>>, set: Set<String>) { state.value = set }
private fun updateStringList(state: MutableState<List<String>>, list: List<String>) { state.value = list }
private fun updateEditKind(state: MutableState<DownloaderTaskEditKind>, kind: DownloaderTaskEditKind) { state.value = kind }
