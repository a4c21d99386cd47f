/*
 * Reads a stylesheet or script from the app's internal files directory and runs it in the current
 * WebView page through a javascript: URL. The CSS is Base64-encoded and decoded in the page with
 * atob, so its quotes and line breaks cannot end the JavaScript string early. The script text is
 * pasted directly into a function body, with its lines joined by %0A.
 */
package com.milevel.parimatch_in

import android.content.Context
import android.util.Base64
import android.webkit.WebView
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class InjectInterface(private val context: Context) {

    fun injectCSS(view: WebView, cssName: String) {
        try {
            val inputStream = FileInputStream(File(context.filesDir.toString() + File.separator + cssName))
            // The result of available() is taken as the whole file size, so the local file is read
            // into the buffer in a single call.
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
            view.loadUrl(
                "javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        "style.innerHTML = window.atob('" + encoded + "');" +
                        "parent.appendChild(style)" +
                        "})()"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun injectJS(view: WebView, jsName: String) {
        var js = ""
        try {
            val inputStream = FileInputStream(File(context.filesDir.toString() + File.separator + jsName))
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var receiveString: String? = ""
            while (bufferedReader.readLine().also { receiveString = it } != null) {
                // %0A: raw line breaks drop out of a javascript: URL
                js += receiveString + "%0A"
            }
            inputStream.close()
        } catch (e: Exception) {
        }

        view.loadUrl(
            "javascript:(function(){" +
                    js +
                    "})()"
        )
    }
}
