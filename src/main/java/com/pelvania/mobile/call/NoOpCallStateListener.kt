/*
 * Listener that accepts a NativeCallState, does nothing with it, and returns Unit.
 */
package com.pelvania.mobile.call

private object NoOpCallStateListener : (NativeCallState) -> Unit {
    override fun invoke(state: NativeCallState) = Unit
}
