package com.caltato.webview

/**
 * WebView display styles
 */
enum class GpmWebViewStyle {
    FULLSCREEN,
}
