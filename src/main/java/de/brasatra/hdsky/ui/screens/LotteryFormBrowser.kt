/*
 * Shows the lottery creation page in a WebView inside Compose, with a loading and error overlay, a
 * bridge for the page's file picker, and a preview dialog whose confirm action clicks the page's
 * own submit button. Each owner and attempt pair gets a fresh WebView through key, and the
 * DisposableEffect for the same pair tears the old one down. The loading, error, browser and
 * preview states are passed as MutableState objects to LotteryWebViewClient, which writes them
 * back so the overlay and dialog recompose. Two timers, at 25 s and 47 s, turn a load or a submit
 * that hangs into a visible message.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.LotteryStore
import de.brasatra.hdsky.data.ServerSettings
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.net.URI

// Hands the native message port to the page and routes window.webkit lottery calls through it.
internal val LOTTERY_PORT_SCRIPT = """
(() => {
  if (window !== window.top) return;
  if (typeof load !== 'function' || document.getElementById('confirm-dialog')?.dataset.androidPreview !== '1') return false;
  window.addEventListener('message', function connect(event) {
    if ((event.origin !== location.origin && !(event.origin === '' && event.source === null)) ||
        event.data !== 'hdsky-lottery-port' || !event.ports[0]) return;
    window.removeEventListener('message', connect);
    const port = event.ports[0], waiting = new Map(); let sequence = 0;
    port.onmessage = e => { const r = JSON.parse(e.data), p = waiting.get(r.id);
      if (!p) return; waiting.delete(r.id); clearTimeout(p.timer);
      r.error ? p.reject(new Error(r.error)) : p.resolve(r.result); };
    window.webkit = {messageHandlers:{lottery:{postMessage:body => new Promise((resolve,reject) => {
      const id = String(++sequence);
      const timer = setTimeout(() => { waiting.delete(id); reject(new TypeError('连接中断，请重试原操作')); },45000);
      waiting.set(id,{resolve,reject,timer}); port.postMessage(JSON.stringify({...body,id}));
    })}}};
    load();
  });
  return true;
})();
""".trimIndent()

// Only the lottery creation page on the portal origin is trusted.
fun trustedLotteryForm(url: String?): Boolean = runCatching {
    // A null url becomes an empty URI with no scheme, so it fails the check. Syntax errors are
    // caught by runCatching and also give false.
    val uri = URI(url ?: ""); val origin = URI(ServerSettings.portalUrl)
    // The query is not compared, so the page loaded with ?portal=1 passes on path
    // "/lottery/create". Ports must match exactly: without an explicit port both are -1, but an
    // explicit :443 gives 443 ≠ -1 and is rejected.
    uri.scheme == origin.scheme && uri.host == origin.host && uri.port == origin.port && uri.path == "/lottery/create"
}.getOrDefault(false)

/**
 * onReady receives the WebView only after the message port has been handed to the page. request
 * defaults to LotteryStore::form.
 */
