/*
 * Consumer of NativeCallState that discards every state passed to it.
 */
package com.pelvania.mobile.call

private object NoOpCallStateConsumer : (NativeCallState) -> Unit {
    override fun invoke(state: NativeCallState) = Unit
}
