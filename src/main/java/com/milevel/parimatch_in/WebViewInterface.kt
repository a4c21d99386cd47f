/*
 * Turns on JavaScript and DOM storage before loading a URL, and stores the current page as the
 * last URL only when its host equals the given host.
 */
package com.milevel.parimatch_in

import android.net.Uri
import android.webkit.WebView

class WebViewInterface {

    fun loadUrlInWebView(webView: WebView, url: String) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.loadUrl(url)
    }

    fun savedLastUrl(webView: WebView, host: String, preference: MyPreference) {
        val url = webView.url ?: return
        if (Uri.parse(url).host == host) {
            preference.lastUrl = url
        }
    }
}
