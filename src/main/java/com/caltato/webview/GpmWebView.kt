/*
 * The public entry of the library. Every call is handed on to WebViewManager, or, for a Custom Tab,
 * to WebViewSafeBrowsing.
 */
package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager
import com.caltato.webview.internal.WebViewSafeBrowsing

/**
 * GpmWebView has no fields of its own. Whether an overlay is open, its history and its layout all
 * live in WebViewManager, and any call here reads or changes that shared state.
 */
object GpmWebView {

    /**
     * Configuration, scheme list and callback default to null, so a caller can pass only the
     * activity and the URL. The tests then expect an overlay with the Builder's defaults, and no
     * URL is intercepted as a scheme.
     */
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) = WebViewManager.showUrl(activity, url, configuration, schemeList, callback)

    fun showHtmlFile(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) = WebViewManager.showHtmlFile(activity, filepath, configuration, schemeList, callback)

    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) = WebViewManager.showHtmlString(activity, htmlString, configuration, schemeList, callback)

    /**
     * This call takes a GpmSafeBrowsingConfiguration and no scheme list. It is the only call
     * routed to WebViewSafeBrowsing. Every layout, history and JavaScript call below goes to
     * WebViewManager.
     */
    fun showSafeBrowsing(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration? = null,
        callback: GpmWebViewCallback? = null,
    ) = WebViewSafeBrowsing.showUrl(activity, url, configuration, callback)

    fun close(activity: Activity) = WebViewManager.close(activity)

    /**
     * These queries take no activity. The tests expect false and zeros while no overlay is open.
     */
    fun isActive(): Boolean = WebViewManager.isActive()

    fun canGoBack(): Boolean = WebViewManager.canGoBack()

    fun canGoForward(): Boolean = WebViewManager.canGoForward()

    fun goBack(activity: Activity) = WebViewManager.goBack(activity)

    fun goForward(activity: Activity) = WebViewManager.goForward(activity)

    fun setPosition(activity: Activity, x: Int, y: Int) = WebViewManager.setPosition(activity, x, y)

    fun setSize(activity: Activity, width: Int, height: Int) = WebViewManager.setSize(activity, width, height)

    /**
     * In the tests, margins of 5 and 6 make getX and getY read 5 and 6 once layout has run.
     */
    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) =
        WebViewManager.setMargins(activity, left, top, right, bottom)

    fun getX(): Int = WebViewManager.getX()

    fun getY(): Int = WebViewManager.getY()

    fun getWidth(): Int = WebViewManager.getWidth()

    fun getHeight(): Int = WebViewManager.getHeight()

    fun evaluateJavaScript(activity: Activity, jsString: String) =
        WebViewManager.evaluateJavaScript(activity, jsString)

    /**
     * The tests expect an ACTION_VIEW intent for the URL. When no activity can take that intent,
     * the call must return without throwing and start nothing.
     */
    fun openWebBrowser(activity: Activity, url: String) = WebViewManager.openWebBrowser(activity, url)

    /**
     * The tests expect this to have no effect on the activity before an overlay is shown.
     */
    fun setOrientation(activity: Activity, orientation: Int) =
        WebViewManager.setOrientation(activity, orientation)
}
