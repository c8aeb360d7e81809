/*
 * Keeps one endpoint id in shared preferences. The first ensure() creates it and clear() deletes
 * it, after which the next ensure() makes a new one from the current time and a random hex suffix.
 */
package com.pelvania.mobile.auth

import android.content.Context
import android.content.SharedPreferences

class EndpointIdStore(private val preferences: SharedPreferences) {

  fun ensure(): String {
    // A blank or whitespace-only stored value counts as missing and is replaced.
    val existing = preferences.getString(KEY, null)?.trim().orEmpty()
    if (existing.isNotEmpty()) {
      return existing
    }

    val next = "mobile-endpoint-${System.currentTimeMillis()}-${randomSuffix()}"
    preferences.edit().putString(KEY, next).apply()
    return next
  }

  fun clear() {
    preferences.edit().remove(KEY).apply()
  }

  // Six hex digits, zero-padded.
  private fun randomSuffix(): String {
    val random = Math.random()
    // Example: 0.5 gives 8388607, hex 7fffff; 0.00001 gives 167, hex a7, padded to 0000a7.
    return (random * 16777215).toInt().toString(16).padStart(6, '0')
  }

  companion object {
    private const val PREFERENCES_NAME = "pelvania_mobile_shell"
    private const val KEY = "auth_endpoint_id_v1"

    fun fromContext(context: Context): EndpointIdStore {
      val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
      return EndpointIdStore(preferences)
    }
  }
}
