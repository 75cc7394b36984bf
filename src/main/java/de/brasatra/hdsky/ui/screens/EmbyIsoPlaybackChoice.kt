/*
 * Shows a centred prompt that offers to open an Emby playback source in an external app, with an
 * optional retry action and a cancel action. Pressing the main button sends the source URL as a
 * "video/iso" view intent. It first checks whether any activity can handle that intent. If one
 * can, it opens a chooser; if none can, or the launch throws, it sets a flag that shows an error
 * line.
 */
package de.brasatra.hdsky.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyPlaybackSource

@Composable
fun EmbyIsoPlaybackChoice(title: String, source: EmbyPlaybackSource, close: () -> Unit, message: String = "此原盘暂需使用支持 ISO 的外部播放器打开。", retry: (() -> Unit)? = null) {
    val context = LocalContext.current
    val playSessionId = source.playSessionId
    // The failure flag is keyed on playSessionId, so a new session starts with the error line
    // hidden again.
    val failed = androidx.compose.runtime.remember(playSessionId) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        Text(message)
        Spacer(Modifier.height(16.dp))
        Button(onClick = { try {
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(source.url), "video/iso")
            val packageManager: PackageManager = context.packageManager
            // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents, and an empty
            // result sets the error flag without launching anything.
            val resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfo.isEmpty()) {
                failed.value = true
            } else {
                // The chooser appears even when only one app matches, so the user always picks the
                // player.
                context.startActivity(Intent.createChooser(intent, "选择原盘播放器"))
            }
        } catch (_: ActivityNotFoundException) {
            failed.value = true
        } }) { Text("使用外部播放器打开") }
        if (failed.value) {
            Text("没有找到可用的播放器，请安装支持 ISO 的播放器后重试")
        }

        // The retry button is drawn only when the caller passes a retry callback.
        retry?.let {
            TextButton(onClick = it) { Text("重试从头播放") }
        }
        TextButton(onClick = close) { Text("取消") }
    }
}
