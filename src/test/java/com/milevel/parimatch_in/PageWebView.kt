/*
 * Shadows WebView so that javascript: URLs are collected in scripts rather than treated as page
 * loads; tests can then read injected code, while lastLoadedUrl keeps the last real page.
 */
package com.milevel.parimatch_in

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// As on a device, a javascript: URL runs in the page, not as a page load.
@Implements(WebView::class)
class PageWebView : ShadowWebView() {

    val scripts = mutableListOf<String>()

    @Implementation
    public override fun loadUrl(url: String) {
        if (url.startsWith("javascript:")) scripts += url else super.loadUrl(url)
    }
}
