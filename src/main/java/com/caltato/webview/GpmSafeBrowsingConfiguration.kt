package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * Configuration of a Custom Tab opened by GpmWebView.showSafeBrowsing. Only the Builder can
 * construct it.
 */
data class GpmSafeBrowsingConfiguration private constructor(
    var navigationBarColor: Int,
) : Serializable {

    class Builder {
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")

        fun navigationBarColor(navigationBarColor: Int): Builder {
            this.navigationBarColor = navigationBarColor
            return this
        }

        fun build(): GpmSafeBrowsingConfiguration {
            return GpmSafeBrowsingConfiguration(
                navigationBarColor = navigationBarColor
            )
        }
    }
}
