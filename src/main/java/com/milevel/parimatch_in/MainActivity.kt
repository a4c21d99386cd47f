/*
 * Hosts a WebView that first loads a mirror lookup page, follows its redirect to the current
 * mirror, and then reopens the last saved page. onCreate starts the loader and, only when the
 * device is online, calls downloadCSS on the update downloader. renderWebView installs a client
 * that keeps the mirror, host and last URL in MyPreference, injects the stored stylesheet and
 * script, and hides the boot screen on the first visible page. A failed name lookup for a main
 * frame sends the view back to the lookup page.
 */
package com.milevel.parimatch_in

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.milevel.parimatch_in.databinding.ActivityMainBinding
import com.google.firebase.analytics.FirebaseAnalytics

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var updateDownloader: UpdateDownloader
    private lateinit var cookieManager: CookieManager
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var bootScreenInterface: BootScreenInterface
    private lateinit var preference: MyPreference
    private lateinit var webViewInterface: WebViewInterface
    private lateinit var connectionDetector: ConnectionDetector
    private lateinit var inject: InjectInterface

    /**
     * These are the file names under filesDir that InjectInterface reads on each injection.
     */
    val jsName = "script.js"
    val cssName = "style.css"

    lateinit var currentVersion:String
    private var onReceivedError = false
    /**
     * This is the host saved with the last URL; it stays empty until onPageFinished copies it from
     * preference.
     */
    private var myHost = ""
    /**
     * Set on the mirror redirect, so that the next saved page replaces the stored host with its
     * own.
     */
    private var saveMyHost = false
    /**
     * When false, the next onPageFinished skips saving once and then resets this flag to true.
     */
    private var isSaveLastUrl = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
        binding.tvVersion.text = currentVersion

        // Animatable2 exists only from API 23, so older devices show a plain progress bar instead
        // of the animated loader.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            animate(binding.loader)
        }else{
            binding.loader.visibility = View.GONE
            binding.progressBar.visibility = View.VISIBLE
        }

        init()

        // When offline, nothing starts loading, and the log text shows the no-connection message
        // instead.
        if(connectionDetector.isNetworkAvailable(this)) {
            updateDownloader.downloadCSS()
        }else{
            binding.progressBar.visibility = View.GONE
            binding.tvLogUpdate.text = resources.getString(R.string.no_internet_connection)
        }
    }

    override fun onPause() {
        // Cookies are flushed and the current URL is saved before pausing, so a later start can
        // return to the same page.
        cookieManager.flush()
        webViewInterface.savedLastUrl(binding.webView, myHost, preference)
        super.onPause()
    }

    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            Toast.makeText(this, "No History Available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This must run before the network check and before any WebView callback, because both use
     * these lateinit fields.
     */
    private fun init() {
        cookieManager = CookieManager.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        bootScreenInterface = BootScreenInterface()
        preference = MyPreference(this)
        webViewInterface = WebViewInterface()
        connectionDetector = ConnectionDetector()
        updateDownloader =
            UpdateDownloader(this, binding.tvLogUpdate, binding.webView,binding.progressBar, binding.loader)
        inject = InjectInterface(this)
    }

    fun renderWebView(viewWeb: WebView) {
            // The lookup load starts on binding.webView before the client below is installed on
            // viewWeb.
            webViewInterface.loadUrlInWebView(binding.webView,"https://mirror-service.example/parimatch/in/getmirror.php")
        // This stays true until the first http(s) navigation whose URL lacks the lookup host's
        // name; that URL is taken as the mirror.
        var isDefURL = true
        Log.d("MyLogs", " renderWebView : start")
        viewWeb.webViewClient =
            object : MyWebViewClient() {

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {

                    val url = request.url.toString()
                    Log.d("MyLogs", "shouldOverrideUrlLoading: url = ${request.url}")

                    // Non-web schemes are handed to an external app. If no app can open them, the
                    // link is dropped, and in both cases the WebView never loads it.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        try {
                            view.context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                        return true
                    } else {
                        // The first redirect away from the mirror lookup page points to the current mirror
                        if (isDefURL && !url.contains("mirror-service")) {
                            // If the redirect matches the stored mirror, loading stops and the
                            // saved lastUrl opens after one second. For example, with the stored
                            // mirror equal to the redirect target, the user lands back on the
                            // previous page. A different URL is stored as the new mirror and loads
                            // normally.
                            val old_url = preference.mirror.toString()
                            if (old_url == url) {
                                val last_url = preference.lastUrl
                                view.stopLoading()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (last_url != null) {
                                        view.loadUrl(last_url)
                                    }
                                }, 1000)
                            }else{
                                preference.mirror = url
                            }
                            // Clearing isSaveLastUrl keeps the redirect page itself from being
                            // saved. Setting saveMyHost makes the next saved page record its own
                            // host.
                            isDefURL = false
                            isSaveLastUrl = false
                            saveMyHost = true
                        }
                        // Returning false lets the WebView load http(s) URLs itself.
                        return false
                    }
                }

                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    bootScreenInterface.showView(binding.loadScreen)
                    onReceivedError = false
                    Log.d(
                        "MyLogs",
                        "onPageStarted :$url"
                    )
                    super.onPageStarted(view, url, favicon)
                }

                // This runs for every subresource, so the stylesheet and script are injected many
                // times per page, each time as a new style element and a new script run.
                override fun onLoadResource(view: WebView?, url: String?) {
                    inject.injectCSS(viewWeb, cssName)
                    inject.injectJS(viewWeb, jsName)

                    super.onLoadResource(view, url)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // The script runs once more after the page has loaded, whatever the save flags
                    // are.
                    inject.injectJS(viewWeb, jsName)

                    if (isSaveLastUrl) {
                        // On the first run no host is stored, so it is taken from this page's URL.
                        // After a mirror redirect, saveMyHost does the same on the first page that
                        // gets saved.
                        if (preference.host == null) {
                            this@MainActivity.myHost = Uri.parse(url).host.toString()
                            preference.host = myHost
                            saveMyHost = false
                        }

                        if(saveMyHost) {
                            this@MainActivity.myHost = Uri.parse(url).host.toString()
                            preference.host = myHost
                            saveMyHost = false
                        }
                        cookieManager.flush()
                        // myHost is always reread from preference, so the saved URL is paired with
                        // the stored host even when neither branch above ran.
                        this@MainActivity.myHost = preference.host.toString()
                        webViewInterface.savedLastUrl(binding.webView, myHost, preference)
                        Log.d(
                            "MyLogs",
                            "onPageFinished $url"
                        )
                    } else {
                        isSaveLastUrl = true
                    }
                    super.onPageFinished(view, url)
                }

                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    // Only the first visible page hides the boot screen, because
                    // BootScreenInterface ignores later calls.
                    bootScreenInterface.hideView(binding.loadScreen)
                    super.onPageCommitVisible(view, url)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        TODO("VERSION.SDK_INT < M")
                    }
                    when {
                        // A main-frame DNS failure resets lastUrl to the lookup page and reloads
                        // that page. Other errors go straight to the default handling.
                        error!!.description.contains("ERR_NAME_NOT_RESOLVED") && request!!.isForMainFrame -> {
                            preference.lastUrl =
                                "https://mirror-service.example/parimatch/in/getmirror.php"
                            view!!.loadUrl("https://mirror-service.example/parimatch/in/getmirror.php")
                        }
                    }
                    super.onReceivedError(view, request, error)
                }
            }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun animate(view: View){
        // The loader's background must be an Animatable2 drawable. Restarting it on every end
        // makes it loop until the view is hidden.
        val animatable = view.background as Animatable2
        animatable.registerAnimationCallback(object : Animatable2.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                animatable.start()
            }
        })
        animatable.start()
    }
}
