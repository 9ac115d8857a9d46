package com.caltato.webview

/**
 * Error delivered with a callback event
 *
 * @param domain Source of the error
 * @param code Error code
 * @param message Error message
 */
class GpmWebViewException(
    val domain: String,
    val code: GpmWebViewErrorCode,
    message: String,
) : Exception(message)
