/*
 * The overlay that WebViewManager opens: a fragment laid over the activity's content, holding a
 * WebView. It loads what the manager's bundle names, hands each URL the page navigates to to the
 * manager's scheme handling, and runs the manager's closeProcess once it is gone.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.caltato.webview.GpmWebViewCallbackType

internal class WebViewFragment : Fragment(), WebViewListener {

    // The container moved and resized by the layout calls, and the WebView it holds
    private var layout: FrameLayout? = null
    private var webView: WebView? = null

    val isActive: Boolean
        get() = isAdded

    val x: Int
        get() = layout?.x?.toInt() ?: 0

    val y: Int
        get() = layout?.y?.toInt() ?: 0

    val width: Int
        get() = layout?.width ?: 0

    val height: Int
        get() = layout?.height ?: 0

    /**
     * Takes the bundle written by WebViewManager and adds the overlay over the activity's content
     */
    fun init(activity: Activity, bundle: Bundle) {
        arguments = bundle
        activity.fragmentManager.beginTransaction().add(android.R.id.content, this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return this@WebViewFragment.shouldOverrideUrlLoading(view, url)
            }
        }
        this.webView = webView

        val layout = FrameLayout(activity)
        layout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.addView(webView)
        this.layout = layout

        if (arguments.getString("loadType") == WebViewLoadType.HTML_STRING.value) {
            webView.loadDataWithBaseURL(null, arguments.getString("htmlString")!!, "text/html", "UTF-8", null)
        } else {
            webView.loadUrl(arguments.getString("url")!!)
        }
        WebViewManager.raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        WebViewManager.closeProcess(null)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return WebViewManager.shouldHandleCustomSchemeForEvent(url)
    }

    fun closeFragment() {
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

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
        layout?.x = x.toFloat()
        layout?.y = y.toFloat()
    }

    fun setSize(width: Int, height: Int) {
        layout?.let { it.layoutParams = it.layoutParams.apply { this.width = width; this.height = height } }
    }

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        layout?.let { it.layoutParams = (it.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(left, top, right, bottom) } }
    }

    fun setOrientation(orientation: Int) {
        activity?.requestedOrientation = orientation
    }
}
