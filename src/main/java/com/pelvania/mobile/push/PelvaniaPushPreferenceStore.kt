/*
 * Stores push notification preferences in a private SharedPreferences file and reads them back
 * with defaults. The defaults are all notifications on and quiet hours off, spanning 22:00 to
 * 08:00 as minutes of the day (1320 and 480). Each read first runs a migration that drops an
 * obsolete key, seeds missing quiet-hours values and stamps the schema version, which save also
 * writes. saveAccountPreferences merges account-level flags into the stored set while keeping the
 * local quiet-hours settings.
 */
package com.pelvania.mobile.push

import android.content.Context
import android.content.SharedPreferences

import com.pelvania.mobile.auth.NativeAccountPreferences

class PelvaniaPushPreferenceStore(private val preferences: SharedPreferences) {

    fun read(): PelvaniaPushPreferences {
        // Runs before every read so older stores are upgraded first; once the version is stamped
        // this is an early return.
        migrateKnownPreferenceSchema()
        return PelvaniaPushPreferences(
            notificationsEnabled = preferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true),
            chatMessagesEnabled = preferences.getBoolean(KEY_CHAT_MESSAGES_ENABLED, true),
            callsEnabled = preferences.getBoolean(KEY_CALLS_ENABLED, true),
            quietHoursEnabled = preferences.getBoolean(KEY_QUIET_HOURS_ENABLED, false),
            quietHoursStartMinute = preferences.getInt(KEY_QUIET_HOURS_START_MINUTE, 22 * 60),
            quietHoursEndMinute = preferences.getInt(KEY_QUIET_HOURS_END_MINUTE, 8 * 60)
        )
    }

    /**
     * Stamping the schema version here means data written by save never triggers migration on the
     * next read.
     */
    fun save(value: PelvaniaPushPreferences) {
        preferences.edit()
            .putBoolean(KEY_NOTIFICATIONS_ENABLED, value.notificationsEnabled)
            .putBoolean(KEY_CHAT_MESSAGES_ENABLED, value.chatMessagesEnabled)
            .putBoolean(KEY_CALLS_ENABLED, value.callsEnabled)
            .putBoolean(KEY_QUIET_HOURS_ENABLED, value.quietHoursEnabled)
            .putInt(KEY_QUIET_HOURS_START_MINUTE, value.quietHoursStartMinute)
            .putInt(KEY_QUIET_HOURS_END_MINUTE, value.quietHoursEndMinute)
            .putInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
            .apply()
    }

    /**
     * The chatMessagesEnabled default is evaluated at call time by reading the store, so omitting
     * it keeps the stored value.
     */
    fun saveAccountPreferences(
        accountPreferences: NativeAccountPreferences,
        chatMessagesEnabled: Boolean = read().chatMessagesEnabled
    ) {
        val current = read()
        save(
            PelvaniaPushPreferences(
                notificationsEnabled = accountPreferences.notificationsEnabled,
                chatMessagesEnabled = chatMessagesEnabled,
                callsEnabled = accountPreferences.callsEnabled,
                quietHoursEnabled = current.quietHoursEnabled,
                quietHoursStartMinute = current.quietHoursStartMinute,
                quietHoursEndMinute = current.quietHoursEndMinute
            )
        )
    }

    /**
     * Removes every key, including the schema version, so the next read migrates again and returns
     * defaults.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * SharedPreferences holds listeners only weakly, so the caller must keep a strong reference
     * for callbacks to keep arriving.
     */
    fun registerChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        listener?.let(preferences::unregisterOnSharedPreferenceChangeListener)
    }

    private fun migrateKnownPreferenceSchema() {
        // getInt throws ClassCastException when the stored value has another type; that case is
        // treated as version 0 and migrated.
        val schemaVersion = runCatching { preferences.getInt(KEY_SCHEMA_VERSION, 0) }.getOrDefault(0)
        if (schemaVersion >= CURRENT_SCHEMA_VERSION) return
        preferences.edit()
            .remove(KEY_PET_DIARY_NOTIFICATIONS_ENABLED)
            .apply {
                // contains checks what is already stored, so existing quiet-hours values are never
                // overwritten. The outer apply block only configures the editor, and the trailing
                // apply() writes the changes asynchronously.
                if (!preferences.contains(KEY_QUIET_HOURS_ENABLED)) putBoolean(KEY_QUIET_HOURS_ENABLED, false)
                if (!preferences.contains(KEY_QUIET_HOURS_START_MINUTE)) putInt(KEY_QUIET_HOURS_START_MINUTE, 22 * 60)
                if (!preferences.contains(KEY_QUIET_HOURS_END_MINUTE)) putInt(KEY_QUIET_HOURS_END_MINUTE, 8 * 60)
                putInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
            }
            .apply()
    }

    companion object {
        /**
         * Stores stamped with a lower version, or with none, are migrated on their next read.
         */
        private const val CURRENT_SCHEMA_VERSION = 3
        private const val KEY_SCHEMA_VERSION = "preferences_schema_version"
        private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
        private const val KEY_CHAT_MESSAGES_ENABLED = "chat_messages_enabled"
        private const val KEY_CALLS_ENABLED = "calls_enabled"
        private const val KEY_PET_DIARY_NOTIFICATIONS_ENABLED = "pet_diary_notifications_enabled"
        private const val KEY_QUIET_HOURS_ENABLED = "quiet_hours_enabled"
        private const val KEY_QUIET_HOURS_START_MINUTE = "quiet_hours_start_minute"
        private const val KEY_QUIET_HOURS_END_MINUTE = "quiet_hours_end_minute"
        private const val PREFERENCES_NAME = "pelvania_push_preferences"

        /**
         * Uses the application context so the store does not keep an Activity or other short-lived
         * context alive.
         */
        fun fromContext(context: Context): PelvaniaPushPreferenceStore {
            return PelvaniaPushPreferenceStore(
                context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            )
        }
    }
}
