/*
 * Opens a single WebView overlay from a URL, an asset HTML file or an HTML string, and routes
 * later control calls and callback events to it. Each show call validates its input, packs it into
 * a Bundle and passes it to showWebView, which refuses to open while a fragment is still
 * reachable. That call stores the callback and scheme lists in shared singleton state and creates
 * the fragment. Loaded URLs are checked by shouldHandleCustomSchemeForEvent, which raises SCHEME
 * events and runs the matching scheme commands. closeProcess resets all shared state and then
 * raises CLOSE, so another show call, even from that callback, can succeed.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * WebView Manager
 *
 * Singleton that manages overall WebView lifecycle and callback delivery
 */
internal object WebViewManager {

    /**
     * Log tag, also passed as the source of every GpmWebViewException raised here.
     */
    private const val TAG = "WebViewManager"

    // WebView fragment instance
    private var webFragment: WeakReference<WebViewFragment>? = null

    // Callback storage
    private var eventCallback: GpmWebViewCallback? = null

    // Scheme-related lists
    private var savedSchemeList: MutableList<String>? = null
    /**
     * Commands are strings of the form "scheme|action|argument", read by customSchemePostCommand;
     * both lists stay null until a show call provides them.
     */
    private var savedSchemeCommandList: MutableList<String>? = null

    // =================================================
    // Public API
    // =================================================

