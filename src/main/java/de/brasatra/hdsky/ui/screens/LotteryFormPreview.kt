/*
 * Replaces the lottery page's own confirmation dialog with a native Compose one. The injected
 * preview script swaps the page dialog's showModal so that opening it posts the summary text,
 * confirm label and poster source to the native bridge. The WebView client turns that message into
 * a LotteryFormPreview, and LotteryFormPreviewDialog renders it. LOTTERY_CONFIRM_CLICK presses the
 * page's real confirm button, and it only does so when that button is enabled and the bridge
 * exists.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

/**
 * The dialog's view state: busy locks every control of the dialog and shows progress, a non-blank
 * error switches the confirm label to a retry, and an empty poster hides the image.
 */
data class LotteryFormPreview(
    val summary: String,
    val confirmLabel: String,
    val busy: Boolean = false,
    val error: String = "",
    val poster: String = "",
)

/**
 * The script returns false when the dialog, summary or confirm element is missing. The
 * data-androidPreview flag makes a second injection return true without wrapping showModal again.
 * A missing bridge throws from showModal, and a rejected post writes the error message into the
 * notice element. The page dialog is never really opened, so close only calls the original when
 * dialog.open is true.
 */
internal val LOTTERY_NATIVE_PREVIEW_SCRIPT = """(() => {
  const dialog = document.getElementById('confirm-dialog');
  if (!dialog || !document.getElementById('summary') || !document.getElementById('confirm')) return false;
  if (dialog.dataset.androidPreview === '1') return true;
  dialog.dataset.androidPreview = '1';
  dialog.showModal = function() {
    const bridge = window.webkit?.messageHandlers?.lottery;
    if (!bridge) throw new Error('预览连接未就绪，请稍后重试');
    bridge.postMessage({action:'preview',input:{
      summary:document.getElementById('summary').textContent,
      confirmLabel:document.getElementById('confirm').textContent,
      poster:document.getElementById('summary-poster')?.getAttribute('src') || ''
    }}).catch(error => { document.getElementById('notice').textContent = error.message; });
  };
  const originalClose = dialog.close.bind(dialog);
  dialog.close = function() { if (dialog.open) originalClose(); };
  return true;
})();"""

/**
 * The script returns false without clicking when the button is absent or disabled or the lottery
 * bridge is missing, and true once it has clicked.
 */
internal const val LOTTERY_CONFIRM_CLICK = """
(() => {
  const button = document.getElementById('confirm');
  if (!button || button.disabled || !window.webkit?.messageHandlers?.lottery) return false;
  button.click(); return true;
})();
"""

/**
 * While busy, outside dismissal and both buttons do nothing, so a submission in flight can be
 * neither cancelled nor sent twice.
 */
@Composable
internal fun LotteryFormPreviewDialog(value: LotteryFormPreview, cancel: () -> Unit, confirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = { if (!value.busy) cancel() },
        title = { Text("确认参与抽奖") },
        text = {
            Column(
                Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The error line sits above the progress bar, so a failed attempt stays visible
                // while a retry is running.
                if (value.error.isNotBlank()) Text(value.error, color = MaterialTheme.colorScheme.error)
                if (value.busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("正在提交，请勿重复操作…", color = HDSkyMuted)
                }
                // Only posters that passed the client's URL check reach here; a blank value skips
                // the image.
                if (value.poster.isNotBlank()) LotteryPoster(value.poster, 160)
                Text(value.summary, color = HDSkyText)
            }
        },
        confirmButton = {
            TextButton(onClick = confirm, enabled = !value.busy) {
                // Busy takes precedence over error: with busy true and error "timeout" the label
                // reads as submitting, and once busy is false the same error turns it into the
                // retry label.
                Text(
                    when {
                        value.busy -> "正在提交…"
                        value.error.isNotBlank() -> "重试原请求"
                        else -> value.confirmLabel
                    }
                )
            }
        },
        dismissButton = { TextButton(onClick = cancel, enabled = !value.busy) { Text("取消") } },
        containerColor = HDSkyPanel
    )
}
