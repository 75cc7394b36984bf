/*
 * Sends WebView file-upload requests to an external picker that offers only JPEG, PNG and WebP
 * images. The page's callback is kept in shared state so it can be answered once the picker
 * returns.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

private class FileChooserChromeClient(
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val chooserState: MutableState<ValueCallback<Array<Uri>>?>
) : WebChromeClient() {
    override fun onShowFileChooser(
        web: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean {
        // Only one chooser may be pending at a time, so any earlier callback is cancelled with
        // null before it is replaced.
        chooserState.value?.onReceiveValue(null)
        chooserState.value = callback
        launcher.launch(
            Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("image/jpeg", "image/png", "image/webp")
                )
        )
        // Returning true tells WebView the request was accepted, so the stored callback must be
        // invoked later.
        return true
    }
}
