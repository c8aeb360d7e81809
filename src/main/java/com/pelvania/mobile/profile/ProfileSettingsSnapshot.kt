package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.push.PelvaniaPushPreferences

/**
 * Push preferences default to a fresh PelvaniaPushPreferences(), so callers may leave them out.
 */
data class ProfileSettingsSnapshot(
    val profile: NativeAccountProfile,
    val preferences: NativeAccountPreferences,
    val pushPreferences: PelvaniaPushPreferences = PelvaniaPushPreferences()
)
