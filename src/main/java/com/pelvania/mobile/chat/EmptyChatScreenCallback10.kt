package com.pelvania.mobile.chat

/**
 * A no-argument callback whose invocation has no effect.
 */
private object EmptyChatScreenCallback10 : () -> Unit {
    override fun invoke() {
        Unit
    }
}
