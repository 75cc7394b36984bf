/*
 * Shows a plus button whose menu lets the user pick an image from the system content picker or
 * take one from the clipboard, plus an optional lottery entry. Either source passes a URI to
 * chooseImage, which prepares bytes in a coroutine through prepareChatImage while busy disables
 * the button. The result lands in png, which opens a preview dialog whose confirm hands the bytes
 * to send. Failures go to error and show in their own dialog. A paste handler is given to the
 * caller through registerPaste and withdrawn when the composable leaves.
 */
package de.brasatra.hdsky.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.prepareChatImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ChatImageButton(
    registerPaste: (((() -> Boolean)?) -> Unit) = {},
    onOpenLottery: (() -> Unit)? = null,
    send: (ByteArray) -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Guards against overlapping preparations: chooseImage sets it before launching and clears it
    // in finally.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Non-null means the preview dialog is open; confirm, cancel and outside dismissal all reset
    // it to null.
    val png = remember { mutableStateOf<ByteArray?>(null) }
    val menu = remember { mutableStateOf(false) }

    // GetContent delivers a null URI when the user backs out of the picker, so nothing happens
    // then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) chooseImage(scope, busy, error, context, png, uri)
    }

    // SideEffect runs after every successful recomposition, so the caller always holds a handler
    // built from the current context and state holders.
    SideEffect {
        registerPaste {
            pasteImage(context, scope, busy, error, png)
        }
    }
    // Keyed on Unit, so onDispose runs only when the button leaves composition, clearing the
    // handler so the caller cannot invoke one tied to dead state.
    DisposableEffect(Unit) {
        onDispose { registerPaste(null) }
    }

    Box {
        IconButton(onClick = { menu.value = true }, enabled = !busy.value) {
            Text(
                text = if (busy.value) "…" else "＋",
                color = HDSkyCyan,
            )
        }
        DropdownMenu(
            expanded = menu.value,
            onDismissRequest = { menu.value = false },
        ) {
            onOpenLottery?.let { open ->
                DropdownMenuItem(
                    text = { Text("抽奖玩法") },
                    onClick = {
                        menu.value = false
                        keyboard?.hide()
                        open()
                    },
                )
            }
            DropdownMenuItem(
                text = { Text("选择图片") },
                onClick = {
                    menu.value = false
                    picker.launch("image/*")
                },
            )
            DropdownMenuItem(
                text = { Text("粘贴剪贴板图片") },
                onClick = {
                    menu.value = false
                    if (!pasteImage(context, scope, busy, error, png)) {
                        error.value = "剪贴板中没有可读取的图片"
                    }
                },
            )
        }
    }

    png.value?.let { bytes ->
        AlertDialog(
            onDismissRequest = { png.value = null },
            title = { Text("发送图片") },
            text = {
                Column {
                    AsyncImage(
                        model = bytes,
                        contentDescription = "待发送图片",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Text("满 24 小时且移出同房间最近 80 条消息后，由服务端清理。", color = HDSkyMuted)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                            if (png.value != null) {
                                png.value = null
                                send(bytes)
                        }
                    },
                ) { Text("发送") }
            },
            dismissButton = {
                TextButton(onClick = { png.value = null }) { Text("取消") }
            },
        )
    }

    // A blank string means no error; both dismiss paths close the dialog by resetting it to empty.
    if (error.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { error.value = "" },
            confirmButton = {
                TextButton(onClick = { error.value = "" }) { Text("知道了") }
            },
            text = { Text(error.value) },
        )
    }
}

private fun chooseImage(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    png: MutableState<ByteArray?>,
    uri: Uri,
) {
    // A pick or paste that arrives while a preparation is running is dropped silently.
    if (busy.value) return
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            png.value = prepareChatImage(context, uri)
        } catch (t: CancellationException) {
            // Cancellation, for example when the scope ends with the composable, propagates
            // instead of showing as an error; finally still clears busy.
            throw t
        } catch (e: Exception) {
            // Uses the exception's message if it has one, otherwise a fixed "image preparation
            // failed" text.
            error.value = e.message ?: "图片准备失败"
        } finally {
            busy.value = false
        }
    }
}

private fun pasteImage(
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    png: MutableState<ByteArray?>,
): Boolean {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first clip item is read, and only a content URI counts, so text clips or file URIs
    // make the call return false.
    val uri = manager.primaryClip
        ?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)
        ?.uri
        ?.takeIf { it.scheme == "content" }
        ?: return false
    chooseImage(scope, busy, error, context, png, uri)
    // True means a URI was handed on, even if chooseImage ignored it because busy was set.
    return true
}
