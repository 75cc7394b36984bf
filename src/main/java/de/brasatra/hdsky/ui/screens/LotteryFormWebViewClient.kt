/*
 * A WebViewClient that keeps the WebView on the lottery form and bridges the page to native code.
 * Every navigation closes the old message port. When a trusted page finishes loading for the
 * current owner, the client opens a new channel, injects the preview and port scripts, posts one
 * end to the page and then calls the ready callback. Incoming "preview" messages fill previewState
 * directly, while the other allowed actions go to requestHandler on the given scope, and their
 * replies are sent back by id. The page URL and the LotteryStore owner are checked again before
 * setup, on every message and before each reply.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.brasatra.hdsky.ui.LotteryStore

import java.io.ByteArrayInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * identity is compared against LotteryStore's current owner, so messages and replies stop as soon
 * as the owner changes. currentReadyState is read only when it is called, so the latest ready
 * callback is used.
 */
private class LotteryFormWebViewClient(
    private val browserState: MutableState<WebView?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val identity: String,
    private val scope: CoroutineScope,
    private val previewState: MutableState<LotteryFormPreview?>,
    private val requestHandler: suspend (String, JSONObject) -> JSONObject,
    private val currentReadyState: State<(WebView) -> Unit>,
) : WebViewClient() {
    /**
     * This is the native end of the current channel. It is closed on each page start and replaced
     * on each page finish, so a page left behind loses its channel.
     */
    private var port: WebMessagePort? = null

    /**
     * Returning true cancels the navigation, so only URLs accepted by trustedLotteryForm load in
     * this WebView; a null request is checked as a null URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        !trustedLotteryForm(request?.url?.toString())

    // Only HTTPS requests to the lottery host may load; everything else gets an empty response.
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // A request without a URL falls through to normal loading.
        val url = request?.url ?: return null
        if (url.scheme == "https" && url.host == Uri.parse("https://lottery.example").host) return null
        // An empty 200-style body blocks the resource without raising a load error on the main
        // frame.
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        failure: WebResourceError?,
    ) {
        // Errors from an older WebView or from subresources are ignored, so only a failed main
        // page clears loading and sets the error.
        if (browserState.value !== view || request?.isForMainFrame != true) return
        loadingState.value = false
        errorState.value =
            failure?.description?.toString()
                ?: "页面加载失败"
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ) {
        if (browserState.value !== view || request?.isForMainFrame != true) return
        loadingState.value = false
        errorState.value =
            "页面加载失败（${response?.statusCode}）"
    }

    /**
     * Closing the port first means no message from the previous page can be handled once
     * navigation starts.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        port?.close()
        port = null
        if (!trustedLotteryForm(url)) {
            view?.stopLoading()
            loadingState.value = false
            errorState.value =
                "抽奖页面来源无效"
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // No channel is created for untrusted pages or when the form belongs to a different owner.
        if (!trustedLotteryForm(url) || identity != LotteryStore.state.value.owner) return
        // ports[0] stays native and ports[1] is transferred to the page after the scripts succeed.
        val ports = view.createWebMessageChannel()
        // onPageFinished can run more than once for a page, so any earlier port is closed before
        // being replaced.
        port?.close()
        port =
            ports[0].also { local ->
                local.setWebMessageCallback(
                    object : WebMessagePort.WebMessageCallback() {
                        override fun onMessage(source: WebMessagePort, message: WebMessage?) {
                            // The page may have navigated, or the owner may have changed, since
                            // the channel was made, so both checks run again for each message.
                            if (
                                !trustedLotteryForm(view.url) ||
                                    identity != LotteryStore.state.value.owner
                            )
                                return
                            val payload =
                                runCatching {
                                        // Null data becomes an empty string, which JSONObject
                                        // rejects, so malformed or empty messages are dropped
                                        // without reply.
                                        org.json.JSONObject(message?.data.orEmpty())
                                    }
                                    .getOrNull() ?: return
                            val action = payload.optString("action")
                            val id = payload.optString("id")
                            // Unknown actions and ids longer than 100 characters are dropped
                            // silently; a missing id reads as an empty string.
                            if (action !in setOf("context", "create", "poster", "preview")) return
                            if (id.length > 100) return
                            if (action == "preview") {
                                val input = payload.optJSONObject("input") ?: return
                                val summary = input.optString("summary")
                                // The summary must be non-blank and at most 20,000 characters.
                                if (summary.isBlank() || summary.length > 20_000) return
                                // While a submission is busy, new preview requests are ignored so
                                // the open dialog is not replaced.
                                if (previewState.value?.busy == true) return
                                // The label is cut to 80 characters before the blank check, so a
                                // label starting with 80 spaces falls back to the default.
                                val confirmLabel =
                                    input.optString("confirmLabel")
                                        .take(80)
                                        .ifBlank { "确认发布" }
                                val poster =
                                    input.optString("poster")
                                        .takeIf { lotteryPosterUrl(it) != null }.orEmpty()
                                previewState.value =
                                    LotteryFormPreview(
                                        summary = summary,
                                        confirmLabel = confirmLabel,
                                        poster = poster,
                                    )
                                // The page gets an immediate ok reply under its id; the actual
                                // confirmation happens later through the dialog.
                                source.postMessage(
                                    WebMessage(
                                        org.json
                                            .JSONObject()
                                            .put("id", id)
                                            .put(
                                                "result",
                                                org.json.JSONObject().put("ok", true),
                                            )
                                            .toString()
                                    )
                                )
                                return
                            }
                            // Non-preview actions run off the message callback; any failure from
                            // requestHandler becomes an "error" field built by
                            // LotteryActionErrors.detailed.
                            scope.launch {
                                val response =
                                    runCatching {
                                            val result = requestHandler(action, payload)
                                            org.json.JSONObject()
                                                .put("id", id)
                                                .put("result", result)
                                        }
                                        .getOrElse {
                                            org.json
                                                .JSONObject()
                                                .put("id", id)
                                                .put(
                                                    "error",
                                                    LotteryActionErrors.detailed(it),
                                                )
                                        }
                                // After the suspension the page may have left the form; replies
                                // are then dropped, except for "context", which is still sent.
                                if (
                                    !trustedLotteryForm(view.url) &&
                                        action != "context"
                                )
                                    return@launch
                                if (identity != LotteryStore.state.value.owner) return@launch
                                // A post that throws, for example on a port closed by navigation,
                                // counts as not delivered.
                                val delivered =
                                    runCatching {
                                            source.postMessage(
                                                WebMessage(response.toString())
                                            )
                                            true
                                        }
                                        .getOrDefault(false)
                                // For an undelivered non-context reply, the client waits 150 ms
                                // and resyncs the context, but only if this WebView is still the
                                // current one.
                                if (!delivered && action != "context") {
                                    if (browserState.value === view) {
                                        delay(150)
                                        syncLotteryContext(view, identity, browserState)
                                    }
                                    return@launch
                                }
                                // After a successful create, the page context is synced again.
                                if (action == "create" && browserState.value === view)
                                    syncLotteryContext(view, identity, browserState)
                            }
                        }
                    }
                )
            }
        // Both scripts run in one evaluation, and the callback receives the JSON-encoded
        // completion value of the combined source.
        view.evaluateJavascript("$LOTTERY_NATIVE_PREVIEW_SCRIPT\n$LOTTERY_PORT_SCRIPT") { result ->
            if (result != "true") {
                loadingState.value = false
                errorState.value =
                    "页面脚本加载失败，请更新 Android System WebView 后重试"
                // Both ends are closed so the unused channel does not linger after a failed
                // injection.
                ports.forEach { it.close() }
                return@evaluateJavascript
            }
            // If the page navigated away while the scripts ran, it gets no port and the ready
            // callback is not called.
            if (!trustedLotteryForm(view.url)) return@evaluateJavascript
            // Hand the page its end of the message channel.
            view.postWebMessage(
                WebMessage("hdsky-lottery-port", arrayOf(ports[1])),
                Uri.parse("https://lottery.example"),
            )
            currentReadyState.value(view)
        }
    }
}
