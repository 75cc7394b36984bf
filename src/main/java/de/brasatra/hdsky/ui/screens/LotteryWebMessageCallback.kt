package de.brasatra.hdsky.ui.screens

import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.ui.LotteryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Native end of the lottery page's message channel. Messages are {id, action, input}; "preview"
 * opens the native preview dialog and is answered at once, the other actions go to request and
 * are answered with {id, result} or {id, error}.
 */
internal class LotteryWebMessageCallback(
    private val view: WebView,
    private val identity: String,
    private val scope: CoroutineScope,
    private val preview: MutableState<LotteryFormPreview?>,
    private val request: suspend (String, JSONObject?) -> JSONObject,
    private val browser: MutableState<WebView?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
) : WebMessagePort.WebMessageCallback() {
    override fun onMessage(port: WebMessagePort, message: WebMessage?) {
        // Rechecked on every message: the page may have navigated or the owner changed.
        if (!trustedLotteryForm(view.url) || identity != LotteryStore.state.value.owner) return
        val payload = runCatching { JSONObject(message?.data.orEmpty()) }.getOrNull() ?: return
        val action = payload.optString("action")
        val id = payload.optString("id")
        if (action !in setOf("context", "create", "poster", "preview") || id.length > 100) return
        if (action == "preview") {
            val input = payload.optJSONObject("input") ?: return
            val summary = input.optString("summary")
            if (summary.isBlank() || summary.length > 20_000 || preview.value?.busy == true) return
            preview.value = LotteryFormPreview(
                summary = summary,
                confirmLabel = input.optString("confirmLabel").take(80).ifBlank { "确认发布" },
                poster = input.optString("poster").takeIf { lotteryPosterUrl(it) != null }.orEmpty(),
            )
            port.postMessage(WebMessage(JSONObject().put("id", id).put("result", JSONObject().put("ok", true)).toString()))
            return
        }
        scope.launch {
            handleLotteryMessage(id, view, identity, action, { name, input -> request(name, input) }, payload, browser, loading, error, preview, port)
            // A successful create changes what the page should show, so the context is pushed again.
            if (action == "create" && browser.value === view && preview.value == null) syncLotteryContext(view, identity, browser)
        }
    }
}

/** Asks the page to load its context again through the channel (the page's global load()). */
internal fun syncLotteryContext(view: WebView, identity: String, browserState: MutableState<WebView?>) {
    if (browserState.value !== view || identity != LotteryStore.state.value.owner || !trustedLotteryForm(view.url)) return
    view.evaluateJavascript("typeof load === 'function' && (load(), true)", null)
}

internal object LotteryActionErrors {
    fun detailed(error: Throwable): String = error.message?.takeIf { it.isNotBlank() } ?: "请求失败，请重试原操作"
}
