package de.brasatra.hdsky.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.PortalTvLogin
import de.brasatra.hdsky.data.TvLoginAccountChanged
import de.brasatra.hdsky.data.TvLoginDetails
import de.brasatra.hdsky.data.shouldResetPortalSession
import de.brasatra.hdsky.data.tvLoginChallenge
import de.brasatra.hdsky.model.Account
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Intent of a QR scanner app; it answers with the scanned text in [SCAN_RESULT]. */
internal const val TV_LOGIN_SCAN_ACTION = "com.google.zxing.client.android.SCAN"
internal const val SCAN_RESULT = "SCAN_RESULT"

private sealed interface TvLoginStep {
    data object Inspecting : TvLoginStep
    data class Review(val challenge: String, val details: TvLoginDetails) : TvLoginStep
    data class Confirming(val challenge: String, val details: TvLoginDetails) : TvLoginStep
    data object Done : TvLoginStep
    /** [retry] repeats the failed request; null when only a new scan helps. */
    data class Failed(val message: String, val retry: (() -> Unit)?) : TvLoginStep
}

/**
 * Approves a TV login from the phone: the returned action scans the TV's QR code
 * (`hdsky://tv-login/v1/<challenge>`), then the dialog shows the TV's code for comparison and
 * confirms it for [account]. The camera scan is handed to a scanner app.
 */
@Composable
fun rememberTvLoginScanner(
    account: Account?,
    tvLogin: PortalTvLogin,
    onSessionExpired: () -> Unit,
): () -> Unit {
    val scope = rememberCoroutineScope()
    val currentAccount by rememberUpdatedState(account)
    val sessionExpired by rememberUpdatedState(onSessionExpired)
    var step by remember { mutableStateOf<TvLoginStep?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }

    fun fail(error: Throwable, retry: (() -> Unit)?) {
        step = when {
            error is TvLoginAccountChanged -> TvLoginStep.Failed("账号已变更，请重新扫码", null)
            error is PortalApiException && shouldResetPortalSession(error.statusCode, error.message, error.code) -> {
                sessionExpired()
                null
            }
            error is IllegalArgumentException -> TvLoginStep.Failed("电视登录请求无效或已过期，请在电视上刷新二维码", null)
            else -> TvLoginStep.Failed(error.message?.takeIf(String::isNotBlank) ?: "电视登录失败，请重试", retry)
        }
    }

    fun inspect(challenge: String) {
        val accountId = currentAccount?.accountId ?: return
        step = TvLoginStep.Inspecting
        job = scope.launch {
            try {
                step = TvLoginStep.Review(challenge, tvLogin.inspect(accountId, challenge))
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Throwable) {
                fail(error) { inspect(challenge) }
            }
        }
    }

    fun confirm(challenge: String, details: TvLoginDetails) {
        val accountId = currentAccount?.accountId ?: return
        step = TvLoginStep.Confirming(challenge, details)
        job = scope.launch {
            try {
                tvLogin.confirm(accountId, challenge, details)
                step = TvLoginStep.Done
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Throwable) {
                fail(error) { confirm(challenge, details) }
            }
        }
    }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val text = result.data?.getStringExtra(SCAN_RESULT).orEmpty().trim()
        val challenge = tvLoginChallenge(text)
        if (challenge == null) {
            step = TvLoginStep.Failed("这不是 HDSky 电视登录二维码", null)
        } else {
            inspect(challenge)
        }
    }

    val scan: () -> Unit = {
        if ((currentAccount?.accountId ?: 0L) > 0L) {
            job?.cancel()
            step = null
            try {
                launcher.launch(Intent(TV_LOGIN_SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE"))
            } catch (_: ActivityNotFoundException) {
                step = TvLoginStep.Failed("未找到可用的扫码应用", null)
            }
        }
    }

    val close = {
        job?.cancel()
        step = null
    }

    when (val current = step) {
        null -> Unit
        TvLoginStep.Inspecting -> AlertDialog(
            onDismissRequest = close,
            title = { Text("扫码登录电视") },
            text = { CircularProgressIndicator() },
            confirmButton = {},
            dismissButton = { TextButton(onClick = close, content = TvLoginScannerCancelButton) },
        )
        is TvLoginStep.Review -> AlertDialog(
            onDismissRequest = close,
            title = { Text("确认电视登录") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("请核对电视上显示的验证码：", color = HDSkyMuted)
                    Text(current.details.code, color = HDSkyCyan, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "有效期至 ${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(current.details.expiresAtMs))}",
                        color = HDSkyMuted,
                        fontSize = 12.sp,
                    )
                    Text("确认后电视将登录当前账号 ${currentAccount?.displayName.orEmpty()}", color = HDSkyText)
                }
            },
            confirmButton = {
                TextButton(onClick = { confirm(current.challenge, current.details) }, content = TvLoginScannerConfirmButton)
            },
            dismissButton = { TextButton(onClick = close, content = TvLoginScannerCancelButton) },
        )
        is TvLoginStep.Confirming -> AlertDialog(
            onDismissRequest = {},
            title = { Text("正在确认登录") },
            text = { CircularProgressIndicator() },
            confirmButton = {},
        )
        TvLoginStep.Done -> AlertDialog(
            onDismissRequest = close,
            title = { Text("电视已登录") },
            text = { Text("电视端已登录当前账号。") },
            confirmButton = { TextButton(onClick = close, content = TvLoginScannerDoneButton) },
        )
        is TvLoginStep.Failed -> AlertDialog(
            onDismissRequest = close,
            title = { Text("电视登录未完成") },
            text = { Text(current.message) },
            confirmButton = {
                val retry = current.retry
                if (retry != null) {
                    TextButton(onClick = retry, content = TvLoginScannerRetryButton)
                } else {
                    TextButton(onClick = scan, content = TvLoginScannerRescanButton)
                }
            },
            dismissButton = { TextButton(onClick = close, content = TvLoginScannerCloseButton) },
        )
    }
    return scan
}
