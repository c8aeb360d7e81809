/*
 * Wraps DeviceBindingStateStore.clear() as a no-argument Unit function for callers.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.device.DeviceBindingStateStore

internal class FromContextClearDeviceBinding(
    private val store: DeviceBindingStateStore,
) : () -> Unit {
    override fun invoke() = store.clear()
}
