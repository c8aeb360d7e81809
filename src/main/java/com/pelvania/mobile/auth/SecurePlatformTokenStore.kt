/*
 * Persists native auth state in a platform secure store under fixed keys: the active session JSON,
 * a pending revoke record, a capped list of pending OTP attempts and one pending password setup.
 * Save methods check their input with require, so blank or invalid data throws
 * IllegalArgumentException before anything is written. OTP attempts are read from the list key, or
 * from the older single-record key when no list exists. Every OTP write stores one list and
 * deletes the older key. Pending records that cannot be read are deleted during the read instead
 * of raising an error.
 */
package com.pelvania.mobile.auth

import android.content.Context
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.platform.sdk.core.PlatformSecureStore
import com.platform.sdk.runtime.android.AndroidKeystoreSecureStore

/**
 * No value is cached in memory, so each read goes to the secure store and sees the latest write.
 */
class SecurePlatformTokenStore(
    private val secureStore: PlatformSecureStore,
) {
    fun readActiveSession(): String? = secureStore.read(ACTIVE_SESSION_KEY)

    fun saveActiveSession(sessionJson: String) {
        // The check runs before the write, so an invalid session throws and the stored session
        // stays as it was.
        requireCredentialSession(sessionJson)
        secureStore.write(ACTIVE_SESSION_KEY, sessionJson)
    }

    fun clearActiveSession() {
        secureStore.delete(ACTIVE_SESSION_KEY)
    }

    fun readPendingRevoke(): String? = secureStore.read(PENDING_REVOKE_KEY)

    fun savePendingRevoke(recordJson: String) {
        require(recordJson.isNotBlank()) { "pending revoke record is required" }
        secureStore.write(PENDING_REVOKE_KEY, recordJson)
    }

    fun clearPendingRevoke() {
        secureStore.delete(PENDING_REVOKE_KEY)
    }

    internal fun readPendingOtpAttempt(): PendingOtpAttemptRecord? {
        // Saves append new records at the end, so this is the oldest attempt still kept.
        return readPendingOtpAttempts().firstOrNull()
    }

    internal fun readPendingOtpAttempts(): List<PendingOtpAttemptRecord> {
        // Falls back to the legacy single-record entry when no list has been written yet.
        val raw = secureStore.read(PENDING_OTP_ATTEMPT_KEY)
            ?: secureStore.read(LEGACY_PENDING_OTP_ATTEMPT_KEY)
            ?: return emptyList()
        return try {
            val parsed = SimpleJsonObject.parse(raw)
            val attempts = parsed.array("attempts")
            // A stored object with no attempts array is read as one record in the older
            // single-object shape. Entries that fail to map are dropped without failing the rest
            // of the list.
            if (attempts != null) {
                (0 until attempts.length()).mapNotNull { index ->
                    attempts.obj(index)?.toPendingOtpAttemptRecord()
                }
            } else {
                listOfNotNull(parsed.toPendingOtpAttemptRecord())
            }
        } catch (_: Exception) {
            // Deleting both keys stops the same unreadable data from failing again on every later
            // read.
            clearPendingOtpAttempt()
            emptyList()
        }
    }

    internal fun savePendingOtpAttempt(record: PendingOtpAttemptRecord) {
        require(record.phoneNumber.isNotBlank()) { "pending OTP phone number is required" }
        require(record.purpose.isNotBlank()) { "pending OTP purpose is required" }
        require(record.idempotencyKey.isNotBlank()) { "pending OTP idempotency key is required" }
        // An attempt with the same phone number, purpose and consent fingerprint is replaced even
        // when its idempotency key differs, and the new record goes to the end.
        val withoutSameIdentity = readPendingOtpAttempts().filterNot { it.sameIdentityAs(record) }
        // takeLast keeps the newest entries. For example, with 8 stored and a new distinct record,
        // the list reaches 9 and the oldest one is dropped to get back to 8.
        writePendingOtpAttempts((withoutSameIdentity + record).takeLast(MAX_PENDING_OTP_ATTEMPTS))
    }

    /**
     * Both keys must go, otherwise the fallback in readPendingOtpAttempts would return the older
     * entry again.
     */
    internal fun clearPendingOtpAttempt() {
        secureStore.delete(PENDING_OTP_ATTEMPT_KEY)
        secureStore.delete(LEGACY_PENDING_OTP_ATTEMPT_KEY)
    }

    internal fun clearPendingOtpAttempt(record: PendingOtpAttemptRecord) {
        // Uses data class equality on all four fields, idempotency key included. A record already
        // replaced by a newer save under a different key is therefore left in place.
        val remaining = readPendingOtpAttempts().filterNot { it == record }
        // An empty result deletes the keys instead of storing an empty attempts array.
        if (remaining.isEmpty()) {
            clearPendingOtpAttempt()
        } else {
            writePendingOtpAttempts(remaining)
        }
    }

    internal fun readPendingPasswordSetup(): PendingPasswordSetupRecord? {
        val raw = secureStore.read(PENDING_PASSWORD_SETUP_KEY) ?: return null
        return try {
            SimpleJsonObject.parse(raw).toPendingPasswordSetupRecord()
        } catch (_: Exception) {
            clearPendingPasswordSetup()
            null
        }
    }

    internal fun savePendingPasswordSetup(record: PendingPasswordSetupRecord) {
        require(record.accountId.isNotBlank()) { "pending password setup account id is required" }
        require(record.sessionId.isNotBlank()) { "pending password setup session id is required" }
        require(record.endpointId.isNotBlank()) { "pending password setup endpoint id is required" }
        require(record.idempotencyKey.isNotBlank()) {
            "pending password setup idempotency key is required"
        }
        secureStore.write(
            PENDING_PASSWORD_SETUP_KEY,
            simpleJsonObject(
                "accountId" to simpleJsonString(record.accountId),
                "sessionId" to simpleJsonString(record.sessionId),
                "endpointId" to simpleJsonString(record.endpointId),
                "idempotencyKey" to simpleJsonString(record.idempotencyKey),
            ),
        )
    }

    internal fun clearPendingPasswordSetup() {
        secureStore.delete(PENDING_PASSWORD_SETUP_KEY)
    }

    internal fun clearPendingPasswordSetup(record: PendingPasswordSetupRecord) {
        // Clears only when the stored record equals this one in every field, so a newer setup
        // saved in the meantime survives. A stored record that cannot be read has already been
        // deleted by the read.
        if (readPendingPasswordSetup() == record) {
            clearPendingPasswordSetup()
        }
    }

    private fun writePendingOtpAttempts(records: List<PendingOtpAttemptRecord>) {
        // Deleting the older key on every write leaves the list key as the only source from then
        // on.
        secureStore.delete(LEGACY_PENDING_OTP_ATTEMPT_KEY)
        secureStore.write(
            PENDING_OTP_ATTEMPT_KEY,
            simpleJsonObject(
                "attempts" to records.joinToString(prefix = "[", postfix = "]") { record ->
                    simpleJsonObject(
                        "phoneNumber" to simpleJsonString(record.phoneNumber),
                        "purpose" to simpleJsonString(record.purpose),
                        "consentFingerprint" to simpleJsonString(record.consentFingerprint),
                        "idempotencyKey" to simpleJsonString(record.idempotencyKey),
                    )
                },
            ),
        )
    }

    private fun SimpleJsonObject.toPendingOtpAttemptRecord(): PendingOtpAttemptRecord? {
        // runCatching turns any failure while reading a field into null, so the caller skips this
        // one entry and keeps the others.
        return runCatching {
            PendingOtpAttemptRecord(
                phoneNumber = requiredString("phoneNumber"),
                purpose = requiredString("purpose"),
                consentFingerprint = requiredString("consentFingerprint"),
                idempotencyKey = requiredString("idempotencyKey"),
            )
        }.getOrNull()
    }

    /**
     * Unlike the OTP mapper, this mapper lets failures propagate, and readPendingPasswordSetup
     * then deletes the whole entry.
     */
    private fun SimpleJsonObject.toPendingPasswordSetupRecord(): PendingPasswordSetupRecord =
        PendingPasswordSetupRecord(
            accountId = requiredString("accountId"),
            sessionId = requiredString("sessionId"),
            endpointId = requiredString("endpointId"),
            idempotencyKey = requiredString("idempotencyKey"),
        )

    /**
     * Leaves out idempotencyKey, so a retry of the same phone, purpose and consent fingerprint
     * counts as the same attempt.
     */
    private fun PendingOtpAttemptRecord.sameIdentityAs(other: PendingOtpAttemptRecord): Boolean =
        phoneNumber == other.phoneNumber &&
            purpose == other.purpose &&
            consentFingerprint == other.consentFingerprint

    private fun requireCredentialSession(sessionJson: String) {
        val parsed = SimpleJsonObject.parse(sessionJson)
        // The platform native account provider needs only a non-blank sessionToken and must have
        // no refresh token under either key spelling. Any other provider, including a missing
        // authProvider, needs both accessToken and refreshToken.
        if (parsed.string("authProvider") == "platform_native_account") {
            require(!parsed.string("sessionToken").isNullOrBlank()) { "sessionToken is required" }
            require(!parsed.has("refreshToken") && !parsed.has("refresh_token")) {
                "Pelvania native Account credentials must not contain a refresh token"
            }
            return
        }
        require(!parsed.string("accessToken").isNullOrBlank()) { "accessToken is required" }
        require(!parsed.string("refreshToken").isNullOrBlank()) { "refreshToken is required" }
    }

    internal data class PendingOtpAttemptRecord(
        val phoneNumber: String,
        val purpose: String,
        val consentFingerprint: String,
        val idempotencyKey: String,
    )

    internal data class PendingPasswordSetupRecord(
        val accountId: String,
        val sessionId: String,
        val endpointId: String,
        val idempotencyKey: String,
    )

    companion object {
        /**
         * Passes the application context rather than the caller's context, so the store holds no
         * reference to a shorter-lived component.
         */
        fun fromContext(context: Context): SecurePlatformTokenStore =
            SecurePlatformTokenStore(
                AndroidKeystoreSecureStore(
                    context.applicationContext,
                    "pelvania_native_auth_secure",
                    "pelvania_native_auth_secure_aes",
                ),
            )

        private const val ACTIVE_SESSION_KEY = "native_auth.active_session.v1"
        private const val PENDING_REVOKE_KEY = "native_auth.pending_revoke.v1"
        /**
         * The list format lives under this key. The key below holds a single bare record and is
         * only read as a fallback before being deleted.
         */
        private const val PENDING_OTP_ATTEMPT_KEY = "native_auth.pending_otp_attempt.v2"
        private const val PENDING_PASSWORD_SETUP_KEY =
            "native_auth.pending_password_setup.v1"
        private const val LEGACY_PENDING_OTP_ATTEMPT_KEY = "native_auth.pending_otp_attempt.v1"
        /**
         * The cap that takeLast applies when an OTP attempt is saved.
         */
        private const val MAX_PENDING_OTP_ATTEMPTS = 8
    }
}
