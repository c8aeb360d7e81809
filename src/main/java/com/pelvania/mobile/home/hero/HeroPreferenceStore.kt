/*
 * Reads and writes one device-motion toggle in a private preferences file, defaulting to on when
 * unset.
 */
package com.pelvania.mobile.home.hero

import android.content.Context
import android.content.SharedPreferences

class HeroPreferenceStore(private val preferences: SharedPreferences) {
  fun isDeviceMotionEnabled(): Boolean = preferences.getBoolean(DeviceMotion, true)

  fun setDeviceMotionEnabled(enabled: Boolean) {
    // apply() persists in the background, but the next read already returns the new value.
    preferences.edit().putBoolean(DeviceMotion, enabled).apply()
  }

  fun observe(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    preferences.registerOnSharedPreferenceChangeListener(listener)
  }

  fun removeObserver(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    preferences.unregisterOnSharedPreferenceChangeListener(listener)
  }

  companion object {
    private const val DeviceMotion = "device_motion_eggs_enabled"

    fun fromContext(context: Context): HeroPreferenceStore =
      HeroPreferenceStore(context.applicationContext.getSharedPreferences("pelvania_hero", Context.MODE_PRIVATE))
  }
}
