/*
 * Shows an avatar dialog in which the user either picks a gallery image and crops it or chooses a
 * preset avatar from a grid. Each piece of editor state (selected choice, source bitmap, zoom,
 * offsets, local error, preparing flag) is kept as a MutableState holder, and the same holders are
 * passed to pickAvatarImage, SaveAvatarAction, DetectTransformGesturesCoroutine and
 * AvatarGridContent. A change in the source bitmap, zoom or offsets makes the circular preview
 * recompute off the main thread. The dialog is composed only while controller.editor is true, and
 * cancelling or dismissing sets it back to false.
 */
package de.brasatra.hdsky.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.AvatarChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UnifiedAvatarEditor(controller: UnifiedAvatarController) {
    // Returning before any remember call drops the remembered state while the editor is closed, so
    // each opening starts again with zoom 1 and zero offsets.
    if (!controller.editor) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Choice and source are keyed on controller, so passing a different controller clears them.
    // Zoom, offsets, error and preparing have no key and survive that change.
    val choiceState = remember(controller) { mutableStateOf<AvatarChoice?>(null) }
    var selectedChoice by choiceState
    val sourceState = remember(controller) { mutableStateOf<Bitmap?>(null) }
    var sourceBitmap by sourceState
    val zoomState = remember { mutableStateOf(1f) }
    var zoom by zoomState
    val offsetXState = remember { mutableStateOf(0f) }
    // Offsets are read-only here. They change only through the holders handed to the gesture
    // handler and the picker helper.
    val offsetX by offsetXState
    val offsetYState = remember { mutableStateOf(0f) }
    val offsetY by offsetYState
    val localErrorState = remember { mutableStateOf<String?>(null) }
    val localError by localErrorState
    val preparingState = remember { mutableStateOf(false) }
    val preparing by preparingState
    // A null uri, which GetContent returns when the user backs out, leaves every state unchanged.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Launched in the composition's scope, so the pick is cancelled if the dialog leaves
            // composition.
            scope.launch {
                pickAvatarImage(
                    context,
                    uri,
                    preparingState,
                    localErrorState,
                    sourceState,
                    choiceState,
                    zoomState,
                    offsetXState,
                    offsetYState
                )
            }
        }
    }
    // Keyed on the source and all three crop values. Any change, such as each slider step,
    // restarts the producer and cancels a crop that is still running. With no source bitmap the
    // preview stays null.
    val preview by produceState<Bitmap?>(null, sourceBitmap, zoom, offsetX, offsetY) {
        value = sourceBitmap?.let {
            withContext(Dispatchers.Default) { avatarCropBitmap(it, zoom, offsetX, offsetY) }
        }
    }
    // Outside taps and the back action close the dialog only when neither the controller nor the
    // local preparation is busy. Confirm also needs controller.readyToSave and either a preset
    // choice or a source image.
    AlertDialog(
        onDismissRequest = {
            if (!controller.busy && !preparing) controller.editor = false
        },
        confirmButton = {
            TextButton(
                onClick = SaveAvatarAction(
                    scope,
                    controller,
                    preparingState,
                    sourceState,
                    zoomState,
                    offsetXState,
                    offsetYState,
                    choiceState,
                    localErrorState
                ),
                enabled = !controller.busy &&
                    !preparing &&
                    controller.readyToSave &&
                    (selectedChoice != null || sourceBitmap != null)
            ) { Text("完成") }
        },
        dismissButton = {
            TextButton(
                onClick = { controller.editor = false },
                enabled = !controller.busy && !preparing
            ) { Text("取消") }
        },
        title = { Text("设置头像") },
        text = {
            Column(
                Modifier.fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The takeIf check hides a stale crop that preview may still hold after the source
                // is cleared. Without a source, UserAvatar shows the chosen preset's url, or
                // controller.path if nothing is chosen.
                preview?.takeIf { sourceBitmap != null }?.let { bitmap ->
                    Image(
                        bitmap.asImageBitmap(),
                        "裁剪头像",
                        Modifier.size(140.dp)
                            .clip(CircleShape)
                            .pointerInput(sourceBitmap) {
                                // Keyed on sourceBitmap, so the gesture handler restarts whenever
                                // a new image is loaded.
                                DetectTransformGesturesCoroutine(
                                    controller,
                                    preparingState,
                                    zoomState,
                                    offsetXState,
                                    offsetYState
                                ).run(this)
                            }
                    )
                    Text("拖动调整位置 · 双指缩放 · 正方形裁剪", color = HDSkyMuted)
                    // The slider writes zoom directly over the same 1 to 4 range the gestures
                    // share, and each change feeds the preview producer.
                    Slider(
                        value = zoom,
                        onValueChange = { zoom = it },
                        enabled = !controller.busy && !preparing,
                        valueRange = 1f..4f
                    )
                } ?: UserAvatar(
                    selectedChoice?.url ?: controller.path,
                    Modifier.size(100.dp)
                )
                TextButton(
                    onClick = { picker.launch("image/*") },
                    enabled = !controller.busy && !preparing
                ) {
                    Text("从相册选择")
                }
                Text("系统头像", color = HDSkyText)
                // A lazy grid cannot sit inside a verticalScroll column without a bounded height,
                // so it gets a fixed 210dp with four columns.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxWidth().height(210.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) { AvatarGridContent(controller, choiceState, sourceState, preparingState)(this) }
                (localError ?: controller.error)?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                // The error text just above shows localError first and falls back to
                // controller.error. The spinner appears while either the controller or the local
                // preparation is working.
                if (controller.busy || preparing) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                }
            }
        }
    )
}
