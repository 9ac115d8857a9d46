/*
 * Tests the Custom Tab path and openWebBrowser on a Robolectric activity, recording each callback
 * as its type and error code. The tab test binds ChromeCustomTabsService to Chrome's Custom Tabs
 * connection intent, then checks the started intent and OPEN. It then has the service report the
 * tab hidden and expects CLOSE. Invalid URLs must report OPEN with INVALID_URL and start nothing.
 */
package com.caltato.webview

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import com.caltato.webview.stubs.ChromeCustomTabsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpmSafeBrowsingTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Pair<GpmWebViewCallbackType, GpmWebViewErrorCode?>>()
    /**
     * Only the type and error code are kept; data is ignored in these tests.
     */
    private val callback = GpmWebViewCallback { type, _, error -> events += type to error?.code }

    @Test
    fun showSafeBrowsingLaunchesAChromeCustomTabAndReportsItsClose() {
        val chrome = Robolectric.setupService(ChromeCustomTabsService::class.java)
        val connection = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome")
        // Robolectric answers bindService for exactly this intent with the service's binder;
        // without it the bind has no service to reach.
        shadowOf(activity.application).setComponentNameAndServiceForBindServiceForIntent(
            connection, ComponentName("com.android.chrome", ChromeCustomTabsService::class.java.name), chrome.onBind(connection),
        )
        val configuration = GpmSafeBrowsingConfiguration.Builder().navigationBarColor(Color.RED).build()
        GpmWebView.showSafeBrowsing(activity, "https://example.com/", configuration, callback)
        // Binding and the session setup arrive through the main looper, so it is drained before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()

        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse("https://example.com/"), tab.data)
        assertEquals("com.android.chrome", tab.`package`)
        // A session token in the intent shows the tab was tied to the bound session, the one
        // hideTab later notifies.
        assertNotNull(CustomTabsSessionToken.getSessionTokenFromIntent(tab))
        // navigationBarColor from the configuration is expected as the Custom Tab's toolbar color.
        assertEquals(Color.RED, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)

        chrome.hideTab()
        shadowOf(Looper.getMainLooper()).idle()
        // TAB_HIDDEN on the session is expected to become CLOSE with no error.
        assertEquals(GpmWebViewCallbackType.CLOSE to null, events.last())
    }

    @Test
    fun showSafeBrowsingWithABadUrlStartsNothing() {
        GpmWebView.showSafeBrowsing(activity, "mailto:someone@example.com", callback = callback)
        GpmWebView.showSafeBrowsing(activity, "https://", callback = callback)
        assertEquals(List(2) { GpmWebViewCallbackType.OPEN to GpmWebViewErrorCode.INVALID_URL }, events)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openWebBrowserStartsActionViewAndOnlyLogsAFailure() {
        GpmWebView.openWebBrowser(activity, "https://example.com/")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://example.com/"), browser.data)

        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the second call takes the failure path.
        shadowOf(activity.application).checkActivities(true)
        GpmWebView.openWebBrowser(activity, "https://example.com/")
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
