/*
 * Shows a dialog for managing Emby server routes. The caller owns the route list, the active id
 * and the per-route health map, and the dialog reports user actions back only through callbacks.
 * Showing the dialog, or changing the set of route ids, calls onTest. The health map that comes
 * back drives each row's status text and colour, and it also decides which row is marked as
 * recommended. The summary and color helpers turn one health record into that row's text and tint.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

@Composable
internal fun EmbyRoutesDialog(
    routes: List<EmbyRoute>,
    activeRouteId: String,
    health: Map<String, EmbyRouteHealth>,
    onAdd: (name: String, url: String) -> Unit,
    onSelect: (String) -> Unit,
    onRemove: (String) -> Unit,
    onTest: () -> Unit,
    onDismiss: () -> Unit,
    onOpenCloud: (() -> Unit)? = null
) {
    // The form fields live only in this composition and survive recomposition. They are handed to
    // onAdd exactly as typed, and nothing here trims or checks them.
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    // The key is the list of ids, so the effect runs once on first composition. It runs again
    // whenever a route is added, removed or reordered, for example when [a, b] becomes [a, b, c].
    // Health updates alone do not restart it.
    LaunchedEffect(routes.map { it.id }) { onTest() }
    // This is true while any single route is still being tested, and it switches the retest button
    // to its busy label.
    val testing = health.values.any { it.status == EmbyRouteTestStatus.TESTING }
    // Fastest route among those that answered the last test
    val recommendedRouteId = routes.filter { health[it.id]?.status == EmbyRouteTestStatus.ONLINE }.minByOrNull { (health[it.id] ?: EmbyRouteHealth()).latencyMs }?.id
    Dialog(onDismissRequest = onDismiss) {
        Surface(modifier = Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(20.dp), color = HDSkyPanel, border = BorderStroke(1.dp, HDSkyLine)) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Emby 服务器", color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("Emby 路径：HD-SkyAI → 203.0.113.10:50986 → 用户自己的 Emby", color = HDSkyMuted, fontSize = 12.sp)
                // The cloud navigation button appears only when the caller supplies onOpenCloud.
                onOpenCloud?.let {
                    HDSkyActionButton("打开用户云文件导航", onClick = { onOpenCloud() })
                    Spacer(modifier = Modifier.height(8.dp))
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("名称") },
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = HDSkyText, unfocusedTextColor = HDSkyText, cursorColor = HDSkyCyan, focusedBorderColor = HDSkyCyan, unfocusedBorderColor = HDSkyLine, focusedLabelColor = HDSkyCyan, unfocusedLabelColor = HDSkyMuted)
                )
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("地址") },
                    placeholder = { Text("http://203.0.113.10:50986/emby") },
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = HDSkyText, unfocusedTextColor = HDSkyText, cursorColor = HDSkyCyan, focusedBorderColor = HDSkyCyan, unfocusedBorderColor = HDSkyLine, focusedLabelColor = HDSkyCyan, unfocusedLabelColor = HDSkyMuted)
                )
                // Saving and selecting the new route both happen through onAdd. This dialog does
                // not add the route to its own list; the new row shows up only when the caller
                // passes an updated routes list.
                Button(onClick = { onAdd(name, url) }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan, contentColor = Color.Black)) { Text("保存并选用") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("已保存服务器", color = HDSkyText, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.weight(1f))
                    TextButton(onClick = onTest) { Text(if (testing) "测试中…" else "重新测试", color = HDSkyCyan, fontSize = 12.sp) }
                }
                // Route ids double as LazyColumn keys, so they must be unique within routes, or
                // the list fails at runtime.
                if (routes.isEmpty()) Text("暂无服务器", color = HDSkyMuted) else LazyColumn {
                    items(routes, key = { it.id }) { route ->
                        val status = health[route.id] ?: EmbyRouteHealth()
                        // A route with no health entry is shown using a default EmbyRouteHealth.
                        // Only the row whose id equals activeRouteId is marked as active.
                        EmbyRouteRow(route = route, active = route.id == activeRouteId, statusText = status.summary(), statusColor = color(status.status), recommended = route.id == recommendedRouteId, onSelect = { onSelect(route.id) }, onRemove = { onRemove(route.id) })
                    }
                }
                HDSkyActionButton("关闭", onClick = onDismiss)
            }
        }
    }
}

/**
 * Builds the status line for a row. ONLINE reports the measured latency in milliseconds. OFFLINE
 * shows the stored error, or a generic connection-failure text when that error is blank.
 */
fun EmbyRouteHealth.summary(): String = when (status) {
    EmbyRouteTestStatus.TESTING -> "连接测试：正在测试…"
    EmbyRouteTestStatus.ONLINE -> "连接测试：在线 · 延迟 $latencyMs ms"
    EmbyRouteTestStatus.OFFLINE -> "连接测试：不可用 · ${errorMessage.ifBlank { "连接失败" }}"
    EmbyRouteTestStatus.IDLE -> "连接测试：未测试"
}

/**
 * Maps each status to the row's text tint: the accent colour for TESTING, the muted colour for
 * IDLE, and fixed colours for ONLINE and OFFLINE.
 */
@Composable
private fun color(status: EmbyRouteTestStatus): Color = when (status) {
    EmbyRouteTestStatus.TESTING -> HDSkyCyan
    EmbyRouteTestStatus.ONLINE -> Color(0xFF8EE0BF)
    EmbyRouteTestStatus.OFFLINE -> Color(0xFFFF9A9F)
    EmbyRouteTestStatus.IDLE -> HDSkyMuted
}
