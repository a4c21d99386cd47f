/*
 * Drives the main activity under Robolectric against a local mock server that serves the version,
 * style and script files by path and answers 404 for anything else. Before each test, the update
 * server property is pointed at this server. Tests launch the activity, then pump the main looper
 * until a condition holds, which covers the asynchronous download chain. They inspect the web view
 * through the PageWebView shadow.
 */
package com.milevel.parimatch_in

import android.content.Intent
import android.graphics.drawable.Animatable2
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.*
import android.widget.TextView
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class MainActivityTest {

    private val lookup = "https://mirror-service.example/parimatch/in/getmirror.php"
    /**
     * JUnit creates a new instance for each test, so a test can remove an entry to get a 404 or
     * add one to serve a new file without affecting the others.
     */
    private val served = mutableMapOf("/parimatch/in/latest_version.txt" to "1.0\n",
        "/parimatch/in/assets/style.txt" to "body{}", "/parimatch/in/assets/script.txt" to "//\nalert(1)")
    private val server = MockWebServer()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val page get() = shadowOf(webView) as PageWebView
    private val log get() = activity.findViewById<TextView>(R.id.tvLogUpdate).text.toString()
    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    @Before
    fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                served[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        // This must run before the downloader is constructed, because it reads the property only
        // at that point.
        System.setProperty("update.server", server.url("/").toString())
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Runs the lifecycle, then polls up to 500 times, sleeping 20 ms and draining the main looper
     * each time, which gives about ten seconds at most; on failure, the assertion message shows
     * the update log.
     */
    private fun launchUntil(done: () -> Boolean) {
        controller.setup()
        repeat(500) { if (!done()) Thread.sleep(20).also { shadowOf(getMainLooper()).idle() } }
        assertTrue(log, done())
    }

    private fun openSite(): WebViewClient {
        launchUntil { page.lastLoadedUrl == lookup }
        return page.webViewClient
    }

    /**
     * Builds the request as a dynamic proxy: getUrl returns the parsed URL, and every other method
     * returns main.
     */
    private fun request(url: String, main: Boolean = true) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java))
    { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else main } as WebResourceRequest

    @Test
    fun startScreen() {
        controller.setup()
        assertEquals("1.0", activity.findViewById<TextView>(R.id.tvVersion).text)
        assertTrue(activity.findViewById<View>(R.id.loader).background is Animatable2)
        assertEquals(View.VISIBLE, visibility(R.id.loadScreen))
    }

    @Test
    fun offlineStart() {
        // With no active network, the activity must show its message without making a single
        // server request.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(null)
        controller.setup()
        assertEquals(View.GONE, visibility(R.id.progressBar))
        assertEquals(activity.getString(R.string.no_internet_connection), log)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun styleAndScriptAreStoredAndTheSameVersionOpensTheSite() {
        openSite()
        assertEquals("body{}", File(activity.filesDir, "style.css").readText())
        assertEquals("//\nalert(1)", File(activity.filesDir, "script.js").readText())
    }

    @Test
    fun failedDownloadIsLoggedAndTheSiteStillOpens() {
        // Without the style file the server answers 404; the downloader logs this and passes null
        // along, so the chain still reaches the site.
        served.remove("/parimatch/in/assets/style.txt")
        openSite()
        assertTrue(log, log.contains("style.txt: error 404"))
    }

    @Test
    fun newVersionStartsTheInstaller() {
        // A different version makes the app fetch the APK. The installer intent's content URI must
        // read back the served bytes, and the web view must load nothing.
        served["/parimatch/in/latest_version.txt"] = "2.0"
        served["/parimatch/in/parimatch.apk"] = "APK"
        launchUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("APK", activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
        assertNull(page.lastLoadedUrl)
    }

    @Test
    fun firstRedirectIsTheMirrorAndTheSameMirrorReopensTheLastUrl() {
        assertFalse(openSite().shouldOverrideUrlLoading(webView, request("https://m1.example/")))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val preference = MyPreference(activity)
        assertEquals("https://m1.example/", preference.mirror)
        preference.lastUrl = "https://m1.example/7"
        // With a last URL saved on the same mirror host, rendering again should load that URL
        // after the first redirect. Idling one second lets any delayed load run.
        activity.renderWebView(webView)
        page.webViewClient.shouldOverrideUrlLoading(webView, request("https://m1.example/"))
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("https://m1.example/7", page.lastLoadedUrl)
    }

    @Test
    fun pageEventsToggleTheLoadScreenAndSaveHostAndLastUrl() {
        val client = openSite()
        // The shadow records this URL as current, and the activity reads it back when it saves the
        // host and last URL.
        webView.loadUrl("https://m1.example/live")
        client.onPageCommitVisible(webView, null)
        client.onPageStarted(webView, null, null)
        assertEquals(View.GONE, visibility(R.id.loadScreen))
        client.onPageFinished(webView, "https://m1.example/live")
        val preference = MyPreference(activity)
        assertEquals("m1.example", preference.host)
        assertEquals("https://m1.example/live", preference.lastUrl)
        webView.loadUrl("https://m1.example/7")
        controller.pause()
        assertEquals("https://m1.example/7", preference.lastUrl)
    }

    @Test
    fun storedStyleAndScriptAreInjected() {
        val client = openSite()
        // One resource load plus one page finish should give one style injection followed by the
        // script twice, each captured by the shadow as a javascript: URL.
        client.onLoadResource(webView, null)
        client.onPageFinished(webView, "https://m1.example/")
        // This is the stored script, with its newline percent-encoded as %0A, wrapped in an
        // immediately invoked function.
        val js = "javascript:(function(){//%0Aalert(1)%0A})()"
        assertTrue(page.scripts[0].contains("window.atob('Ym9keXt9')"))
        assertEquals(listOf(js, js), page.scripts.drop(1))
    }

    @Test
    fun outsideLinkOpensThroughTheSystem() {
        val client = openSite()
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+123")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tel:+123", intent.dataString)
        // From here on, starting an intent that no activity resolves throws, so the second true
        // result shows the app handles that case without crashing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+123")))
    }

    @Test
    fun unresolvedNameReturnsToTheMirrorLookup() {
        val client = openSite()
        webView.loadUrl("https://gone.example/")
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a sub-resource (main false) leaves the page alone. A host-lookup error on
        // the main frame saves the lookup URL as the last URL and loads it again.
        client.onReceivedError(webView, request("https://t.example/", false), error)
        assertEquals("https://gone.example/", page.lastLoadedUrl)
        client.onReceivedError(webView, request(lookup), error)
        assertEquals(lookup, MyPreference(activity).lastUrl)
        assertEquals(lookup, page.lastLoadedUrl)
    }

    @Test
    fun backGoesBackOrSaysThereIsNoHistory() {
        controller.setup()
        // With no history, back shows a toast; after two history entries, it calls goBack exactly
        // once.
        activity.onBackPressed()
        assertEquals("No History Available", ShadowToast.getTextOfLatestToast())
        page.pushEntryToHistory("https://m1.example/")
        page.pushEntryToHistory("https://m1.example/7")
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
    }
}
