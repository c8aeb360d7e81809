/*
 * A DisposableEffect result that, on dispose, unregisters owner from the back dispatcher. A null
 * dispatcher makes dispose do nothing.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult

import com.pelvania.mobile.app.MobileShellBackDispatcher

private class MobileSurfaceActiveDispatcherDisposable(
    private val backDispatcher: MobileShellBackDispatcher?,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        backDispatcher?.unregister(owner)
    }
}
