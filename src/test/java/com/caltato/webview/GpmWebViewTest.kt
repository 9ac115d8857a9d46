/*
 * Drives the WebView overlay through GpmWebView on a Robolectric activity. Results are read from
 * the view tree under android.R.id.content, from Robolectric's WebView shadows, and from a list of
 * every callback as type, data and error code. Fragment add and remove are committed
 * asynchronously, so tests drain the main looper before reading views. Each test gets a fresh
 * activity that is destroyed afterwards. WebViewManager is one object shared by every test in the
 * run.
 */
package com.caltato.webview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric supplies the Android framework on the JVM, including the WebView and CookieManager
 * shadows read below.
 */
@RunWith(RobolectricTestRunner::class)
class GpmWebViewTest {

    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val events = mutableListOf<Triple<GpmWebViewCallbackType, String?, GpmWebViewErrorCode?>>()
    private val callback = GpmWebViewCallback { type, data, error -> events += Triple(type, data, error?.code) }

    @After
    fun destroyActivity() {
        // Destroying the activity destroys the overlay fragment, whose onDestroy calls
        // WebViewManager.closeProcess. This keeps an overlay left open by one test from meeting
        // the next test's show.
        controller.pause().stop().destroy()
    }

    /**
     * Runs pending main-looper work, such as the fragment's add and remove transactions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lists the views depth-first, each parent before its children. A window created later
     * therefore appears after the main WebView, which webViews().last() relies on.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun content() = views(activity.findViewById<View>(android.R.id.content)!!)

    private fun webViews() = content().filterIsInstance<WebView>()

    /**
     * Fails the test unless exactly one WebView is in the overlay.
     */
    private fun webView() = webViews().single()

    private fun texts() = content().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Finds a button by its label and fails unless exactly one button has it.
     */
    private fun click(text: String) = content().filterIsInstance<Button>().single { it.text == text }.performClick()

