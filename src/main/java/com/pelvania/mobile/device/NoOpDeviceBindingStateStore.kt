/*
 * A store that keeps nothing: read returns null, and save and clear do nothing.
 */
package com.pelvania.mobile.device

internal object NoOpDeviceBindingStateStore : DeviceBindingStateStore {
    override fun read(): DeviceBindingPersistedState? = null

    override fun save(value: DeviceBindingPersistedState) = Unit

    override fun clear() = Unit
}
