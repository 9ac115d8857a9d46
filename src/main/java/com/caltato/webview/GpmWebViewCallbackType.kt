package com.caltato.webview

/**
 * Event types delivered to GpmWebViewCallback
 */
enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    SCHEME,
    BACK_BUTTON_CLOSE,
}
