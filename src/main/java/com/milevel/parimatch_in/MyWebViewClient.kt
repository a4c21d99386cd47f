/*
 * An open WebViewClient subclass that adds nothing to the defaults.
 */
package com.milevel.parimatch_in

import android.webkit.WebViewClient

open class MyWebViewClient : WebViewClient()
