/*
 * Shows a full-screen dialog that lists saved external Emby server connections, with buttons to
 * add, rename, reconnect, remove, restore or import. Two remembered values drive it: which
 * sub-dialog is open and which account it acts on. The Content callbacks set both, and the when
 * block after the Surface shows the matching sub-dialog. Each confirm handler calls the view model
 * with a completion callback that clears the form, so a sub-dialog stays open until the model
 * invokes that callback. Button enablement and visibility come from ExternalVaultUi fields such as
 * busy, ready, conflict, needsLegacyKey and accounts.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.ui.ExternalEmbyVaultViewModel
import de.brasatra.hdsky.ui.ExternalVaultUi
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionCard

/**
 * 外部 Emby 服务器连接管理对话框，所有弹窗均启用安全标志。
 */
@Composable
internal fun ExternalEmbyVaultScreen(
    model: ExternalEmbyVaultViewModel,
    state: ExternalVaultUi,
    onDismiss: () -> Unit
) {
    // Null means no sub-dialog is shown; any non-null value opens the matching dialog in the when
    // block below.
    var form by remember { mutableStateOf<VaultForm?>(null) }
    // Holds the account the open form acts on, and null when adding a new server. Closing does not
    // clear it; the next per-account action overwrites it, and the migrate and restore forms never
    // read it.
    var account by remember { mutableStateOf<ExternalEmbyAccount?>(null) }
    // With usePlatformDefaultWidth = false and fillMaxSize below, the dialog covers the whole
    // window instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn, usePlatformDefaultWidth = false)
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Signed-in status is derived from the uid: for example, uid 0 counts as signed
                // out and shows the hint in TopBar.
                TopBar(onDismiss = onDismiss, signedIn = state.uid > 0)
                // Every action first opens a sub-dialog.
                Content(
                    state = state,
                    onConnect = { account = null; form = VaultForm.CONNECT },
                    onReconnect = { account = it; form = VaultForm.CONNECT },
                    onRename = { account = it; form = VaultForm.RENAME },
                    onRemove = { account = it; form = VaultForm.REMOVE },
                    onMigrate = { form = VaultForm.MIGRATE },
                    onRestore = { form = VaultForm.RESTORE }
                )
            }
        }
        // Clearing form is the only way a sub-dialog closes. The same lambda serves as the dismiss
        // action and as the model's completion callback.
        val close: () -> Unit = { form = null }
        when (form) {
            // The connect form passes account?.id to the model: null for a new server, or the
            // existing id when reconnecting an account.
            VaultForm.CONNECT -> ExternalEmbyConnectForm(
                account = account,
                onDismiss = close,
                onConnect = { address, username, password, label ->
                    model.connect(address, username, password, label, account?.id) { close() }
                }
            )
            // orEmpty keeps the message from printing "null". Confirm does nothing if no account
            // is set.
            VaultForm.REMOVE -> VaultConfirm(
                title = "移除服务器",
                message = "移除「${account?.label.orEmpty()}」？删除会同步到登录同一 HDSky 账户的设备。",
                onDismiss = close,
                onConfirm = { account?.let { model.remove(it.id) { close() } } }
            )
            // The field starts with the current label, and VaultTextForm blocks a blank name.
            VaultForm.RENAME -> VaultTextForm(
                title = "修改名称",
                label = "服务器名称",
                initial = account?.label.orEmpty(),
                secret = false,
                onDismiss = close,
                onConfirm = { account?.let { current -> model.rename(current.id, it) { close() } } }
            )
            // The legacy key starts empty and is masked because secret is true.
            VaultForm.MIGRATE -> VaultTextForm(
                title = "导入旧版备份并替换本机连接",
                label = "旧版恢复密钥",
                initial = "",
                secret = true,
                onDismiss = close,
                onConfirm = { model.importLegacy(it) { close() } }
            )
            VaultForm.RESTORE -> VaultConfirm(
                title = "恢复云端连接",
                message = "这会用云端版本替换当前账号在本机的服务器连接。",
                onDismiss = close,
                onConfirm = { model.restore { close() } }
            )
            // A null form adds nothing on top of the main surface.
            null -> Unit
        }
    }
}

