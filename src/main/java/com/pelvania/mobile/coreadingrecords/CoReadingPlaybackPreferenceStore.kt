/*
 * Persists the one background-playback switch in a private SharedPreferences file, and the
 * controller reads it on each play.
 */
package com.pelvania.mobile.coreadingrecords

import android.content.Context
import android.content.SharedPreferences

internal class CoReadingPlaybackPreferenceStore(
    private val preferences: SharedPreferences,
) {
    val isEnabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, true)

    fun setEnabled(enabled: Boolean) {
        // apply writes to disk asynchronously, and isEnabled sees the new value at once.
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_coreading_playback"
        private const val KEY_ENABLED = "background_playback_enabled"

        fun fromContext(context: Context): CoReadingPlaybackPreferenceStore =
            CoReadingPlaybackPreferenceStore(
                context.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE,
                ),
            )
    }
}
