/*
 * Stand-in for Chrome, the host program that serves Custom Tabs, which these machines lack; it is not
 * part of the library. A test or a run registers its binder with Robolectric for the Custom Tabs
 * connection intent of package com.android.chrome. It accepts warm-up and new sessions, keeps the last
 * session, and can tell that session that its tab was hidden; every other request is refused.
 */
package com.caltato.webview.stubs

import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken

class ChromeCustomTabsService : CustomTabsService() {

    private var session: CustomTabsSessionToken? = null

    override fun warmup(flags: Long): Boolean = true

    override fun newSession(sessionToken: CustomTabsSessionToken): Boolean {
        session = sessionToken
        return true
    }

    /**
     * Tells the session that the user left the tab
     */
    fun hideTab() {
        session?.callback?.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null)
    }

    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?): Boolean = false

    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null

    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?): Boolean = false

    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri): Boolean = false

    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?): Int = 0

    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?): Boolean = false

    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?): Boolean = false
}
