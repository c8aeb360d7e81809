/*
 * Returns a per-install id kept in the same preferences file as the endpoint id, under its own
 * key. It is created from a random UUID the first time and reused afterwards; nothing here clears
 * it.
 */
package com.pelvania.mobile.auth

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class InstallationIdStore(private val preferences: SharedPreferences) {

  fun ensure(): String {
    val existing = preferences.getString(KEY, null)?.trim().orEmpty()
    if (existing.isNotEmpty()) {
      return existing
    }

    val next = "mobile-installation-${UUID.randomUUID()}"
    // apply() writes to disk asynchronously, but the in-memory preferences are updated at once, so
    // later ensure() calls see this value.
    preferences.edit().putString(KEY, next).apply()
    return next
  }

  companion object {
    private const val PREFERENCES_NAME = "pelvania_mobile_shell"
    private const val KEY = "auth_installation_id_v1"

    fun fromContext(context: Context): InstallationIdStore {
      val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
      return InstallationIdStore(preferences)
    }
  }
}
