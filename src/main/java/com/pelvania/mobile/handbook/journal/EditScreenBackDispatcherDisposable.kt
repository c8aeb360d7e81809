/*
 * Builds a disposal result that unregisters the owner from the back dispatcher when the effect
 * leaves composition.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.app.MobileShellBackDispatcher

internal fun editScreenBackDispatcherDisposable(
    backDispatcher: MobileShellBackDispatcher?,
    backDispatcherOwner: Any
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // With no dispatcher, disposal does nothing.
        backDispatcher?.unregister(backDispatcherOwner)
    }
}
