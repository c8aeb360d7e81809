/*
 * Contract for incoming-call UI. By default revoke does nothing and clear delegates to revoke.
 */
package com.pelvania.mobile.call

interface IncomingCallUiPresenter {
    fun present(state: NativeCallState): IncomingCallUiPresentation

    fun revoke(state: NativeCallState) = Unit

    fun clear(state: NativeCallState) = revoke(state)
}
