/*
 * Ends a Compose disposable effect by unregistering the owner from the back dispatcher; a null
 * dispatcher makes disposal do nothing.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.app.MobileShellBackDispatcher

class CoShootCaptureBackDisposable(
    private val backDispatcher: MobileShellBackDispatcher?,
    private val backDispatcherOwner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        backDispatcher?.unregister(backDispatcherOwner)
    }
}
