/*
 * Disposal step for a back registration: it unregisters the owner from the dispatcher, and does
 * nothing when either the dispatcher or the owner is null.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult

import com.pelvania.mobile.app.MobileShellBackDispatcher

class SoloCoReadingRecorderBackUnregister(private val backDispatcher: MobileShellBackDispatcher?, private val backDispatcherOwner: Any?) : DisposableEffectResult {
    override fun dispose() {
        if (backDispatcher == null) {
            return
        }
        backDispatcher.unregister(backDispatcherOwner ?: return)
    }
}
