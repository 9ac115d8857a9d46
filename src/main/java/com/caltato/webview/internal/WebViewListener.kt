package com.caltato.webview.internal

import android.webkit.WebView

/**
 * Interface for intercepting WebView URL loading
 */
internal interface WebViewListener {
    /**
     * Callback for checking whether to load the URL
     *
     * @param view The WebView loading the URL
     * @param url The URL to load
     */
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
