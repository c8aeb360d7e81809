/*
 * Singleton zero-argument function object that always returns false.
 */
package com.pelvania.mobile.chat

private object LocalTimelineCardBubbleMineDefault : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
