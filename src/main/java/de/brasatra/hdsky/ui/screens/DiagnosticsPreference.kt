/*
 * Shows a settings card row with a label, a caption and a switch that turns automatic error-report
 * uploads on or off. The switch starts from ClientDiagnostics.enabled(), and each toggle writes to
 * ClientDiagnostics before the local state changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.diagnostics.ClientDiagnostics
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun DiagnosticsPreference() {
    // Without keys, remember reads the stored setting only when the row first enters composition,
    // so changes made elsewhere do not appear until it is composed again.
    var enabled by remember { mutableStateOf(ClientDiagnostics.enabled()) }
    ProfileGroupCard {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // With weight(1f), the text column takes the leftover width, which keeps the switch at
            // the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("自动上传错误报告", color = HDSkyText)
                // The caption says no chats, tokens or playback links are collected, and that
                // switching off clears pending reports.
                Text(
                    "收集崩溃、关键错误及设备版本，不含聊天、令牌或播放链接。关闭会清除待传报告。",
                    color = HDSkyMuted,
                    fontSize = 12.sp
                )
            }
            // The setting is saved first, and then the local state is updated so the switch
            // redraws.
            Switch(
                checked = enabled,
                onCheckedChange = { value ->
                    ClientDiagnostics.setEnabled(value)
                    enabled = value
                }
            )
        }
    }
}
