package com.caltato.webview

/**
 * Error codes carried by GpmWebViewException
 */
enum class GpmWebViewErrorCode {
    INVALID_URL,
    ALREADY_OPEN,
}
