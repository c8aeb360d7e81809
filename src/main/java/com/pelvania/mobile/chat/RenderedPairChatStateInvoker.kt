/*
 * When invoked, calls the callback held in the State with null.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.State

private class RenderedPairChatStateInvoker(
    private val callback: State<(RenderedPairChatState?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Reading value at call time uses the latest callback rather than the one present when
        // this object was built.
        callback.value.invoke(null)
    }

}
