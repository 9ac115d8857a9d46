/*
 * The overlay that WebViewManager opens: a fragment laid over the activity's content, holding a
 * navigation bar and a WebView set up by the bundle's configuration. It loads what the manager's
 * bundle names, hands each URL the page navigates to to the manager's scheme handling, and runs the
 * manager's closeProcess once it is gone.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration

/**
 * All of its inputs arrive through arguments, so init must set them before the fragment is
 * attached; onCreateView then builds the whole view tree from them. Until onCreateView has run,
 * the public queries return false or 0 and the actions do nothing.
 */
internal class WebViewFragment : Fragment(), WebViewListener {

    /**
     * Set first thing in onCreateView. createWebView, both clients and the key listener read it,
     * so none of them may run before that.
     */
    private lateinit var configuration: GpmWebViewConfiguration

    // The container moved and resized by the layout calls, the frame holding the WebView and the
    // windows that its page opens, and the WebView
    private var layout: LinearLayout? = null
    private var windows: FrameLayout? = null
    private var webView: WebView? = null

    /**
     * The main WebView and every window it opens share this one client, so scheme interception and
     * addJavascript apply to all of them.
     */
    private val webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning true stops the WebView from loading the URL. WebViewManager makes that
            // decision.
            return this@WebViewFragment.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Runs after every finished load, not only the first, and in whichever WebView
            // finished.
            configuration.addJavascript?.let { view.evaluateJavascript(it, null) }
        }
    }

    // Windows that the page opens are laid over it, and removed when the page closes them
    private val webChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // The window gets the same settings and clients as the main WebView. FrameLayout
            // stacks its children, so the newest window covers the page.
            val window = createWebView()
            windows?.addView(window)
            (resultMsg.obj as WebView.WebViewTransport).webView = window
            // Placing the window in the transport and sending the message hands it to the page
            // that asked for it. Returning true reports that a window was created.
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            windows?.removeView(window)
        }
    }

    /**
     * The add transaction is committed asynchronously, so this stays false right after init until
     * the main looper runs the commit.
     */
    val isActive: Boolean
        get() = isAdded

    /**
     * View.getX is left plus translation, so both margins and setPosition change it. It reads 0
     * before the layout exists.
     */
    val x: Int
        get() = layout?.x?.toInt() ?: 0

    val y: Int
        get() = layout?.y?.toInt() ?: 0

    /**
     * Width and height stay 0 until a layout pass has measured the container.
     */
    val width: Int
        get() = layout?.width ?: 0

    val height: Int
        get() = layout?.height ?: 0

    /**
     * Takes the bundle written by WebViewManager and adds the overlay over the activity's content
     */
    fun init(activity: Activity, bundle: Bundle) {
        // Arguments must be set before the fragment is added.
        arguments = bundle
        // commit() runs later on the main thread, so onCreateView and the OPEN callback come after
        // init returns.
        activity.fragmentManager.beginTransaction().add(android.R.id.content, this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing or null configuration falls back to the Builder's defaults.
        configuration = arguments.getSerializable("configuration") as GpmWebViewConfiguration?
            ?: GpmWebViewConfiguration.Builder().build()
        if (configuration.isClearCookie) {
            // This clears the app-wide CookieManager, not only this WebView, and does so before
            // any page loads.
            CookieManager.getInstance().removeAllCookies(null)
        }
        // An orientation of 0 leaves the activity's requested orientation unchanged.
        if (configuration.orientation != 0) {
            setOrientation(configuration.orientation)
        }

        val webView = createWebView()
        if (configuration.isClearCache) {
            // clearCache(true) also deletes cached files on disk. Windows opened later are not
            // cleared.
            webView.clearCache(true)
        }
        // The hardware back key goes back in the page history, and closes where there is none left
        webView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Only ACTION_UP acts, so a single press (DOWN then UP) acts once. Example with
                // history a then b: the first press goes back to a; the second press either closes
                // or only reports BACK_BUTTON_CLOSE.
                when {
                    canGoBack() -> goBack()
                    configuration.isBackButtonCloseCallbackUsed ->
                        WebViewManager.raiseCallback(GpmWebViewCallbackType.BACK_BUTTON_CLOSE, null, null)
                    else -> closeFragment()
                }
            }
            // Both DOWN and UP of the back key are consumed, so the activity never handles that
            // key while the WebView has focus.
            keyCode == KeyEvent.KEYCODE_BACK
        }
        this.webView = webView

        val windows = FrameLayout(activity)
        windows.addView(webView)
        this.windows = windows

        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        // FrameLayout params suit the content view the fragment is added to, and setMargins later
        // casts these params to MarginLayoutParams.
        layout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (configuration.isNavigationBarVisible) {
            layout.addView(createNavigationBar())
        }
        // Height 0 with weight 1 gives the frame all the height left below the navigation bar.
        layout.addView(windows, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        this.layout = layout

        // These run after layout is assigned because the setters act on it. Size and margins both
        // edit the same params object, each changing only its own values.
        if (configuration.hasPosition) {
            setPosition(configuration.positionX, configuration.positionY)
        }
        if (configuration.hasSize) {
            setSize(configuration.sizeWidth, configuration.sizeHeight)
        }
        if (configuration.hasMargins) {
            setMargins(configuration.marginsLeft, configuration.marginsTop, configuration.marginsRight, configuration.marginsBottom)
        }

        // Any loadType other than HTML_STRING loads the url argument. The !! throws if the named
        // argument is absent.
        if (arguments.getString("loadType") == WebViewLoadType.HTML_STRING.value) {
            webView.loadDataWithBaseURL(null, arguments.getString("htmlString")!!, "text/html", "UTF-8", null)
        } else {
            webView.loadUrl(arguments.getString("url")!!)
        }
        // OPEN is raised when the view is built, which is after init returns.
        WebViewManager.raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
        return layout
    }

    private fun createWebView(): WebView {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportMultipleWindows(configuration.supportMultipleWindows)
        // Pages can open windows on their own only when multiple windows are supported, which is
        // the case in which onCreateWindow is called.
        webView.settings.javaScriptCanOpenWindowsAutomatically = configuration.supportMultipleWindows
        configuration.userAgentString?.let { webView.settings.userAgentString = it }
        webView.setBackgroundColor(configuration.backgroundColor)
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
        return webView
    }

    private fun createNavigationBar(): View {
        val bar = LinearLayout(activity)
        bar.setBackgroundColor(configuration.navigationBarColor)
        val title = TextView(activity)
        // A null title shows as empty text.
        title.text = configuration.title.orEmpty()
        bar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (configuration.isBackButtonVisible) {
            // These buttons act on the main WebView only, never on windows stacked above it.
            bar.addView(createButton("Back") { goBack() })
        }
        if (configuration.isForwardButtonVisible) {
            bar.addView(createButton("Forward") { goForward() })
        }
        if (configuration.isCloseButtonVisible) {
            bar.addView(createButton("Close") { closeFragment() })
        }
        return bar
    }

    private fun createButton(text: String, onClick: () -> Unit): Button {
        val button = Button(activity)
        button.text = text
        button.setOnClickListener { onClick() }
        return button
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs however the fragment is removed: by the Close button, by the back key, or by
        // removal from outside.
        WebViewManager.closeProcess(null)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return WebViewManager.shouldHandleCustomSchemeForEvent(url)
    }

    fun closeFragment() {
        // fragmentManager is null once the fragment is detached, so a late call does nothing. The
        // removal commits asynchronously, so onDestroy follows later.
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    /**
     * Only the main WebView's history counts here, not that of any open window.
     */
    fun canGoBack(): Boolean = webView?.canGoBack() ?: false

    fun canGoForward(): Boolean = webView?.canGoForward() ?: false

    fun goBack() {
        webView?.goBack()
    }

    fun goForward() {
        webView?.goForward()
    }

    fun loadUrl(url: String) {
        webView?.loadUrl(url)
    }

    fun evaluateJavaScript(jsString: String) {
        webView?.evaluateJavascript(jsString, null)
    }

    fun setPosition(x: Int, y: Int) {
        // setX and setY change translation without a layout pass, so the new position reads back
        // at once.
        layout?.x = x.toFloat()
        layout?.y = y.toFloat()
    }

    fun setSize(width: Int, height: Int) {
        // Assigning layoutParams requests a layout, so the new width and height show only after
        // the next pass.
        layout?.let { it.layoutParams = it.layoutParams.apply { this.width = width; this.height = height } }
    }

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // The cast holds because onCreateView gives the layout FrameLayout params.
        layout?.let { it.layoutParams = (it.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(left, top, right, bottom) } }
    }

    fun setOrientation(orientation: Int) {
        // Does nothing while detached, because activity is null then.
        activity?.requestedOrientation = orientation
    }
}
