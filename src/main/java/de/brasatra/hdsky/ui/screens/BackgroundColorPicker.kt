package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import de.brasatra.hdsky.ui.ChatBackgroundViewModel
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.chatBackgroundNames
import de.brasatra.hdsky.ui.rememberAppDarkMode

private fun chatBackgroundLabel(id: String): String = when (id) {
    "default" -> "默认"
    "Forest" -> "森林"
    "Ocean" -> "海洋"
    "Violet" -> "紫夜"
    "Rose" -> "玫瑰"
    "DaySea" -> "晴海"
    "DayBamboo" -> "竹影"
    "DayPearl" -> "珍珠"
    else -> id
}

/** Chat room background: a preset or an own picture, and the darkening mask over it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BackgroundColorPicker(model: ChatBackgroundViewModel = viewModel()) {
    val state by model.state.collectAsState()
    val dark = rememberAppDarkMode()
    // Day and night keep their own choice; the picker edits the one of the current appearance.
    LaunchedEffect(dark) { model.setMode(!dark) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.importImage(uri)
    }
    ProfileGroupCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("聊天背景", color = HDSkyText, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                chatBackgroundNames.forEach { id ->
                    FilterChip(
                        selected = state.id == id,
                        onClick = { model.select(id) },
                        enabled = !state.busy,
                        label = { Text(chatBackgroundLabel(id), fontSize = 12.sp) },
                    )
                }
            }
            TextButton(onClick = { picker.launch("image/*") }, enabled = !state.busy) {
                Text("从相册选择", color = HDSkyCyan)
            }
            Text("遮罩 ${(state.mask * 100).toInt()}%", color = HDSkyMuted, fontSize = 12.sp)
            Slider(value = state.mask, onValueChange = model::mask, valueRange = 0f..1f)
            if (state.message.isNotBlank()) Text(state.message, color = HDSkyDanger, fontSize = 12.sp)
        }
    }
}
