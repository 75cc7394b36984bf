/*
 * Shows a snackbar while EmbyMetadataFeedback holds a notice whose retry time is still in the
 * future, naming that time as HH:mm and offering a button that calls dismiss.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.EmbyMetadataFeedback
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun EmbyMetadataNotice(modifier: Modifier = Modifier) {
    // A null notice renders nothing, and each new flow value recomposes this.
    val notice = EmbyMetadataFeedback.notice.collectAsState().value ?: return
    // Nothing to show once the retry time has passed.
    if (notice.retryAtMs <= System.currentTimeMillis()) return
    // The formatter runs again only when retryAtMs changes, using the device locale and default
    // time zone.
    val retryAt = remember(notice.retryAtMs) {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(notice.retryAtMs))
    }

    Snackbar(
        modifier = modifier.padding(12.dp),
        action = {
            TextButton(onClick = EmbyMetadataFeedback::dismiss) {
                Text("关闭")
            }
        }
    ) {
        // The message embeds the formatted retry time.
        Text(
            "自动刮削已达服务器限额，可在 $retryAt 后重试。已有资料继续显示，手动资源搜索不受此限额影响。"
        )
    }
}
