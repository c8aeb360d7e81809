/*
 * Holds an editable snapshot of profile notification and call settings; fromPreferences builds it
 * by merging account preferences with push preferences.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.push.PelvaniaPushPreferences

/**
 * Constructing it with no arguments gives every toggle enabled and a 60-second ringing timeout.
 */
data class ProfileSettingsPreferenceDraft(
    val notificationsEnabled: Boolean = true,
    val chatMessagesEnabled: Boolean = true,
    val callsEnabled: Boolean = true,
    val callRingingTimeoutSec: Int = 60,
) {
    companion object {
        /**
         * Chat-message state comes from the push preferences, not the account preferences; when
         * none are passed, a default-constructed PelvaniaPushPreferences supplies it.
         */
        fun fromPreferences(
            preferences: NativeAccountPreferences,
            pushPreferences: PelvaniaPushPreferences = PelvaniaPushPreferences(),
        ): ProfileSettingsPreferenceDraft {
            // The other three fields are copied unchanged from the account preferences, so the
            // ringing timeout keeps whatever value is stored there.
            return ProfileSettingsPreferenceDraft(
                notificationsEnabled = preferences.notificationsEnabled,
                chatMessagesEnabled = pushPreferences.chatMessagesEnabled,
                callsEnabled = preferences.callsEnabled,
                callRingingTimeoutSec = preferences.callRingingTimeoutSec,
            )
        }
    }
}
