/*
 * Keeps one serialized pairing state under a single SharedPreferences key. save writes it through
 * the serializer, read parses it back or returns null when nothing is stored, and clear removes
 * the key.
 */
package com.pelvania.mobile.device

import android.content.SharedPreferences

internal class SharedPreferencesDeviceBindingStateStore(
    private val preferences: SharedPreferences,
    private val serializer: DeviceBindingStateStore.Serializer = DeviceBindingStateStore.Serializer(),
) : DeviceBindingStateStore {
    override fun read(): DeviceBindingPersistedState? {
        return preferences.getString("device_binding_state_v1", null)
            ?.let(serializer::fromJson)
    }

    override fun save(value: DeviceBindingPersistedState) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        preferences.edit()
            .putString("device_binding_state_v1", serializer.toJson(value))
            .apply()
    }

    override fun clear() {
        preferences.edit()
            .remove("device_binding_state_v1")
            .apply()
    }
}
