/*
 * When invoked, detaches the given observer from the owner's lifecycle, so it stops receiving
 * lifecycle events.
 */
package com.pelvania.mobile.chat

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RemoveLifecycleObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : () -> Unit {
    override fun invoke() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }

}
