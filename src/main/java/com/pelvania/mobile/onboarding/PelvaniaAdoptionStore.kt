/*
 * Persists per-account adoption state in SharedPreferences: a pending flag, a completed flag, and
 * the chosen name, call name and personality. Each account id is trimmed and hashed into a hex
 * key, and each preference name joins a versioned prefix, that key and a suffix. markPending and
 * complete write synchronously and record failed commits in an in-memory set, which shouldPresent
 * checks so the flow is still offered after a failed write. An account counts as completed only
 * when its completed flag, a non-blank name and a known personality can all be read.
 */
package com.pelvania.mobile.onboarding

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.security.MessageDigest

class PelvaniaAdoptionStore(
    private val preferences: SharedPreferences,
) {
    // Accounts whose last write failed; kept in memory so the adoption flow is still offered.
    private val pendingWriteFailureKeys = linkedSetOf<String>()

    /**
     * A blank account id never shows adoption, and a readable completed profile always hides it.
     */
    fun shouldPresent(session: NativeAuthSessionSnapshot): Boolean {
        val accountKey = accountKey(session.accountId) ?: return false
        if (isCompleted(session.accountId)) return false
        // Marked completed but without a readable profile: offer adoption again.
        if (preferences.getBoolean(accountKey.completedKey(), false)) return true
        if (accountKey in pendingWriteFailureKeys) return true
        if (preferences.getBoolean(accountKey.pendingKey(), false)) return true
        // This is checked last, so a newly created account is shown adoption even before
        // markPending has stored its flag.
        return session.registrationStatus.equals("newly_created", ignoreCase = true)
    }

    fun ensurePendingForNewAccount(session: NativeAuthSessionSnapshot): Boolean {
        // Only sessions whose registration status is "newly_created", in any letter case, are
        // marked; others return false without writing.
        if (!session.registrationStatus.equals("newly_created", ignoreCase = true)) return false
        return markPending(session.accountId)
    }

    fun markPending(accountId: String): Boolean {
        val accountKey = accountKey(accountId) ?: return false
        if (isCompleted(accountId)) return false
        // When the account is already stored as pending, this clears any remembered failure
        // without writing again.
        if (preferences.getBoolean(accountKey.pendingKey(), false)) {
            pendingWriteFailureKeys.remove(accountKey)
            return true
        }
        // commit() blocks and reports success, which apply() would not, and that result decides
        // whether the account enters the failure set.
        val committed = preferences.edit()
            .putBoolean(accountKey.pendingKey(), true)
            .commit()
        if (committed) {
            pendingWriteFailureKeys.remove(accountKey)
        } else {
            pendingWriteFailureKeys.add(accountKey)
        }
        return committed
    }

    fun complete(
        accountId: String,
        name: String,
        personality: PelvaniaAdoptionPersonality,
        userCallName: String = PELVANIA_ADOPTION_DEFAULT_CALL_NAME,
    ): Boolean {
        val accountKey = accountKey(accountId) ?: return false
        val cleanedName = name.trim()
        val cleanedUserCallName = userCallName.trim()
        // A blank name or call name rejects the call before any write, leaving the stored state
        // and the failure set unchanged.
        if (cleanedName.isEmpty() || cleanedUserCallName.isEmpty()) return false

        // All five values go in one commit, so completing also clears pending; for example, the
        // name " Momo " is stored as "Momo".
        val committed = preferences.edit()
            .putBoolean(accountKey.completedKey(), true)
            .putBoolean(accountKey.pendingKey(), false)
            .putString(accountKey.nameKey(), cleanedName)
            .putString(accountKey.userCallNameKey(), cleanedUserCallName)
            .putString(accountKey.personalityKey(), personality.storageKey)
            .commit()
        if (committed) {
            pendingWriteFailureKeys.remove(accountKey)
        } else {
            pendingWriteFailureKeys.add(accountKey)
        }
        return committed
    }

    /**
     * This reads the raw flags only, so an account whose completed flag is set is never pending,
     * even if its profile cannot be read.
     */
    fun isPending(accountId: String): Boolean {
        val accountKey = accountKey(accountId) ?: return false
        return preferences.getBoolean(accountKey.pendingKey(), false) &&
            !preferences.getBoolean(accountKey.completedKey(), false)
    }

    fun isCompleted(accountId: String): Boolean {
        return completedProfile(accountId) != null
    }

    fun completedProfile(accountId: String): PelvaniaAdoptionProfile? {
        val accountKey = accountKey(accountId) ?: return null
        if (!preferences.getBoolean(accountKey.completedKey(), false)) return null

        // A missing or blank stored name becomes empty, which makes the result null below.
        val name = preferences.getString(accountKey.nameKey(), null)?.trim().orEmpty()
        // A missing or blank call name falls back to the default instead of invalidating the
        // profile.
        val userCallName = preferences.getString(accountKey.userCallNameKey(), null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: PELVANIA_ADOPTION_DEFAULT_CALL_NAME
        val personality = PelvaniaAdoptionPersonality.fromStorageKey(
            preferences.getString(accountKey.personalityKey(), null),
        )
        // An unrecognised personality key also gives null, which isCompleted and shouldPresent
        // treat as not completed.
        return if (name.isNotEmpty() && personality != null) {
            PelvaniaAdoptionProfile(
                name = name,
                personality = personality,
                userCallName = userCallName,
            )
        } else {
            null
        }
    }

    // Preference keys use a SHA-256 hex digest of the account id rather than the id itself.
    private fun accountKey(accountId: String): String? {
        val cleaned = accountId.trim()
        if (cleaned.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(cleaned.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and written as two lowercase hex digits, high nibble
        // first, giving a 64-character key; for example, byte -1 becomes 255 and then "ff".
        return digest.joinToString(separator = "") { byte ->
            val value = byte.toInt() and 0xff
            "0123456789abcdef"[value ushr 4].toString() +
                "0123456789abcdef"[value and 0x0f].toString()
        }
    }

    /**
     * Keys take the form adoption_v1_<hex>_completed, and the other suffixes follow the same
     * pattern.
     */
    private fun String.completedKey(): String = "${KEY_PREFIX}_${this}_completed"

    private fun String.pendingKey(): String = "${KEY_PREFIX}_${this}_pending"

    private fun String.nameKey(): String = "${KEY_PREFIX}_${this}_name"

    private fun String.userCallNameKey(): String = "${KEY_PREFIX}_${this}_user_call_name"

    private fun String.personalityKey(): String = "${KEY_PREFIX}_${this}_personality"

    companion object {
        /**
         * Every key name starts with this prefix, so changing it leaves all stored flags and
         * profiles unread.
         */
        private const val KEY_PREFIX = "adoption_v1"

        /**
         * This uses the application context and the shared "pelvania_adoption" file, while each
         * instance keeps its own failure set.
         */
        fun fromContext(context: Context): PelvaniaAdoptionStore {
            return PelvaniaAdoptionStore(
                context.applicationContext.getSharedPreferences("pelvania_adoption", Context.MODE_PRIVATE),
            )
        }
    }
}
