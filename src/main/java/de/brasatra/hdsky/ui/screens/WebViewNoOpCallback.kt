/*
 * Provides one shared WebView callback that does nothing when invoked.
 */
package de.brasatra.hdsky.ui.screens

import android.webkit.WebView

private object WebViewNoOpCallback : (WebView) -> Unit {
    override fun invoke(view: WebView) = Unit
}
