/*
 * Runs one lottery request started by the page through the supplied request function, with a
 * 40-second limit. The outcome goes back over the page's message port as a JSON envelope keyed by
 * the request id. Success puts the response under "result". Timeouts and other failures put a
 * message under "error" and also update the shared loading, error and preview states for the
 * "context" and "create" actions. The outcome is discarded if the WebView was swapped or the store
 * owner changed while the request ran.
 */
package de.brasatra.hdsky.ui.screens

import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.ui.LotteryStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun CoroutineScope.handleLotteryMessage(
    requestId: String,
    view: WebView,
    identity: String,
    action: String,
    request: suspend (String, JSONObject) -> JSONObject,
    body: JSONObject,
    browserState: MutableState<WebView?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    previewState: MutableState<LotteryFormPreview?>,
    source: WebMessagePort
) {
    val envelope = JSONObject().put("id", requestId)
    try {
        // After 40 000 ms withTimeout throws TimeoutCancellationException, which the first catch
        // handles. The general CancellationException catch then rethrows real cancellation of the
        // scope instead of reporting it.
        val result = withTimeout(40_000) {
            request(action, body.optJSONObject("input") ?: JSONObject())
        }
        // Drop the reply if the browser was replaced or the owner changed meanwhile
        if (browserState.value !== view || identity != LotteryStore.state.value.owner) return
        // A response counts as failed only when it carries ok=false, and a missing field means
        // success. Its "error" text, or else its "message" text, becomes the thrown message and
        // ends up in the envelope.
        if (!result.optBoolean("ok", true)) {
            throw IllegalStateException(
                result.optString("error").ifBlank {
                    result.optString("message", "操作未完成，请重试原请求")
                }
            )
        }
        envelope.put("result", result)
        if (action == "context") {
            loadingState.value = false
            errorState.value = ""
        }
        if (action == "create") previewState.value = null
    } catch (timeout: TimeoutCancellationException) {
        if (browserState.value !== view || identity != LotteryStore.state.value.owner) return
        val message = "连接超时，发布状态待确认。请重试原请求，不会重复托管。"
        envelope.put("error", message)
        if (action == "create") {
            previewState.value = previewState.value?.copy(
                busy = false, error = message
            )
        }
        if (action == "context") {
            loadingState.value = false
            errorState.value = message
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (browserState.value !== view || identity != LotteryStore.state.value.owner) return
        envelope.put("error", error.message ?: "请求失败，请重试原操作")
        if (action == "create") {
            previewState.value = previewState.value?.copy(
                busy = false, error = error.message ?: "请求失败，请重试原操作"
            )
        }
        if (action == "context" && browserState.value === view) {
            loadingState.value = false
            errorState.value = error.message ?: ""
        }
    }
    // Replies are posted only to a page whose current URL passes trustedLotteryForm. Any exception
    // from postMessage is ignored.
    if (identity == LotteryStore.state.value.owner &&
        trustedLotteryForm(view.url)) {
        runCatching { source.postMessage(WebMessage(envelope.toString())) }
    }
}
