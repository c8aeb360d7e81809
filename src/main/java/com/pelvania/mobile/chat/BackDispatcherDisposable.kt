/*
 * On dispose, removes the owner's registration from the back dispatcher; with a null dispatcher,
 * dispose does nothing.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult

import com.pelvania.mobile.app.MobileShellBackDispatcher

private class BackDispatcherDisposable(
    private val backDispatcher: MobileShellBackDispatcher?,
    private val backDispatcherOwner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        backDispatcher?.unregister(backDispatcherOwner)
    }
}