@Composable
private fun TopBar(onDismiss: () -> Unit, signedIn: Boolean) {
    Row(Modifier.fillMaxWidth().padding(8.dp)) {
        TextButton(onDismiss) { Text("关闭") }
        // weight(1f) gives the title column all the row width left after the close button.
        Column(Modifier.weight(1f).padding(top = 10.dp)) {
            Text("外部 Emby 服务器")
            if (!signedIn) Text("登录 HDSky 社区后可保存外服连接", color = HDSkyMuted)
        }
    }
}

@Composable
private fun Content(
    state: ExternalVaultUi,
    onConnect: () -> Unit,
    onReconnect: (ExternalEmbyAccount) -> Unit,
    onRename: (ExternalEmbyAccount) -> Unit,
    onRemove: (ExternalEmbyAccount) -> Unit,
    onMigrate: () -> Unit,
    onRestore: () -> Unit
) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The status message appears only when it is non-blank, in the danger color while a
        // conflict is flagged and muted otherwise.
        if (state.message.isNotBlank()) item { Text(state.message, color = if (state.conflict) HDSkyDanger else HDSkyMuted) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adding requires the state to be ready, not busy, and fewer than 30 accounts. For
                // example, at 30 accounts the button stays disabled.
                Button(onConnect, enabled = state.ready && !state.busy && state.accounts.size < 30) { Text("添加服务器") }
                // The restore button appears only while a conflict is flagged.
                if (state.conflict) TextButton(onRestore, enabled = !state.busy) { Text("从账户恢复") }
                if (state.needsLegacyKey) TextButton(onMigrate, enabled = !state.busy) { Text("导入旧版备份") }
            }
        }
        // Items are keyed by account id. LazyColumn requires these keys to be unique, and they
        // keep each card's identity stable when the list changes.
        items(state.accounts, key = { it.id }) { account ->
            SectionCard(Modifier.fillMaxWidth()) {
                Text(account.label)
                Text(account.address, color = HDSkyMuted)
                Row {
                    TextButton({ onRename(account) }, enabled = !state.busy) { Text("修改名称") }
                    TextButton({ onReconnect(account) }, enabled = !state.busy) { Text("重新连接") }
                    TextButton({ onRemove(account) }, enabled = !state.busy) { Text("移除") }
                }
            }
        }
    }
}

@Composable
private fun ExternalEmbyConnectForm(
    account: ExternalEmbyAccount?,
    onDismiss: () -> Unit,
    onConnect: (String, String, String, String) -> Unit
) {
    // These fields are seeded from the account only on first composition, because remember has no
    // key. Username and password always start empty, so reconnecting means typing the credentials
    // again.
    var address by remember { mutableStateOf(account?.address.orEmpty()) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var label by remember { mutableStateOf(account?.label.orEmpty()) }
    // Confirm needs a non-blank address and username. Password and display name may be empty and
    // are still passed on.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = remember(onConnect, address, username, password, label) {
                    { onConnect(address, username, password, label) }
                },
                enabled = address.isNotBlank() && username.isNotBlank()
            ) { Text("连接") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(if (account == null) "添加服务器" else "重新连接") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(address, { address = it }, label = { Text("服务器地址") }, singleLine = true)
                OutlinedTextField(username, { username = it }, label = { Text("用户名") }, singleLine = true)
                OutlinedTextField(password, { password = it }, label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(label, { label = it }, label = { Text("显示名称") }, singleLine = true)
            }
        },
        properties = secureDialog
    )
}

@Composable
private fun VaultTextForm(
    title: String,
    label: String,
    initial: String,
    secret: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // The initial value is read once. Later changes to initial while the dialog is open do not
    // reset the field.
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(remember(onConfirm, value) { { onConfirm(value) } }, enabled = value.isNotBlank()) { Text("确认") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { Text(label) },
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                singleLine = true
            )
        },
        properties = secureDialog
    )
}

@Composable
private fun VaultConfirm(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // This dialog has no input; confirming calls onConfirm directly, and dismissing calls
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onConfirm) { Text("确认") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { Text(message) },
        properties = secureDialog
    )
}

/**
 * SecureOn sets the window's secure flag, so the system blocks screenshots and screen recording of
 * these dialogs. All three AlertDialog helpers share this instance.
 */
private val secureDialog = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn)