    // Robolectric's WebView hands no key event on to its listener: the test calls it as the View would
    private fun pressBack(webView: WebView) {
        // Reads the fragment's OnKeyListener from View.mListenerInfo.mOnKeyListener by reflection.
        val listener = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener")
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Both DOWN and UP must be consumed, while only UP acts, so one call is one press.
            assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(action, KeyEvent.KEYCODE_BACK)))
        }
        idle()
    }

    /**
     * Each show made through this helper reports to the shared events list.
     */
    private fun open(url: String = "https://example.com/", configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null) {
        GpmWebView.showUrl(activity, url, configuration, schemeList, callback)
        idle()
    }

    @Test
    fun showUrlLoadsThePageInAnOverlay() {
        open()
        assertEquals("https://example.com/", shadowOf(webView()).lastLoadedUrl)
        assertTrue(GpmWebView.isActive())
        assertEquals(listOf(Triple(GpmWebViewCallbackType.OPEN, null, null)), events)
    }

    @Test
    fun badInputRaisesInvalidUrlAndOpensNothing() {
        // In order: an ftp scheme, an https URL with no host, a file outside android_asset and an
        // empty HTML string; each is expected to be refused.
        GpmWebView.showUrl(activity, "ftp://example.com/", callback = callback)
        GpmWebView.showUrl(activity, "https://", callback = callback)
        GpmWebView.showHtmlFile(activity, "file:///sdcard/page.html", callback = callback)
        GpmWebView.showHtmlString(activity, "", callback = callback)
        idle()
        // Each refusal arrives as OPEN with INVALID_URL and no data, and no exception is thrown.
        assertEquals(List(4) { Triple(GpmWebViewCallbackType.OPEN, null, GpmWebViewErrorCode.INVALID_URL) }, events)
        assertTrue(webViews().isEmpty())
        assertFalse(GpmWebView.isActive())
    }

    @Test
    fun secondShowRaisesAlreadyOpenAndKeepsTheFirst() {
        open("https://first.com/")
        val second = mutableListOf<GpmWebViewErrorCode?>()
        // This show has its own callback, which must get ALREADY_OPEN and nothing afterwards.
        GpmWebView.showUrl(activity, "https://second.com/") { _, _, error -> second += error?.code }
        idle()
        assertEquals(listOf(GpmWebViewErrorCode.ALREADY_OPEN), second)
        assertEquals("https://first.com/", shadowOf(webView()).lastLoadedUrl)
        GpmWebView.close(activity)
        idle()
        // The later CLOSE goes to the first show's callback, not the second's.
        assertEquals(GpmWebViewCallbackType.CLOSE, events.last().first)
        assertEquals(listOf(GpmWebViewErrorCode.ALREADY_OPEN), second)
    }

    @Test
    fun showHtmlFileLoadsTheAsset() {
        GpmWebView.showHtmlFile(activity, "file:///android_asset/index.html", callback = callback)
        idle()
        assertEquals("file:///android_asset/index.html", shadowOf(webView()).lastLoadedUrl)
        assertEquals(listOf(Triple(GpmWebViewCallbackType.OPEN, null, null)), events)
    }

    @Test
    fun showHtmlStringShowsTheString() {
        GpmWebView.showHtmlString(activity, "<p>hi</p>", callback = callback)
        idle()
        assertEquals("<p>hi</p>", shadowOf(webView()).lastLoadDataWithBaseURL.data)
        assertEquals(listOf(Triple(GpmWebViewCallbackType.OPEN, null, null)), events)
    }

    @Test
    fun closeRemovesTheOverlayOnceAndAllowsANewShow() {
        open()
        GpmWebView.close(activity)
        // The second close runs before the first removal is executed, yet only one CLOSE may be
        // reported.
        GpmWebView.close(activity)
        idle()
        assertTrue(webViews().isEmpty())
        assertFalse(GpmWebView.isActive())
        assertEquals(1, events.count { it.first == GpmWebViewCallbackType.CLOSE })
        // A new show after close must succeed, so close has to leave the manager ready for another
        // overlay.
        open("https://again.com/")
        assertEquals(Triple(GpmWebViewCallbackType.OPEN, null, null), events.last())
        assertEquals("https://again.com/", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun navigationFollowsTheHistory() {
        assertFalse(GpmWebView.canGoBack())
        open()
        // With history a then b: back leaves a, with nothing behind it and b ahead; forward
        // returns to b.
        shadowOf(webView()).pushEntryToHistory("https://a.com/")
        shadowOf(webView()).pushEntryToHistory("https://b.com/")
        assertTrue(GpmWebView.canGoBack())
        assertFalse(GpmWebView.canGoForward())
        GpmWebView.goBack(activity)
        assertFalse(GpmWebView.canGoBack())
        assertTrue(GpmWebView.canGoForward())
        GpmWebView.goForward(activity)
        assertTrue(GpmWebView.canGoBack())
    }

    @Test
    fun layoutCallsMoveAndResizeTheOverlay() {
        // Before any show, all four getters read 0.
        assertEquals(listOf(0, 0, 0, 0), listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        open()
        GpmWebView.setSize(activity, 100, 200)
        // Margins 5 and 6 set the left and top, so getX and getY read 5 and 6 after layout,
        // alongside the size of 100 by 200.
        GpmWebView.setMargins(activity, 5, 6, 0, 0)
        idle()
        assertEquals(listOf(5, 6, 100, 200), listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        GpmWebView.setPosition(activity, 30, 40)
        // Read back without idling, so setPosition must take effect at once.
        assertEquals(listOf(30, 40), listOf(GpmWebView.getX(), GpmWebView.getY()))
    }

    @Test
    fun evaluateJavaScriptRunsInTheWebView() {
        open()
        GpmWebView.evaluateJavaScript(activity, "go()")
        assertEquals("go()", shadowOf(webView()).lastEvaluatedJavascript)
    }

    @Test
    fun customSchemesRaiseSchemeAndRunTheirCommands() {
        val configuration = GpmWebViewConfiguration.Builder().schemeCommandList(
            listOf("myapp://|executeJavascript|done()", "MYAPP://|loadUrl|https://next.com/", "quit://|close", "other://|close")
        ).build()
        open(configuration = configuration, schemeList = listOf("myapp://", "quit://"))
        val webView = webView()
        val client = shadowOf(webView).webViewClient
        // A URL outside the scheme list returns false and loads normally. A scheme URL returns
        // true and raises SCHEME with the URL as data.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "MyApp://Hello"))
        assertEquals("done()", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals("https://next.com/", shadowOf(webView).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(webView, "quit://now"))
        idle()
        assertEquals(
            listOf(GpmWebViewCallbackType.OPEN, GpmWebViewCallbackType.SCHEME, GpmWebViewCallbackType.SCHEME, GpmWebViewCallbackType.CLOSE),
            events.map { it.first },
        )
        // SCHEME data is the URL in the case it was given.
        assertEquals(listOf("MyApp://Hello", "quit://now"), events.mapNotNull { it.second })
        assertFalse(GpmWebView.isActive())
    }

    @Test
    fun withoutASchemeListEveryUrlLoads() {
        open()
        // Without a scheme list nothing is intercepted and only OPEN is reported.
        assertFalse(shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), "myapp://x"))
        assertEquals(1, events.size)
    }

    @Test
    fun setOrientationActsOnlyWhileOpen() {
        GpmWebView.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        open()
        GpmWebView.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun everyConfigurationFieldTakesEffectAtOpen() {
        // A cookie set beforehand must be gone once the overlay opens with isClearCookie.
        CookieManager.getInstance().setCookie("https://example.com/", "id=1")
        val configuration = GpmWebViewConfiguration.Builder()
            .title("Title").isBackButtonVisible(false).isForwardButtonVisible(true).isCloseButtonVisible(true)
            .navigationBarColor(Color.RED).backgroundColor(Color.BLUE).userAgentString("Agent").addJavascript("added()")
            .isClearCookie(true).isClearCache(true).orientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .hasPosition(true).positionX(30).positionY(40).hasSize(true).sizeWidth(100).sizeHeight(200)
            .marginsLeft(5).supportMultipleWindows(true).build()
        open(configuration = configuration)
        val webView = webView()
        // Back is hidden. The labels follow the bar's order: title, Forward, Close.
        assertEquals(listOf("Title", "Forward", "Close"), texts())
        // The bar is the title's parent and carries navigationBarColor.
        assertEquals(Color.RED, ((content().single { it is TextView && it.text == "Title" }.parent as View).background as ColorDrawable).color)
        assertEquals(Color.BLUE, shadowOf(webView).backgroundColor)
        assertEquals("Agent", webView.settings.userAgentString)
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Position 30,40 and size 100 by 200 come from the configuration. marginsLeft has no
        // effect because hasMargins is unset.
        assertEquals(listOf(30, 40, 100, 200), listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        // onPageFinished is called directly, after which addJavascript must have run.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/")
        assertEquals("added()", shadowOf(webView).lastEvaluatedJavascript)

        assertTrue(webView.settings.supportMultipleWindows())
        // A message carrying a WebViewTransport is what onCreateWindow receives. The window must
        // be added after the main WebView and share its user agent.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = webView.WebViewTransport()
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        val window = webViews().last()
        assertEquals(listOf(webView, window), webViews())
        assertEquals("Agent", window.settings.userAgentString)
        shadowOf(webView).webChromeClient.onCloseWindow(window)
        assertEquals(listOf(webView), webViews())

        shadowOf(webView).pushEntryToHistory("https://a.com/")
        shadowOf(webView).pushEntryToHistory("https://b.com/")
        // After going back, the Forward button must return to b, so canGoBack is true again.
        webView.goBack()
        click("Forward")
        assertTrue(GpmWebView.canGoBack())
        click("Close")
        idle()
        assertEquals(GpmWebViewCallbackType.CLOSE, events.last().first)

        // A second open with hasMargins and margins 5 and 6 must place the overlay at 5,6, which
        // also shows that the Close button let a new show proceed.
        open(configuration = GpmWebViewConfiguration.Builder().hasMargins(true).marginsLeft(5).marginsTop(6).build())
        assertEquals(listOf(5, 6), listOf(GpmWebView.getX(), GpmWebView.getY()))
    }

    @Test
    fun withoutConfigurationTheDefaultsApply() {
        CookieManager.getInstance().setCookie("https://example.com/", "id=1")
        open()
        // Defaults: a bar with an empty title and only Back, cookies and cache kept, no
        // orientation request, and an overlay as large as the content view.
        assertEquals(listOf("", "Back"), texts())
        assertEquals("id=1", CookieManager.getInstance().getCookie("https://example.com/"))
        assertFalse(shadowOf(webView()).wasClearCacheCalled())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        // views() lists the root first, so this is the content view itself.
        val content = content().first()
        assertEquals(listOf(content.width, content.height), listOf(GpmWebView.getWidth(), GpmWebView.getHeight()))
        shadowOf(webView()).pushEntryToHistory("https://a.com/")
        shadowOf(webView()).pushEntryToHistory("https://b.com/")
        click("Back")
        assertFalse(GpmWebView.canGoBack())
    }

    @Test
    fun backKeyGoesBackThenClosesOrReportsBackButtonClose() {
        open()
        shadowOf(webView()).pushEntryToHistory("https://a.com/")
        shadowOf(webView()).pushEntryToHistory("https://b.com/")
        // The first press goes back once. The second finds no history left, so it closes and
        // reports CLOSE.
        pressBack(webView())
        assertEquals(1, shadowOf(webView()).goBackInvocations)
        pressBack(webView())
        assertFalse(GpmWebView.isActive())
        assertEquals(GpmWebViewCallbackType.CLOSE, events.last().first)

        // With isBackButtonCloseCallbackUsed and no history, a press must report BACK_BUTTON_CLOSE
        // and leave the overlay open.
        open(configuration = GpmWebViewConfiguration.Builder().isBackButtonCloseCallbackUsed(true).build())
        pressBack(webView())
        assertEquals(GpmWebViewCallbackType.BACK_BUTTON_CLOSE, events.last().first)
        assertTrue(GpmWebView.isActive())
    }
}
