/*
 * Releases the screen's browser resources when a Compose effect is disposed: it clears the preview
 * and chooser states and destroys the held WebView.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class BrowserDisposeEffect(
    private val previewState: MutableState<LotteryFormPreview?>,
    private val chooserState: MutableState<ValueCallback<Array<Uri>>?>,
    private val browserState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        previewState.value = null
        // The pending upload request gets a null answer before its callback is dropped, so the
        // page is not left waiting.
        chooserState.value?.onReceiveValue(null)
        chooserState.value = null
        browserState.value?.apply {
            stopLoading()
            loadUrl("about:blank")
            removeAllViews()
            destroy()
        }
        browserState.value = null
    }
}
