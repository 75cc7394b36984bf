/*
 * Shows a dialog for managing viewing routes, either for the built-in HDSky server or for one
 * external Emby account, with the choice held in `selected`. On the built-in side, every read and
 * action goes through `EmbyUiState` and `EmbyViewModel`. On the external side, reads and writes go
 * through `ExternalRouteStore` and `ExternalViewing`, and health results come from a local
 * `EmbyRouteTestCoordinator`. Incrementing `store.revision` makes the remembered route list load
 * again, which resets health, replaces the coordinator and starts a new automatic test. The `busy`
 * flag blocks the controls while an external select or save runs in a coroutine.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyRouteTestCoordinator
import de.brasatra.hdsky.ui.EmbyViewModel
import kotlinx.coroutines.launch

/**
 * When `initial` is given, the dialog is tied to that account and shows no server chips; when it
 * is null, the dialog opens on the built-in server and offers chips to switch.
 */
@Composable
internal fun ExternalRouteManagement(
    uid: Long,
    servers: List<ExternalEmbyAccount>,
    initial: ExternalEmbyAccount?,
    store: ExternalRouteStore,
    viewing: ExternalViewing,
    internal: EmbyUiState,
    internalModel: EmbyViewModel,
    close: () -> Unit,
) {
    // Holds either an external account id or the fixed key "hdsky-built-in", which stands for the
    // built-in server.
    var selected by remember { mutableStateOf(initial?.id ?: "hdsky-built-in") }
    // Stays null on the built-in side, or when the selected id is not found in `servers`; the
    // external actions below are wrapped in `account?.let`, so they do nothing in that case.
    val account = servers.firstOrNull { it.id == selected }
    val builtIn = selected == "hdsky-built-in"
    val scope = rememberCoroutineScope()
    // The editor, form fields and error are keyed on `selected`, so switching servers clears the
    // form, while `busy` is not keyed and stays the same across a switch.
    var editor by remember(selected) { mutableStateOf<EmbyRoute?>(null) }
    var name by remember(selected) { mutableStateOf("") }
    var url by remember(selected) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember(selected) { mutableStateOf("") }
    // `store.revision.intValue` is one of the keys, so an external select or save that increments
    // it makes `store.routes` run again with fresh data.
    val routes = remember(selected, store.revision.intValue, internal.routes, account) {
        if (builtIn) internal.routes else account?.let { store.routes(uid, it) }.orEmpty()
    }
    val activeRouteId = if (builtIn) internal.activeRouteId else account?.let { store.active(uid, it)?.id }
    // Cleared whenever the account or the route list changes, so health results from an earlier
    // list are not shown next to a new one.
    var externalHealth by remember(uid, account, routes) { mutableStateOf<Map<String, EmbyRouteHealth>>(emptyMap()) }
    // Built with the same keys as the health map, and its callback writes results into
    // `externalHealth`; the `DisposableEffect` cancels a coordinator when it is replaced or when
    // the dialog leaves composition.
    val coordinator = remember(uid, account, routes) {
        EmbyRouteTestCoordinator(scope) { externalHealth = it }
    }
    DisposableEffect(coordinator) { onDispose { coordinator.cancel() } }
    // Testing on the built-in side requires being logged in, while on the external side it
    // requires that the account was found; an empty route list turns testing off either way.
    val canTest = routes.isNotEmpty() && (if (builtIn) internal.loggedIn else account != null)
    val testRoutes: () -> Unit = {
        if (builtIn) internalModel.testRoutes()
        else if (account != null) coordinator.test(routes) { route -> viewing.testRoute(uid, account, route) }
    }
    // Runs the test once when the dialog opens, and again whenever the server, the account or the
    // route list changes.
    LaunchedEffect(uid, selected, account, routes, canTest) { if (canTest) testRoutes() }
    val routeHealth = if (builtIn) internal.routeHealth else externalHealth
    // Is true while any listed route is still under test, which disables the retest button.
    val testing = routes.any { routeHealth[it.id]?.status == EmbyRouteTestStatus.TESTING }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("完成") } },
        title = { Text("线路管理") },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The chip list puts the built-in entry first, then one chip per external server
                // labelled with its `label`.
                if (initial == null) {
                    (listOf("hdsky-built-in" to "HDSky") + servers.map { it.id to it.label })
                        .forEach { (id, label) ->
                            FilterChip(selected == id, { selected = id }, { Text(label) }, enabled = !busy)
                        }
                    Divider()
                }
                if (canTest) TextButton(
                    onClick = testRoutes,
                    enabled = !testing && !busy,
                ) { Text(if (testing) "测试中" else "重新测试") }
                routes.forEach { route ->
                    Text(route.name + if (route.id == activeRouteId) " · 当前线路" else "")
                    Text(route.url, style = MaterialTheme.typography.bodySmall)
                    // A route that has no result yet is shown with a default `EmbyRouteHealth`.
                    val health = routeHealth[route.id] ?: EmbyRouteHealth()
                    Text(
                        health.summary(),
                        color = if (health.status == EmbyRouteTestStatus.OFFLINE)
                            MaterialTheme.colorScheme.error
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(
                            onClick = {
                                if (builtIn) {
                                    internalModel.selectRoute(route.id)
                                } else account?.let { server ->
                                    scope.launch {
                                        // A failure shows the exception message, or a fallback
                                        // text if that message is blank; the revision is
                                        // incremented on success and on failure alike, so the
                                        // "current route" marker reloads either way.
                                        busy = true; error = ""
                                        runCatching { store.select(uid, server, route.id) }
                                            .onFailure { error = it.message.orEmpty().ifBlank { "线路切换失败" } }
                                        busy = false; store.revision.intValue++
                                    }
                                }
                            },
                            enabled = !busy && route.id != activeRouteId,
                        ) { Text("启用") }
                        // The primary route of an external server cannot be edited or deleted
                        if (!(!builtIn && route.id == "primary")) {
                            // The Edit button switches the form into edit mode for this route, and
                            // the Delete button is enabled for every built-in route but for an
                            // external route only while more than one route remains.
                            TextButton({
                                editor = route; name = route.name; url = route.url
                            }, enabled = !busy) { Text("编辑") }
                            TextButton(
                                onClick = {
                                    if (builtIn) internalModel.removeRoute(route.id)
                                    else account?.let { store.remove(uid, it, route.id) }
                                },
                                enabled = !busy && (!builtIn || routes.size > 1),
                            ) { Text("删除") }
                        }
                    }
                }
                // The form is always shown for an external server, while the built-in side shows
                // it only after login.
                if (!builtIn || internal.loggedIn) {
                    Text(if (editor == null) "新增线路" else "编辑线路")
                    OutlinedTextField(
                        name,
                        { name = it },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text("名称") },
                    )
                    OutlinedTextField(
                        url,
                        { url = it },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text("地址") },
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(onClick = {
                            if (builtIn) {
                                // The view model shows its own error; the form is cleared as in RouteSaveAction.
                                val edit = editor
                                // When `editor` is null the form adds a new route; otherwise it
                                // edits the route with that id.
                                if (edit == null) internalModel.addRoute(name, url) else internalModel.editViewingRoute(edit.id, name, url)
                                editor = null; name = ""; url = ""; error = ""
                            } else account?.let { server ->
                                scope.launch {
                                    busy = true; error = ""
                                    // `validateRoute` runs before `save`, so if validation throws,
                                    // nothing is saved; passing a null `editor?.id` to `save`
                                    // creates a new route.
                                    val result = runCatching {
                                        viewing.validateRoute(uid, server, url)
                                        store.save(uid, server, editor?.id, name, url)
                                    }
                                    busy = false
                                    // The form is cleared only on success; on failure the name and
                                    // URL stay in place so they can be corrected, and the error
                                    // text is shown.
                                    result.onSuccess {
                                        editor = null
                                        name = ""
                                        url = ""
                                        error = ""
                                        store.revision.intValue++
                                    }.onFailure { e ->
                                        error = e.message.orEmpty().ifBlank { "保存失败" }
                                    }
                                }
                            }
                        }, enabled = !busy && url.isNotBlank()) { Text(if (editor == null) "添加" else "保存") }
                        // Cancelling leaves edit mode and clears the fields without saving
                        // anything.
                        if (editor != null) TextButton(
                            { editor = null; name = ""; url = "" },
                            enabled = !busy,
                        ) { Text("取消") }
                    }
                } else Text("请先连接 HDSky")
                // The spinner is visible only while an external select or save is running.
                if (busy) CircularProgressIndicator(Modifier.size(20.dp))
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
