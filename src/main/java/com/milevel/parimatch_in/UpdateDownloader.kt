/*
 * Runs the startup update chain: it downloads a style file, then a script, then the latest version
 * text, and each step starts only inside the previous one's callback. A version that is empty or
 * equal to the activity's current one opens the site. Otherwise the APK is fetched and handed to
 * the package installer, and the site opens instead if that fetch fails. Each response is logged
 * to the update text view, and its continuation runs on the main thread, so the callbacks can
 * touch views.
 */
package com.milevel.parimatch_in

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.io.File

class UpdateDownloader(
    private val activity: MainActivity,
    private val tvLogUpdate: TextView,
    private val webView: WebView,
    private val progressBar: ProgressBar,
    loader: View
) {

    // -Dupdate.server=URL points a run or a test at another update server.
    private val client = Retrofit.Builder()
        .baseUrl(System.getProperty("update.server", "https://mirror-service.example/")!!)
        .build().create(FileDownloadClient::class.java)

    fun downloadCSS() = download(client.downloadCSS(), activity.cssName) {
        download(client.downloadJS(), activity.jsName) {
            download(client.downloadLastVersionInfo(), null) { version ->
                val latestVersion = version?.toString(Charsets.UTF_8)?.trim()
                // With current version 1.0, a body of "1.0\n" trims to 1.0 and opens the site,
                // while "2.0" starts the APK download; a failed version fetch gives null and also
                // opens the site.
                if (latestVersion.isNullOrEmpty() || latestVersion == activity.currentVersion) openSite()
                else download(client.downloadLastApk(), "parimatch.apk") { if (it == null) openSite() else install() }
            }
        }
    }

    private fun install() {
        progressBar.visibility = View.GONE
        val apk = File(activity.filesDir, "parimatch.apk")
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
        activity.startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun openSite() {
        progressBar.visibility = View.GONE
        activity.renderWebView(webView)
    }

    /**
     * Enqueues the call and, when a name is given, writes any non-null body to that file in
     * filesDir; next then receives the bytes, or null on a bodiless error status or a network
     * failure.
     */
    private fun download(call: Call<ResponseBody?>?, fileName: String?, next: (ByteArray?) -> Unit) {
        call!!.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                val bytes = response.body()?.bytes()
                if (bytes != null && fileName != null) File(activity.filesDir, fileName).writeBytes(bytes)
                onMain(call, if (bytes == null) "error ${response.code()}" else "OK") { next(bytes) }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                onMain(call, t.toString()) { next(null) }
            }
        })
    }

    private fun onMain(call: Call<ResponseBody?>, result: String, next: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            tvLogUpdate.append("${call.request().url()}: $result\n")
            next()
        }
    }
}
