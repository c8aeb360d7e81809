/*
 * Accepts chat thread state updates as a function value and ignores each one.
 */
package com.pelvania.mobile.chat

private object SendTextStateObserver : (ChatThreadState) -> Unit {
    override fun invoke(state: ChatThreadState) {
        // no-op
    }
}
