/*
 * Latches isActive to true once accept sees a ready host; only clear resets it.
 */
package com.pelvania.mobile.swipeback

internal class SwipeBackExternalProgressGate {
    var isActive = false
        private set

    fun accept(hostReady: Boolean): Boolean {
        if (!hostReady) {
            return false
        }
        isActive = true
        return true
    }

    fun clear() {
        isActive = false
    }
}
