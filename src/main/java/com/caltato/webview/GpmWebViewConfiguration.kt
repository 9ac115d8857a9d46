/*
 * Holds the settings for a web view screen as one Serializable value and assembles them through a
 * fluent builder. Callers chain Builder setters in any order and finish with build(), which copies
 * every pending value into a new GpmWebViewConfiguration. The builder does no validation and no
 * cross-checking, so each value arrives exactly as set, or as its default. Because every property
 * is a var, a built configuration can still be changed afterwards. Being Serializable, it can be
 * passed as one value wherever Java serialization is used, such as Android Intent or Bundle
 * extras.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * The constructor is private, so code outside this class obtains instances through the nested
 * Builder. As a data class, equals, hashCode and toString are derived from all constructor
 * properties. Two configurations built with the same values compare equal.
 */
data class GpmWebViewConfiguration private constructor(
    var style: GpmWebViewStyle,
    var orientation: Int,
    var isClearCookie: Boolean,
    var isClearCache: Boolean,
    var backgroundColor: Int,

    // common navigation bar
    var isNavigationBarVisible: Boolean,
    var title: String?,
    var isBackButtonVisible: Boolean,
    var isForwardButtonVisible: Boolean,
    var isCloseButtonVisible: Boolean,
    var navigationBarColor: Int,

    // options
    var supportMultipleWindows: Boolean,
    var userAgentString: String?,
    var addJavascript: String?,

    // position
    var hasPosition: Boolean,
    var positionX: Int,
    var positionY: Int,

    // size
    var hasSize: Boolean,
    var sizeWidth: Int,
    var sizeHeight: Int,

    // margins
    var hasMargins: Boolean,
    var marginsLeft: Int,
    var marginsTop: Int,
    var marginsRight: Int,
    var marginsBottom: Int,

    // hardware back button
    var isBackButtonCloseCallbackUsed: Boolean,

    // scheme
    var schemeCommandList: List<String>?,

    ) : Serializable {

    /**
     * Holds the pending values, each starting at the default shown. Setters overwrite one value at
     * a time, and build() reads them all.
     */
    class Builder {
        private var style: GpmWebViewStyle = GpmWebViewStyle.FULLSCREEN
        private var orientation: Int = 0
        private var isClearCookie: Boolean = false
        private var isClearCache: Boolean = false
        /**
         * Color.WHITE is an opaque ARGB int. Any Int passed to backgroundColor() is stored as
         * given, with no alpha or range check.
         */
        private var backgroundColor: Int = Color.WHITE

        // common navigation bar
        private var isNavigationBarVisible: Boolean = true
        /**
         * A null title is stored as null by build(). Nothing here substitutes a default text for
         * it.
         */
        private var title: String? = null
        /**
         * With the defaults, the navigation bar and back button are shown, and the forward and
         * close buttons are hidden.
         */
        private var isBackButtonVisible: Boolean = true
        private var isForwardButtonVisible: Boolean = false
        private var isCloseButtonVisible: Boolean = false
        /**
         * Parsed once for each Builder instance. A six-digit hex string gives a fully opaque
         * colour, with alpha 0xFF.
         */
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")

        // options
        private var supportMultipleWindows: Boolean = false
        /**
         * Both strings default to null and stay null in the built configuration unless set.
         */
        private var userAgentString: String? = null
        private var addJavascript: String? = null

        // position
        private var hasPosition: Boolean = false
        /**
         * The coordinates are stored whether or not hasPosition is true. Setting positionX alone
         * does not turn hasPosition on.
         */
        private var positionX: Int = 0
        private var positionY: Int = 0

        // size
        private var hasSize: Boolean = false
        /**
         * Like the position values, the sizes are independent of hasSize. Zero or negative values
         * are accepted unchanged.
         */
        private var sizeWidth: Int = 0
        private var sizeHeight: Int = 0

        // margins
        private var hasMargins: Boolean = false
        /**
         * The four margins default to 0 and are kept separate from the hasMargins flag. The
         * builder never reads that flag.
         */
        private var marginsLeft: Int = 0
        private var marginsTop: Int = 0
        private var marginsRight: Int = 0
        private var marginsBottom: Int = 0

        // hardware back button
        private var isBackButtonCloseCallbackUsed: Boolean = false

        // scheme
        private var schemeCommandList: List<String>? = null

        /**
         * Each setter assigns one field and returns this, so calls chain. Calling a setter again
         * replaces the earlier value, so the last call wins.
         */
        fun style(style: GpmWebViewStyle): Builder {
            this.style = style
            return this
        }

        fun orientation(orientation: Int): Builder {
            this.orientation = orientation
            return this
        }

        fun isClearCookie(isClearCookie: Boolean): Builder {
            this.isClearCookie = isClearCookie
            return this
        }

        fun isClearCache(isClearCache: Boolean): Builder {
            this.isClearCache = isClearCache
            return this
        }

        fun backgroundColor(backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        fun isNavigationBarVisible(isNavigationBarVisible: Boolean): Builder {
            this.isNavigationBarVisible = isNavigationBarVisible
            return this
        }

        /**
         * Passing null clears a title set earlier on the same builder.
         */
        fun title(title: String?): Builder {
            this.title = title
            return this
        }

        fun isBackButtonVisible(isBackButtonVisible: Boolean): Builder {
            this.isBackButtonVisible = isBackButtonVisible
            return this
        }

        fun isForwardButtonVisible(isForwardButtonVisible: Boolean): Builder {
            this.isForwardButtonVisible = isForwardButtonVisible
            return this
        }

        fun isCloseButtonVisible(isCloseButtonVisible: Boolean): Builder {
            this.isCloseButtonVisible = isCloseButtonVisible
            return this
        }

        fun navigationBarColor(navigationBarColor: Int): Builder {
            this.navigationBarColor = navigationBarColor
            return this
        }

        fun supportMultipleWindows(supportMultipleWindows: Boolean): Builder {
            this.supportMultipleWindows = supportMultipleWindows
            return this
        }

        fun userAgentString(userAgentString: String?): Builder {
            this.userAgentString = userAgentString
            return this
        }

        fun addJavascript(addJavascript: String?): Builder {
            this.addJavascript = addJavascript
            return this
        }

        /**
         * Only sets the flag. Pairing it with positionX and positionY is left to the caller; for
         * example, hasPosition(true) with no coordinates yields position 0,0.
         */
        fun hasPosition(hasPosition: Boolean): Builder {
            this.hasPosition = hasPosition
            return this
        }

        fun positionX(positionX: Int): Builder {
            this.positionX = positionX
            return this
        }

        fun positionY(positionY: Int): Builder {
            this.positionY = positionY
            return this
        }

        fun hasSize(hasSize: Boolean): Builder {
            this.hasSize = hasSize
            return this
        }

        fun sizeWidth(sizeWidth: Int): Builder {
            this.sizeWidth = sizeWidth
            return this
        }

        fun sizeHeight(sizeHeight: Int): Builder {
            this.sizeHeight = sizeHeight
            return this
        }

        fun hasMargins(hasMargins: Boolean): Builder {
            this.hasMargins = hasMargins
            return this
        }

        fun marginsLeft(marginsLeft: Int): Builder {
            this.marginsLeft = marginsLeft
            return this
        }

        fun marginsTop(marginsTop: Int): Builder {
            this.marginsTop = marginsTop
            return this
        }

        fun marginsRight(marginsRight: Int): Builder {
            this.marginsRight = marginsRight
            return this
        }

        fun marginsBottom(marginsBottom: Int): Builder {
            this.marginsBottom = marginsBottom
            return this
        }

        /**
         * Only records the flag for the built configuration. The builder attaches no behaviour to
         * it.
         */
        fun isBackButtonCloseCallbackUsed(isBackButtonCloseCallbackUsed: Boolean): Builder {
            this.isBackButtonCloseCallbackUsed = isBackButtonCloseCallbackUsed
            return this
        }

        /**
         * The list reference is stored as is, not copied. If a mutable list is passed and changed
         * later, every configuration built from it sees the change.
         */
        fun schemeCommandList(schemeCommandList: List<String>?): Builder {
            this.schemeCommandList = schemeCommandList
            return this
        }

        /**
         * Each call creates a new instance from the builder's current values, and the builder
         * stays usable. For example, title("A").build() followed by title("B").build() gives two
         * configurations whose titles are "A" and "B", and the first one is unaffected.
         */
        fun build(): GpmWebViewConfiguration {
            return GpmWebViewConfiguration(
                style = style,
                orientation = orientation,
                isClearCookie = isClearCookie,
                isClearCache = isClearCache,
                backgroundColor = backgroundColor,
                isNavigationBarVisible = isNavigationBarVisible,
                title = title,
                isBackButtonVisible =  isBackButtonVisible,
                isForwardButtonVisible = isForwardButtonVisible,
                isCloseButtonVisible = isCloseButtonVisible,
                navigationBarColor = navigationBarColor,
                supportMultipleWindows = supportMultipleWindows,
                userAgentString = userAgentString,
                addJavascript = addJavascript,
                hasPosition = hasPosition,
                positionX = positionX,
                positionY = positionY,
                hasSize = hasSize,
                sizeWidth = sizeWidth,
                sizeHeight = sizeHeight,
                hasMargins = hasMargins,
                marginsLeft = marginsLeft,
                marginsTop = marginsTop,
                marginsRight = marginsRight,
                marginsBottom = marginsBottom,
                isBackButtonCloseCallbackUsed = isBackButtonCloseCallbackUsed,
                schemeCommandList = schemeCommandList
            )
        }

    }

}
