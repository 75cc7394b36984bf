/*
 * Confines a lottery WebView to the portal and connects the page to native code through a message
 * channel. Navigation and subresources outside the trusted form or portal host are blocked, and
 * main-frame failures are written into the shared loading and error state. Every page start closes
 * the previous port. When a trusted page finishes for the current owner, a new channel is opened:
 * one end gets LotteryWebMessageCallback, and the other is posted to the page once the injected
 * scripts report that they have mounted.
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
import de.brasatra.hdsky.data.ServerSettings
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.ByteArrayInputStream

/**
 * identity is the owner this WebView was created for. It is compared with the store's current
 * owner before any channel is opened.
 */
internal class LotteryWebViewClient(private val browser: MutableState<WebView?>, private val loading: MutableState<Boolean>, private val error: MutableState<String>, private val identity: String, private val scope: CoroutineScope, private val preview: MutableState<LotteryFormPreview?>, private val request: suspend (String, JSONObject?) -> JSONObject, private val currentReady: State<(WebView) -> Unit>) : WebViewClient() {
    private var port: WebMessagePort? = null
    /**
     * Returning true cancels the load, so any link away from the form is blocked.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
        !trustedLotteryForm(request?.url?.toString())
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url ?: return null
        // Only https requests to the portal host load normally. Every other request gets an empty
        // text/plain body instead of going to the network.
        return if (url.scheme == Uri.parse(ServerSettings.portalUrl).scheme && url.host == Uri.parse(ServerSettings.portalUrl).host) null
        else WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
    }
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, failure: WebResourceError?) {
        // Matching browser.value ignores callbacks from a WebView that has already been replaced.
        // Subframe failures are ignored.
        if (browser.value == view && request?.isForMainFrame == true) { loading.value = false; error.value = failure?.description?.toString() ?: "页面加载失败" } }
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        if (browser.value == view && request?.isForMainFrame == true) { loading.value = false; error.value = "页面加载失败（${response?.statusCode}）" } }
    override fun onPageStarted(view: WebView?, url: String?, icon: Bitmap?) {
        // A port from the previous page is closed on every start. A page that is not trusted is
        // stopped and reported.
        port?.close(); port = null; if (!trustedLotteryForm(url)) { view?.stopLoading(); loading.value = false; error.value = "抽奖页面来源无效" }
    }
    /**
     * This returns early if the owner changed after this WebView was built.
     */
    override fun onPageFinished(view: WebView, url: String?) { if (!trustedLotteryForm(url) || identity != LotteryStore.state.value.owner) return
        val ports = view.createWebMessageChannel(); port?.close(); port = ports[0]
        ports[0].setWebMessageCallback(
            LotteryWebMessageCallback(view, identity, scope, preview, request, browser, loading, error)
        )
        // The callback gets the value of the last expression. That is true only when the port
        // script's guard passes in the top frame.
        view.evaluateJavascript(LOTTERY_NATIVE_PREVIEW_SCRIPT + '\n' + LOTTERY_PORT_SCRIPT) { mounted -> if (mounted != "true") {
            // Both ends are closed, so the unused channel does not stay open.
            loading.value = false; error.value = "页面脚本加载失败，请更新 Android System WebView 后重试"; ports.forEach(WebMessagePort::close)
            return@evaluateJavascript
        }
        // The URL is checked again because this callback runs later. The port is posted with the
        // portal as target origin, and onReady fires only after that.
        if (trustedLotteryForm(view.url)) { view.postWebMessage(WebMessage("hdsky-lottery-port", arrayOf(ports[1])), Uri.parse(ServerSettings.portalUrl)); currentReady.value(view) }
        }
    }
}