    /**
     * Open WebView with URL
     *
     * @param activity Activity
     * @param url Page URL to load (http:// or https://)
     * @param configuration WebView configuration
     * @param schemeList List of custom schemes
     * @param callback Event callback
     */
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // Validate URL
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  ($url)")
            // Every validation failure reports OPEN with no data and an INVALID_URL exception. The
            // callback is not stored, so later events never reach it.
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."),
            )
            return
        }

        val uri = Uri.parse(url)
        if (uri.host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."),
            )
            return
        }

        val bundle = Bundle()
        // No loadType is written for URLs, unlike showHtmlString, which sets loadType to
        // HTML_STRING.
        bundle.putString("url", url)

        if (configuration != null) {
            bundle.putSerializable("configuration", configuration)
        }

        // schemeList comes from the caller, but schemeCommandList comes from the configuration, so
        // without a configuration no scheme commands run.
        showWebView(
            activity = activity,
            bundle = bundle,
            schemeList = schemeList,
            schemeCommandList = configuration?.schemeCommandList,
            callback = callback,
        )
    }

    /**
     * Open WebView with HTML asset file
     *
     * @param activity Activity
     * @param filepath HTML file path (file:///android_asset/)
     * @param configuration WebView configuration
     * @param schemeList List of custom schemes
     * @param callback Event callback
     */
    fun showHtmlFile(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // Validate asset file path
        if (!URLUtil.isAssetUrl(filepath)) {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  ($filepath)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid file path."),
            )
            return
        }

        val bundle = Bundle()
        // The asset path goes under the same "url" key as a network URL.
        bundle.putString("url", filepath)

        if (configuration != null) {
            bundle.putSerializable("configuration", configuration)
        }

        showWebView(
            activity = activity,
            bundle = bundle,
            schemeList = schemeList,
            schemeCommandList = configuration?.schemeCommandList,
            callback = callback,
        )
    }

    /**
     * Open WebView with HTML string
     *
     * @param activity Activity
     * @param htmlString HTML string to load
     * @param configuration WebView configuration
     * @param schemeList List of custom schemes
     * @param callback Event callback
     */
    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // Validate HTML string
        if (htmlString.isEmpty()) {
            // Only the empty string is rejected. Whitespace-only HTML passes.
            Logger.w(TAG, "Invalid HTML string.")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid HTML string."),
            )
            return
        }

        val bundle = Bundle()
        bundle.putString("htmlString", htmlString)
        // The enum's string value is stored, not the enum itself, so the reader must compare
        // against WebViewLoadType.HTML_STRING.value.
        bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)

        if (configuration != null) {
            bundle.putSerializable("configuration", configuration)
        }

        showWebView(
            activity = activity,
            bundle = bundle,
            schemeList = schemeList,
            schemeCommandList = configuration?.schemeCommandList,
            callback = callback,
        )
    }

    /**
     * Close the WebView
     *
     * @param activity Activity
     */
    fun close(activity: Activity) {
        // When no fragment is reachable, this does nothing, and no CLOSE event is raised.
        getWebViewFragment()?.closeFragment()
    }

    /**
     * Check if WebView is active
     */
    fun isActive(): Boolean {
        // All query methods fall back to false or 0 when no fragment is reachable, so callers
        // cannot tell "closed" apart from a real zero.
        return getWebViewFragment()?.isActive ?: false
    }

    /**
     * Check if WebView can go back
     */
    fun canGoBack(): Boolean {
        return getWebViewFragment()?.canGoBack() ?: false
    }

    /**
     * Check if WebView can go forward
     */
    fun canGoForward(): Boolean {
        return getWebViewFragment()?.canGoForward() ?: false
    }

    /**
     * Navigate back
     *
     * @param activity Activity
     */
    fun goBack(activity: Activity) {
        // Navigation, layout and JavaScript calls are posted to the UI thread. The fragment is
        // looked up when the runnable executes, so a fragment closed in the meantime is skipped.
        activity.runOnUiThread {
            getWebViewFragment()?.goBack()
        }
    }

    /**
     * Navigate forward
     *
     * @param activity Activity
     */
    fun goForward(activity: Activity) {
        activity.runOnUiThread {
            getWebViewFragment()?.goForward()
        }
    }

    /**
     * Set position of WebView
     *
     * @param activity Activity
     * @param x X coordinate
     * @param y Y coordinate
     */
    fun setPosition(activity: Activity, x: Int, y: Int) {
        activity.runOnUiThread {
            getWebViewFragment()?.setPosition(x, y)
        }
    }

    /**
     * Set size of WebView
     *
     * @param activity Activity
     * @param width Width
     * @param height Height
     */
    fun setSize(activity: Activity, width: Int, height: Int) {
        activity.runOnUiThread {
            getWebViewFragment()?.setSize(width, height)
        }
    }

    /**
     * Set margins around WebView
     *
     * @param activity Activity
     * @param left Left margin
     * @param top Top margin
     * @param right Right margin
     * @param bottom Bottom margin
     */
    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) {
        activity.runOnUiThread {
            getWebViewFragment()?.setMargins(left, top, right, bottom)
        }
    }

    /**
     * Get X coordinate of WebView
     */
    fun getX(): Int {
        // Returns 0 when no fragment is reachable.
        return getWebViewFragment()?.x ?: 0
    }

    /**
     * Get Y coordinate of WebView
     */
    fun getY(): Int {
        return getWebViewFragment()?.y ?: 0
    }

    /**
     * Get width of WebView
     */
    fun getWidth(): Int {
        return getWebViewFragment()?.width ?: 0
    }

    /**
     * Get height of WebView
     */
    fun getHeight(): Int {
        return getWebViewFragment()?.height ?: 0
    }

    /**
     * Evaluate JavaScript in WebView
     *
     * @param activity Activity
     * @param jsString JavaScript code to execute
     */
    fun evaluateJavaScript(activity: Activity, jsString: String) {
        // Scheme commands with the executeJavascript action also pass through here, so their
        // scripts run on the UI thread as well.
        activity.runOnUiThread {
            getWebViewFragment()?.evaluateJavaScript(jsString)
        }
    }

    /**
     * Open external web browser
     *
     * @param activity Activity
     * @param url URL to open
     */
    fun openWebBrowser(activity: Activity, url: String) {
        try {
            val uri = Uri.parse(url)
            if (uri != null) {
                Logger.d(TAG, "openWebBrowser : $url")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // Any exception thrown here, for example when no activity can handle ACTION_VIEW,
                // is caught below and only logged.
                activity.startActivity(intent)
            } else {
                Logger.w(TAG, "scheme Syntax exception : $url")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : ${e.message}")
        }
    }

    // =================================================
    // Internal methods
    // =================================================
    /**
     * Show WebView internally
     */
    private fun showWebView(
        activity: Activity,
        bundle: Bundle,
        schemeList: List<String>? = null,
        schemeCommandList: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // Check if already open
        if (getWebViewFragment() != null) {
            // A second show call while a fragment is reachable gets ALREADY_OPEN. The early return
            // happens before any state changes, so the open WebView keeps its callback and scheme
            // lists.
            Logger.w(TAG, "WebView already open.")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.ALREADY_OPEN,
                    "WebView already open."
                )
            )
            return
        }

        // Save callback
        eventCallback = callback

        // Set scheme events
        setSchemeEvent(schemeList, schemeCommandList)

        // Create WebViewFragment
        // The local keeps the fragment alive until init hands it to the fragment manager.
        val fragment = WebViewFragment()
        webFragment = WeakReference(fragment)
        fragment.init(activity, bundle)
    }

    /**
     * Set scheme event lists
     */
    private fun setSchemeEvent(schemes: List<String>?, schemeCommands: List<String>?) {
        schemes?.let {
            // The input is copied with toMutableList, so later changes to the caller's list do not
            // affect matching.
            savedSchemeList = it.toMutableList()
            savedSchemeList?.forEach { scheme ->
                Logger.d(TAG, "scheme add : $scheme")
            }
        }

        schemeCommands?.let {
            savedSchemeCommandList = it.toMutableList()
            savedSchemeCommandList?.forEach { command ->
                Logger.d(TAG, "schemeCommand add : $command")
            }
        }
    }

    /**
     * Handle custom scheme from URL
     *
     * @param url URL to check for custom scheme
     * @return true if scheme was handled, false otherwise
     */
    fun shouldHandleCustomSchemeForEvent(url: String): Boolean {
        Logger.d(TAG, "shouldHandleCustomScheme : $url")
        savedSchemeList?.let { schemes ->
            for (scheme in schemes) {
                if (url.lowercase(Locale.getDefault()).startsWith(scheme.lowercase(Locale.getDefault()))) {
                    // The full URL, not just the scheme, is delivered as SCHEME data. This happens
                    // before any command runs, so the callback fires even if a command then closes
                    // the WebView.
                    eventCallback?.onEvent(GpmWebViewCallbackType.SCHEME, url, null)
                    customSchemePostCommand(scheme)
                    // Returning true tells the caller the URL was consumed. When no scheme
                    // matches, or no list was set, the result is false.
                    return true
                }
            }
        }
        return false
    }

    /**
     * Execute custom scheme command
     */
    private fun customSchemePostCommand(scheme: String) {
        // Every command whose first field equals the scheme runs, in list order, not just the
        // first. Entries with fewer than two fields are ignored.
        savedSchemeCommandList?.forEach { schemeCommand ->
            val items = schemeCommand.split("|")
            if (items.size >= 2 && scheme.equals(items[0], true)) {
                // Unknown actions are ignored. The argument must not contain "|", because only the
                // third field is used.
                when (items[1]) {
                    "close" -> {
                        // The fragment's activity is used because no activity is passed in. If it
                        // is null, nothing happens.
                        getWebViewFragment()?.activity?.let { activity ->
                            close(activity)
                        }
                    }
                    "loadUrl" -> {
                        if (items.size > 2) {
                            // loadUrl is called directly on the fragment, not through
                            // runOnUiThread like the other actions.
                            getWebViewFragment()?.loadUrl(items[2])
                        }
                    }
                    "executeJavascript" -> {
                        if (items.size > 2) {
                            getWebViewFragment()?.activity?.let { activity ->
                                evaluateJavaScript(activity, items[2])
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clean up and process close event
     *
     * @param error Error if any
     */
    fun closeProcess(error: GpmWebViewException?) {
        // Only this method resets the shared state, so it is the step that makes a later show call
        // possible.
        Logger.d(TAG, "closeProcess : $error")

        val callback = eventCallback

        // Clean up
        savedSchemeList = null
        savedSchemeCommandList = null
        eventCallback = null
        // Clearing the reference makes getWebViewFragment return null. From then on, every control
        // call becomes a no-op and the query methods return defaults.
        webFragment = null

        // Raise close event after the clean-up, so the callback can open a new WebView
        callback?.onEvent(GpmWebViewCallbackType.CLOSE, null, error)
    }

    /**
     * Raise callback event
     *
     * @param eventType Event type
     * @param data Event data
     * @param exception Error if any
     */
    fun raiseCallback(eventType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) {
        // Events raised before a show call or after closeProcess have no callback and are dropped.
        eventCallback?.onEvent(eventType, data, exception)
    }

    /**
     * Set screen orientation
     */
    fun setOrientation(activity: Activity, orientation: Int) {
        // This early check only exists to log a warning. The lookup is repeated inside the
        // runnable, because the fragment may have closed before it runs.
        if (getWebViewFragment() == null) {
            Logger.w(TAG, "WebView instance is null.")
            return
        }

        activity.runOnUiThread {
            getWebViewFragment()?.setOrientation(orientation)
        }
    }

    /**
     * Get WebViewFragment instance
     */
    internal fun getWebViewFragment(): WebViewFragment? {
        // This returns null both before the first show and after the weak reference has been
        // cleared.
        return webFragment?.get()
    }
}
