/*
 * Renders the body of a route-management dialog: a header with title, optional cloud button and
 * latency-test button, a height-capped list of routes with their health, two input fields for a
 * new route, and a row of finish/add buttons. Only the name and url states are written here, by
 * the text fields; every other action goes straight to a caller-supplied callback. Route list,
 * health map, active and recommended ids and the testing flag are read-only inputs, so the screen
 * reflects them only as the caller supplies new values.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.liquidGlass
import de.brasatra.hdsky.ui.rememberAppDarkMode

/**
 * All parameters are vals; name and url are MutableState so typing recomposes the fields, while
 * routes, health, ids and testing are fixed per instance and change on screen only when a new
 * instance is built with new values.
 */
private class EmbyRoutesDialogBody(
    private val name: MutableState<String>,
    private val url: MutableState<String>,
    private val onOpenCloud: (() -> Unit)?,
    private val onTest: () -> Unit,
    private val testing: Boolean,
    private val routes: List<EmbyRoute>,
    private val health: Map<String, EmbyRouteHealth>,
    private val activeRouteId: String,
    private val onSelect: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val recommendedRouteId: String?,
    private val onDismiss: () -> Unit,
    private val onAdd: (String, String) -> Unit
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\u64ad\u653e\u7ebf\u8def", color = HDSkyText, fontSize = 19.sp)
                // The weighted spacer takes all free width, pushing the cloud and test buttons to
                // the right end of the header row.
                Spacer(Modifier.weight(1f))
                // A null callback removes the cloud button entirely instead of showing it
                // disabled.
                if (onOpenCloud != null) {
                    IconButton(
                        onClick = onOpenCloud,
                        modifier = Modifier
                            .size(40.dp)
                            .liquidGlass(rememberAppDarkMode(), radius = 12.dp),
                        content = {
                            Icon(
                                Icons.Filled.CloudSync,
                                contentDescription = "打开云同步设置",
                                tint = HDSkyCyan
                            )
                        }
                    )
                }
                // Disabled while testing is true, so another latency test cannot start until the
                // caller passes false again; the label switches with the same flag.
                TextButton(onClick = onTest, enabled = !testing, content = { Text(if (testing) "测试中…" else "测试延迟") })
            }
            Text(
                "线路只填写域名地址和自定义名称。切换线路会刷新媒体库，不会在播放中重建当前播放源。",
                color = HDSkyMuted,
                fontSize = 11.sp
            )
            Text(
                "支持批量粘贴线路，每行一条；延迟越低越适合当前网络。",
                color = HDSkyMuted,
                fontSize = 10.sp
            )

            // Caps the list at 260dp; more routes scroll inside it instead of pushing the input
            // fields out of the dialog.
            LazyColumn(
                modifier = Modifier.heightIn(max = 260.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying by id keeps each row's identity when the list reorders; LazyColumn
                // rejects duplicate keys, so route ids must be unique.
                items(routes, key = { it.id }) { route ->
                    val status = health[route.id] ?: EmbyRouteHealth()
                    // Active and recommended are plain id comparisons: if activeRouteId matches no
                    // route no row is marked active, and a null recommendedRouteId marks none; the
                    // status colour is always muted.
                    EmbyRouteRow(route = route, active = route.id == activeRouteId, statusText = status.summary(), statusColor = HDSkyMuted, recommended = route.id == recommendedRouteId, onSelect = { onSelect(route.id) }, onRemove = { onRemove(route.id) })
                }
            }

            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("自定义名称，可选") },
                placeholder = { Text("默认/备用线路") }
            )
            // Multi-line, two to six visible lines, so several addresses can be pasted one per
            // line; the text goes to onAdd unsplit.
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 6,
                minLines = 2,
                label = { Text("Emby 域名地址") },
                placeholder = { Text("emby.example.com:8096") }
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onDismiss, content = { Text("完成") })
                // Enabled only when url holds non-whitespace text, while name may be empty; both
                // values are passed as typed and the fields are not cleared here.
                Button(
                    onClick = { onAdd(name.value, url.value) },
                    enabled = url.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    content = { Text("新增") }
                )
            }
        }
    }

}
