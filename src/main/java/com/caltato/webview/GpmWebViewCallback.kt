package com.caltato.webview

/**
 * Receives the events of an open WebView or Custom Tab
 */
fun interface GpmWebViewCallback {
    fun onEvent(callbackType: GpmWebViewCallbackType, data: String?, error: GpmWebViewException?)
}
