/*
 * Derives per-account storage names for countdown data. A nullable account id is first reduced to
 * a scope string. The scope is then hashed into a stable token, which names both the database file
 * and the preferences file.
 */
package com.pelvania.mobile.countdown

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID

/**
 * DataStore key for the saved filter as a string.
 */
internal val countdownFilterPreferenceKey: Preferences.Key<String> = stringPreferencesKey(name = "countdown_filter")

internal fun countdownStorageScope(accountId: String?): String {
    // Trims the id and treats blank as missing. For example, "  " and null both give "guest",
    // while " a1 " gives "a1".
    val normalized = accountId?.trim()?.ifEmpty { null }
    return normalized ?: "guest"
}

private fun countdownStorageToken(storageScope: String): String {
    // A name-based UUID is deterministic, so the same scope always yields the same token.
    val digest = UUID.nameUUIDFromBytes(storageScope.toByteArray(Charsets.UTF_8))
    // Removing the hyphens leaves 32 hex characters.
    return digest.toString().replace("-", "")
}

internal fun countdownDatabaseName(storageScope: String): String {
    return "countdown_${countdownStorageToken(storageScope)}.db"
}

internal fun countdownPreferencesFileName(storageScope: String): String {
    return "countdown_preferences_${countdownStorageToken(storageScope)}"
}
