/*
 * Lists the two WebView load sources, each paired with its string value.
 */
package com.caltato.webview.internal

/**
 * WebView load types
 */
internal enum class WebViewLoadType(val value: String) {
    URL("url"),
    HTML_STRING("htmlString"),
}
