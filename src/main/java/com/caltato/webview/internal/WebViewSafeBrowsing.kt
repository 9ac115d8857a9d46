/*
 * Opens a network URL in a Chrome Custom Tab and reports open and close events to a callback
 * supplied by the caller. showUrl checks the URL, stores the callback and binds to the Chrome
 * custom tabs service. Once connected, the client is warmed up, a session is created with
 * CustomCallback, and then loadCustomTabForSite launches the tab. If binding fails, the tab opens
 * at once without a session. The client, session, connection and callback live in a singleton
 * object, so only the latest showUrl call's state is kept.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

internal object WebViewSafeBrowsing  {

    private const val TAG = "WebViewSafeBrowsing"
    private var client: CustomTabsClient? = null
    private var session: CustomTabsSession? = null
    private var serviceConnection: CustomTabsServiceConnection? = null
    private var eventCallback: GpmWebViewCallback? = null

    private const val CHROME_PACKAGE_NAME = "com.android.chrome"
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration?,
        callback: GpmWebViewCallback?
    ) {
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(
                TAG,
                "The custom scheme should be started by 'http://' or 'https://'.  ($url)"
            )
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."
                )
            )
            return
        }

        val uri = Uri.parse(url)
        if (uri.host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."
                )
            )
            return
        }

        // Stored in shared state rather than passed along, because CustomCallback and
        // loadCustomTabForSite read this field; a later showUrl call replaces it for any open
        // session.
        eventCallback = callback
        // A null configuration falls back to the builder's defaults, so a toolbar color is always
        // available.
        val navigationBarColor = (configuration ?: GpmSafeBrowsingConfiguration.Builder().build()).navigationBarColor
        // The previous connection is released before a new one replaces it.
        serviceConnection?.let { activity.applicationContext.unbindService(it) }
        serviceConnection = object : CustomTabsServiceConnection() {
            // A reconnection after the browser restarts does not open the tab a second time.
            private var launched = false

            override fun onCustomTabsServiceConnected(
                componentName: ComponentName,
                customTabsClient: CustomTabsClient
            ) {
                client = customTabsClient
                // Asks the browser to prepare itself ahead of the launch; the boolean result is
                // ignored.
                client?.warmup(0L)
                session = client?.newSession(CustomCallback())
                // The tab opens once the session exists, so its navigation events reach CustomCallback.
                if (!launched) {
                    launched = true
                    loadCustomTabForSite(activity, url, navigationBarColor)
                }
            }

            // Only the client is cleared. The session and connection stay referenced, so the next
            // showUrl call can still unbind this connection.
            override fun onServiceDisconnected(name: ComponentName) {
                client = null
            }
        }

        // Bound with the application context, so the binding does not keep the activity alive.
        // When the service cannot be bound, the tab opens at once without a session.
        if (!CustomTabsClient.bindCustomTabsService(
            activity.applicationContext,
            CHROME_PACKAGE_NAME,
            serviceConnection as CustomTabsServiceConnection
        )) {
            loadCustomTabForSite(activity, url, navigationBarColor)
        }
    }

    /**
     * Every navigation event is logged. TAB_HIDDEN is the only event passed on to the caller, as
     * CLOSE with no data and no error.
     */
    class CustomCallback : CustomTabsCallback() {
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            super.onNavigationEvent(navigationEvent, extras)

            Logger.d(TAG, "onNavigationEvent : $navigationEvent")
            when (navigationEvent) {
                CustomTabsCallback.NAVIGATION_STARTED -> {
                    Logger.d(TAG, "TabStart")
                }
                CustomTabsCallback.NAVIGATION_FINISHED -> {
                    Logger.d(TAG, "TabFinished")
                }
                CustomTabsCallback.NAVIGATION_FAILED -> {
                    Logger.d(TAG, "TabFailed")
                }
                CustomTabsCallback.NAVIGATION_ABORTED -> {
                    Logger.d(TAG, "TabAborted")
                }
                CustomTabsCallback.TAB_SHOWN -> {
                    Logger.d(TAG, "TabShown")
                }
                CustomTabsCallback.TAB_HIDDEN -> {
                    // Goes to whichever callback the most recent showUrl call stored, which may
                    // not be the one that opened this tab.
                    eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, null)
                }
                else -> {
                    Logger.d(TAG, "TabElse")
                }
            }
        }
    }



    /**
     * Called either from the service connection after the session exists, or directly from showUrl
     * when binding fails.
     */
    private fun loadCustomTabForSite(activity: Activity, url: String, navigationBarColor : Int) {

        // Without a bound service the session may be null; the builder accepts a null session.
        val builder = CustomTabsIntent.Builder(session)
        val defaultColors = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(navigationBarColor)
            .build()
        builder.setDefaultColorSchemeParams(defaultColors)
        builder.setShowTitle(true)

        val customTabsIntent = builder.build()
        // Targets the intent at Chrome, the same package the service was bound to, so the session
        // and the launched tab belong to one browser.
        customTabsIntent.intent.setPackage(CHROME_PACKAGE_NAME)
        customTabsIntent.launchUrl(activity, Uri.parse(url))

        // OPEN is reported as soon as launchUrl returns, with null data and error. It does not
        // wait for the page to load.
        eventCallback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
    }
}
