/*
 * Detaches a lifecycle observer from its owner's lifecycle when the Compose effect is disposed, so
 * lifecycle events stop reaching it afterwards.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LoopingVideoPreviewObserverDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
