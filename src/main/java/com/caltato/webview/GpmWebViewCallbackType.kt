package com.caltato.webview

/**
 * Event types delivered to GpmWebViewCallback
 */
enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    SCHEME,
}
