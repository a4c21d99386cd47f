/*
 * Starts the activity under Robolectric, then spends about five seconds alternating sleeps and
 * main-looper drains so that network callbacks posted to the main thread run. It then prints the
 * update log and the last URL the web view loaded.
 */
package com.milevel.parimatch_in

import android.os.Looper.getMainLooper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

// The README's start command; `mvn test` skips it.
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        repeat(100) { Thread.sleep(50).also { shadowOf(getMainLooper()).idle() } }
        println(activity.findViewById<TextView>(R.id.tvLogUpdate).text)
        println("WebView: " + shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }
}
