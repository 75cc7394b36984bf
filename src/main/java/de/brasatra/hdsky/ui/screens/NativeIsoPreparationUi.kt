/*
 * Decides whether a playback source needs native ISO preparation, and if so runs that preparation
 * in a coroutine tied to the composition. The outcome becomes a NativeIsoState that is either
 * preparing, failed with a message, or holding the source to play. A separate loading screen shows
 * progress and offers an external-player fallback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.media.iso.NativeIsoLibrary
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.media.iso.isRawIso
import de.brasatra.hdsky.media.iso.prepareNativeIso
import de.brasatra.hdsky.model.EmbyPlaybackSource
import java.io.IOException
import java.util.concurrent.CancellationException

/** Native ISO preparation: still preparing, failed with a message, or the source to play. */
data class NativeIsoState(
    val playbackSource: EmbyPlaybackSource? = null,
    val isPreparing: Boolean = false,
    val message: String? = null,
)

@Composable
fun rememberNativeIsoState(source: EmbyPlaybackSource?, key: Int): NativeIsoState {
    val context = LocalContext.current.applicationContext
    // 只有尚未转为原生的原始ISO才需要准备，其它直接透传
    if (source == null || !source.isRawIso || source.isNativeIso) {
        return NativeIsoState(playbackSource = source)
    }
    val state = produceState(
        initialValue = NativeIsoState(isPreparing = true),
        key1 = source.url, key2 = source.playSessionId, key3 = key,
    ) {
        // produceState keeps its holder across key changes. Without this reset, a retry would keep
        // showing the old result or error until the new run ends.
        value = NativeIsoState(isPreparing = true)
        if (!NativeIsoLibrary.available) {
            value = NativeIsoState(message = "此设备暂需使用外部播放器播放原盘")
        } else {
            try {
                val resolved = prepareNativeIso(context, source)
                value = NativeIsoState(playbackSource = resolved)
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                // When an IOException has no message, generic retry text is shown instead. Any
                // other exception is reported as an unsupported disc structure.
                value = NativeIsoState(message = error.message ?: "原盘准备失败，请重试或切换线路")
            } catch (error: Exception) {
                value = NativeIsoState(message = "原盘结构暂不受支持，可使用外部播放器")
            }
        }
    }
    return state.value
}

@Composable
fun NativeIsoLoading(title: String, close: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(20.dp))
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text("正在读取原盘结构…")
        // Here close is the only action, labelled as switching to the external player.
        TextButton(onClick = close) { Text("使用外部播放器") }
    }
}