@Composable
fun LotteryFormBrowser(
    modifier: Modifier = Modifier,
    onReady: (WebView) -> Unit = {},
    request: suspend (String, JSONObject?) -> JSONObject = { action, input -> LotteryStore.form(action, input ?: JSONObject()) }
) {
    // The State objects themselves are kept, not just their values, so the WebView client can
    // write to them from its callbacks.
    val model by LotteryStore.state.collectAsState(); val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    val errorState = remember { mutableStateOf("") }; var error by errorState; var attempt by remember { mutableIntStateOf(0) }
    val browserState = remember { mutableStateOf<WebView?>(null) }; var browser by browserState; var file by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // remember(owner) drops any open preview when the owner changes.
    val owner = model.owner; val previewState = remember(owner) { mutableStateOf<LotteryFormPreview?>(null) }; var preview by previewState
    // The client is built once per WebView, so it reads onReady through this State to call the
    // latest lambda.
    val current = rememberUpdatedState(onReady)
    // This restarts for every owner or attempt. If nothing has cleared loading after 25 s, the
    // overlay switches to the timeout error.
    LaunchedEffect(owner, attempt) { loading = true; error = ""; delay(25_000L); if (loading) { loading = false; error = "抽奖页面加载超时，请重新加载" } }
    val scope = rememberCoroutineScope()
    // A result other than RESULT_OK answers with null. The pending callback is always answered and
    // cleared, so the page can open the picker again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { activity ->
        val uri = if (activity.resultCode == Activity.RESULT_OK) WebChromeClient.FileChooserParams.parseResult(activity.resultCode, activity.data) else null
        file?.onReceiveValue(uri); file = null
    }
    // This runs when owner or attempt changes or the composable leaves. Clearing preview and
    // cancelling a pending picker here keeps them from reaching the next WebView.
    DisposableEffect(owner, attempt) { val view = browser; onDispose {
        preview = null; file?.onReceiveValue(null); file = null; view?.let { it.stopLoading()
        // Detaching the chrome client first stops the dying page from opening the file chooser.
        it.webChromeClient = null
        // The client is swapped for a plain WebViewClient after the blank load is started. This
        // keeps the blank page's start from reaching LotteryWebViewClient.onPageStarted and
        // writing its error into the shared state.
        it.loadDataWithBaseURL("about:blank", "", "text/plain", "UTF-8", null); it.webViewClient = WebViewClient(); it.destroy() }; if (browser === view) browser = null
    } }
    // Because of key, a new owner or attempt runs the factory again and creates a new WebView,
    // instead of reusing the old one.
    Box(modifier.heightIn(min = 280.dp), contentAlignment = Alignment.TopStart) { key(owner, attempt) { AndroidView({ context -> WebView(context).apply {
        // JavaScript is needed for the injected bridge scripts. DOM storage and file access are
        // turned off.
        browser = this; settings.javaScriptEnabled = true; settings.domStorageEnabled = false; settings.allowFileAccess = false
        settings.allowContentAccess = true; settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Pop-up windows and third-party cookies are refused for this WebView.
        settings.setSupportMultipleWindows(false); CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, parameters: FileChooserParams?): Boolean {
                // Any earlier chooser callback is answered with null before the new one is stored.
                // Without an intent, false is returned.
                file?.onReceiveValue(null); file = callback; val intent = parameters?.createIntent() ?: return false
                // A failed launch returns false instead of throwing out of the WebView callback.
                return runCatching { launcher.launch(intent) }.isSuccess
            }
        }
        // The client receives the same State objects as this composable, and the owner this
        // WebView was built for.
        webViewClient = LotteryWebViewClient(browserState, loadingState, errorState, owner, scope, previewState, request, current); loadUrl("${ServerSettings.portalUrl}/lottery/create?portal=1")
    } }, Modifier.fillMaxSize()) }
    // Dismissing the dialog clears preview. The trailing lambda is the confirm action.
    preview?.let { pending -> LotteryFormPreviewDialog(pending, { preview = null }) {
        // Before it submits, the current URL is checked again, since the page may have navigated
        // since the preview opened.
        val target = browser; if (target == null || !trustedLotteryForm(target.url)) { preview = pending.copy(error = "页面连接已失效，请返回修改后重新打开预览"); return@LotteryFormPreviewDialog }
        // The script clicks only when the button exists and is enabled and the bridge is
        // installed. evaluateJavascript returns JSON text, so success arrives as the string
        // "true", and anything else clears busy with a message.
        preview = pending.copy(busy = true, error = ""); target.evaluateJavascript("""
(() => {
  const button = document.getElementById('confirm');
  if (!button || button.disabled || !window.webkit?.messageHandlers?.lottery) return false;
  button.click(); return true;
})();
""") { if (it != "true") preview = preview?.copy(busy = false, error = "提交未启动，请稍后重试原请求") }
    } }
    // Ends the busy state when no result arrived in time.
    if (preview?.busy == true) LaunchedEffect(preview?.busy) { delay(47_000L)
        // The effect is keyed on busy, so it restarts each time busy turns on. Its 47 s is longer
        // than the page's 45 s port timeout, so the page's own rejection has a chance to arrive
        // first.
        preview = preview?.copy(busy = false, error = "发布结果待确认，请重试原请求或在发布记录中核对，不会重复托管。") }
    // matchParentSize lays the overlay over the WebView whenever it is loading or has an error.
    if (loading || error.isNotBlank()) Surface(Modifier.matchParentSize(), color = HDSkyBackground) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (loading) { CircularProgressIndicator(); Text("抽奖页面加载中…", color = HDSkyMuted) } else {
            // Incrementing attempt rekeys the WebView, disposes the old one and restarts the 25 s
            // timer.
            Text("抽奖页面加载失败", color = HDSkyText); Text(error, color = HDSkyMuted); Button({ attempt += 1 }) { Text("重新加载") } }
    } }
    }
}
