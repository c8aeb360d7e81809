/*
 * Recognizes a single key press: down latches the first non-repeated key, and up returns true only
 * if that same key is released uncancelled, then resets.
 */
package com.pelvania.mobile.home.hero

class HeroKeyboardGesture {
    private var downKey: Int? = null

    fun down(key: Int, repeatCount: Int) {
        if (repeatCount == 0 && downKey == null) downKey = key
    }

    fun up(key: Int, cancelled: Boolean): Boolean {
        val completed = downKey == key && !cancelled
        downKey = null
        return completed
    }

    fun cancel() {
        downKey = null
    }
}
