/*
 * Keeps one retention record per account for a relationship that has ended, stores it in
 * SharedPreferences under hashed keys, and mirrors it into a cached StateFlow per account.
 * ensurePending opens or refreshes a closure in PENDING_SELECTION. The hydration, submission,
 * error and selection calls only change a record whose closure identity matches and whose phase is
 * not NORMAL. completeSelection moves the record to TRANSITION or NORMAL, and expiry or
 * clearForActiveRelationship returns it to NORMAL. Every mutation reads, copies and publishes
 * under one lock, and publish commits to disk before it updates the flow.
 */
package com.pelvania.mobile.app

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The clock is injectable so that expiry checks can run against a fixed Instant; fromContext uses
 * the system clock.
 */
class RelationshipRetentionStore(
    private val preferences: SharedPreferences,
    private val now: () -> Instant = { Instant.now() },
) {
    // Guards every read-modify-publish sequence, so two callers cannot interleave a read and a
    // commit for the same account.
    private val lock = Any()
    // Keyed by the SHA-256 account key rather than the raw id, and shared by stateFor and publish,
    // so a published state reaches any flow already handed out.
    private val flows =
        mutableMapOf<String, MutableStateFlow<RelationshipRetentionState>>()

    // Runs an expiry check first, so a newly observed flow never starts with a TRANSITION whose
    // time has passed. The flow is read from preferences only when it is first created; after that
    // it changes only through publish.
    fun stateFor(accountId: String?): StateFlow<RelationshipRetentionState> {
        val normalizedAccountId = accountId.normalizedAccountId()
        val accountKey = normalizedAccountId.accountKey()
        synchronized(lock) {
            // A blank id would fail requireAccountId inside expireIfNeeded, so blank ids skip
            // expiry and only get a read-only flow.
            if (normalizedAccountId.isNotEmpty()) {
                expireIfNeeded(normalizedAccountId)
            }
            return flows.getOrPut(accountKey) {
                MutableStateFlow(read(normalizedAccountId))
            }.asStateFlow()
        }
    }

    // Throws IllegalArgumentException for a blank account or space, or for an end time that
    // parseInstant rejects. All of these checks run before the lock is taken.
    fun ensurePending(
        accountId: String?,
        relationshipSpaceId: String?,
        endedAt: String?,
        retentionExpiry: Instant? = null,
        relationshipLifecycleEpoch: String? = null,
    ): RelationshipRetentionState {
        val normalizedAccountId = accountId.requireAccountId()
        val space = relationshipSpaceId?.trim().orEmpty()
        require(space.isNotEmpty()) { "ended relationship space is required" }
        val end = endedAt?.trim().orEmpty()
        require(parseInstant(end) != null) {
            "server-confirmed relationship end time is required"
        }
        // A blank epoch becomes null, so that in the merge branch below it keeps the stored epoch
        // instead of erasing it.
        val epoch = relationshipLifecycleEpoch?.trim()?.takeIf { it.isNotEmpty() }
        synchronized(lock) {
            expireIfNeeded(normalizedAccountId)
            val current = read(normalizedAccountId)
            // Whether space, end instant and epoch all match decides between refreshing the
            // current closure and starting over.
            val sameClosure = current.relationshipSpaceId == space &&
                relationshipEndInstantsMatch(current.endedAt, end) &&
                relationshipLifecycleEpochsMatch(current.relationshipLifecycleEpoch, epoch)
            // A new closure always resets to PENDING_SELECTION and drops the old features, the
            // submission fields and any error.
            if (!sameClosure || current.phase == RelationshipRetentionPhase.NORMAL) {
                // A closure that already matches and is resolved to NORMAL is not reopened; only
                // its error is cleared.
                if (sameClosure && current.phase == RelationshipRetentionPhase.NORMAL) {
                    return publish(normalizedAccountId, current.copy(errorMessage = null))
                }
                // The record counts as hydrated only when the caller supplied a server expiry;
                // otherwise retentionExpiresAt is null.
                return publish(
                    normalizedAccountId,
                    RelationshipRetentionState(
                        accountId = normalizedAccountId,
                        relationshipSpaceId = space,
                        endedAt = end,
                        relationshipLifecycleEpoch = epoch,
                        retentionExpiresAt = retentionExpiry?.toString(),
                        phase = RelationshipRetentionPhase.PENDING_SELECTION,
                        serverStateHydrated = retentionExpiry != null,
                    ),
                )
            }
            // Same closure, still open: the new end string replaces the old one, while a null
            // epoch or expiry keeps the stored value. The hydrated flag only turns on here, never
            // off. For example, PENDING_SELECTION with hydrated=true and retentionExpiry=null
            // stays hydrated with its old expiry.
            return publish(
                normalizedAccountId,
                current.copy(
                    endedAt = end,
                    relationshipLifecycleEpoch =
                        epoch ?: current.relationshipLifecycleEpoch,
                    retentionExpiresAt =
                        retentionExpiry?.toString() ?: current.retentionExpiresAt,
                    serverStateHydrated = current.serverStateHydrated ||
                        retentionExpiry != null,
                ),
            )
        }
    }

    // Marks a matching open closure as needing a fresh server read and clears its error. It does
    // not run expireIfNeeded, unlike stateFor and ensurePending.
    fun beginHydration(
        accountId: String?,
        expectedIdentity: RelationshipClosureIdentity,
    ): RelationshipRetentionState {
        val normalizedAccountId = accountId.requireAccountId()
        synchronized(lock) {
            val current = read(normalizedAccountId)
            // Stale identities and NORMAL records are returned unchanged, so a late response
            // cannot alter a newer closure. The same guard recurs in the methods below.
            if (!current.matchesClosureIdentity(expectedIdentity) ||
                current.phase == RelationshipRetentionPhase.NORMAL
            ) {
                return current
            }
            return publish(
                normalizedAccountId,
                current.copy(serverStateHydrated = false, errorMessage = null),
            )
        }
    }

    // Stores the server's expiry as its ISO string and ends any in-flight submission, since the
    // server state is now known.
    fun updateRetentionExpiry(
        accountId: String?,
        expectedIdentity: RelationshipClosureIdentity,
        retentionExpiry: Instant,
    ): RelationshipRetentionState {
        val normalizedAccountId = accountId.requireAccountId()
        synchronized(lock) {
            val current = read(normalizedAccountId)
            if (!current.matchesClosureIdentity(expectedIdentity) ||
                current.phase == RelationshipRetentionPhase.NORMAL
            ) {
                return current
            }
            return publish(
                normalizedAccountId,
                current.copy(
                    retentionExpiresAt = retentionExpiry.toString(),
                    serverStateHydrated = true,
                    submissionInFlight = false,
                    errorMessage = null,
                ),
            )
        }
    }

    // A blank action or key keeps the stored value, so a retry that passes nulls reuses the
    // earlier idempotency key.
    fun beginSubmission(
        accountId: String?,
        expectedIdentity: RelationshipClosureIdentity,
        action: String? = null,
        idempotencyKey: String? = null,
    ): RelationshipRetentionState {
        val normalizedAccountId = accountId.requireAccountId()
        synchronized(lock) {
            val current = read(normalizedAccountId)
            if (!current.matchesClosureIdentity(expectedIdentity) ||
                current.phase == RelationshipRetentionPhase.NORMAL
            ) {
                return current
            }
            return publish(
                normalizedAccountId,
                current.copy(
                    submissionInFlight = true,
                    errorMessage = null,
                    submissionAction = action?.trim()?.takeIf(String::isNotEmpty)
                        ?: current.submissionAction,
                    submissionIdempotencyKey = idempotencyKey?.trim()?.takeIf(String::isNotEmpty)
                        ?: current.submissionIdempotencyKey,
                ),
            )
        }
    }

    // Also records the server's expiry when the caller passes one, and clears all submission
    // fields on success.
    fun completeSelection(
        accountId: String?,
        retainedFeatures: Set<RelationshipRetentionFeature>,
        retentionExpiresAt: Instant? = null,
        expectedIdentity: RelationshipClosureIdentity,
    ): RelationshipRetentionState {
        val normalizedAccountId = accountId.requireAccountId()
        synchronized(lock) {
            val current = read(normalizedAccountId)
            if (
                !current.matchesClosureIdentity(expectedIdentity) ||
                    current.phase == RelationshipRetentionPhase.NORMAL
            ) {
                return current
            }
            // Features outside RelationshipRetentionFeature.ordered are discarded; for example, a
            // set that holds only unknown features counts as empty and resolves to NORMAL.
            val kept = retainedFeatures.intersect(RelationshipRetentionFeature.ordered.toSet())
            val phase = if (kept.isEmpty()) {
                RelationshipRetentionPhase.NORMAL
            } else {
                RelationshipRetentionPhase.TRANSITION
            }
            // NORMAL needs no expiry, so the stored one is kept as it is, even when it is null.
            val effectiveRetentionExpiresAt = if (kept.isEmpty()) {
                current.retentionExpiresAt
            } else {
                // TRANSITION needs an expiry from the argument or the stored record; without one,
                // error throws IllegalStateException and nothing is published.
                retentionExpiresAt?.toString()
                    ?: current.retentionExpiresAt
                    ?: error("关系功能记录的有效期尚未由服务端确认。")
            }
            return publish(
                normalizedAccountId,
                current.copy(
                    retentionExpiresAt = effectiveRetentionExpiresAt,
                    retainedFeatures = kept,
                    phase = phase,
                    serverStateHydrated = true,
                    submissionInFlight = false,
                    errorMessage = null,
                    submissionAction = null,
                    submissionIdempotencyKey = null,
                ),
            )
        }
    }

    // Passing an empty set always takes the NORMAL branch, so this path never hits the
    // missing-expiry error.
    fun clearPastRelationshipRecords(
        accountId: String?,
        expectedIdentity: RelationshipClosureIdentity,
    ): RelationshipRetentionState = completeSelection(accountId, emptySet(), expectedIdentity = expectedIdentity)

    // Has no identity guard: it resets whatever closure is stored, while keeping its space, end,
    // epoch and expiry.
    fun clearForActiveRelationship(accountId: String?): RelationshipRetentionState {
        val normalizedAccountId = accountId.requireAccountId()
        synchronized(lock) {
            val current = read(normalizedAccountId)
            // Already clean records skip the disk write; serverStateHydrated is not part of this
            // test, so a clean NORMAL record keeps its hydrated value.
            if (
                current.phase == RelationshipRetentionPhase.NORMAL &&
                    current.retainedFeatures.isEmpty() &&
                    !current.submissionInFlight &&
                    current.errorMessage == null
            ) {
                return current
            }
            return publish(
                normalizedAccountId,
                current.copy(
                    // 当前关系只清除旧记录的可见副本；关系边界字段保持不变。
                    retainedFeatures = emptySet(),
                    phase = RelationshipRetentionPhase.NORMAL,
                    serverStateHydrated = false,
                    submissionInFlight = false,
                    errorMessage = null,
                    submissionAction = null,
                    submissionIdempotencyKey = null,
                ),
            )
        }
    }

    // Public, and also called from stateFor and ensurePending under the same lock; the monitor is
    // reentrant, so the nested synchronized does not block.
    fun expireIfNeeded(accountId: String?): RelationshipRetentionState {
        val normalizedAccountId = accountId.requireAccountId()
        synchronized(lock) {
            val current = read(normalizedAccountId)
            val expiresAt = parseInstant(current.retentionExpiresAt)
            // An expiry equal to now counts as expired, because isAfter is false; for example, an
            // expiry of 10:00 checked at 10:00 resets the record. A missing or unparsable expiry
            // never expires.
            if (
                current.phase == RelationshipRetentionPhase.NORMAL ||
                    expiresAt == null ||
                    expiresAt.isAfter(now())
            ) {
                return current
            }
            return publish(
                normalizedAccountId,
                current.copy(
                    // 过期只改变本地可见保留状态；关系边界字段保持不变。
                    retainedFeatures = emptySet(),
                    phase = RelationshipRetentionPhase.NORMAL,
                    serverStateHydrated = false,
                    submissionInFlight = false,
                    errorMessage = null,
                    submissionAction = null,
                    submissionIdempotencyKey = null,
                ),
            )
        }
    }

    // Leaves the submission action and idempotency key in place, so a later beginSubmission with
    // blank arguments reuses them.
    fun setError(
        accountId: String?,
        message: String?,
        expectedIdentity: RelationshipClosureIdentity,
    ): RelationshipRetentionState {
        val normalizedAccountId = accountId.requireAccountId()
        synchronized(lock) {
            val current = read(normalizedAccountId)
            if (!current.matchesClosureIdentity(expectedIdentity) ||
                current.phase == RelationshipRetentionPhase.NORMAL
            ) {
                return current
            }
            return publish(
                normalizedAccountId,
                current.copy(
                    serverStateHydrated = false,
                    submissionInFlight = false,
                    errorMessage = message?.trim()?.takeIf { it.isNotEmpty() },
                ),
            )
        }
    }

    // Missing keys give defaults: NORMAL phase, no features, false flags and null strings. An
    // unknown phase name falls back to NORMAL, and unknown feature names are dropped instead of
    // failing.
    private fun read(accountId: String): RelationshipRetentionState {
        val prefix = accountId.preferencePrefix()
        val phase = preferences.getString(prefix + "phase", null)?.let {
            runCatching { RelationshipRetentionPhase.valueOf(it) }.getOrNull()
        } ?: RelationshipRetentionPhase.NORMAL
        val features = preferences.getStringSet(prefix + "features", emptySet())
            .orEmpty()
            .mapNotNull { runCatching { RelationshipRetentionFeature.valueOf(it) }.getOrNull() }
            .toSet()
        return RelationshipRetentionState(
            accountId = accountId,
            relationshipSpaceId = preferences.getString(prefix + "space", null),
            endedAt = preferences.getString(prefix + "endedAt", null),
            relationshipLifecycleEpoch = preferences.getString(prefix + "epoch", null),
            retentionExpiresAt = preferences.getString(prefix + "expiresAt", null),
            retainedFeatures = features,
            phase = phase,
            serverStateHydrated = preferences.getBoolean(prefix + "serverStateHydrated", false),
            submissionInFlight = preferences.getBoolean(prefix + "submissionInFlight", false),
            errorMessage = preferences.getString(prefix + "error", null),
            submissionAction = preferences.getString(prefix + "submissionAction", null),
            submissionIdempotencyKey = preferences
                .getString(prefix + "submissionIdempotencyKey", null),
        )
    }

    // Must be called while holding lock. The flow is updated only after commit returns true, so
    // observers never see a state that is not on disk.
    private fun publish(
        accountId: String,
        state: RelationshipRetentionState,
    ): RelationshipRetentionState {
        // The caller's accountId always overrides the one in the state, so the stored record stays
        // under the key it was written to.
        val normalized = state.copy(accountId = accountId)
        val prefix = accountId.preferencePrefix()
        // commit is synchronous and writes every field in one edit; in SharedPreferences,
        // putString with null removes that key, so read gets null back for it.
        val committed = preferences.edit()
            .putString(prefix + "space", normalized.relationshipSpaceId)
            .putString(prefix + "endedAt", normalized.endedAt)
            .putString(prefix + "epoch", normalized.relationshipLifecycleEpoch)
            .putString(prefix + "expiresAt", normalized.retentionExpiresAt)
            .putString(prefix + "phase", normalized.phase.name)
            .putStringSet(prefix + "features", normalized.retainedFeatures.map { it.name }.toSet())
            .putBoolean(prefix + "serverStateHydrated", normalized.serverStateHydrated)
            .putBoolean(prefix + "submissionInFlight", normalized.submissionInFlight)
            .putString(prefix + "submissionAction", normalized.submissionAction)
            .putString(
                prefix + "submissionIdempotencyKey",
                normalized.submissionIdempotencyKey,
            )
            .putString(prefix + "error", normalized.errorMessage)
            .commit()
        // A failed write throws IllegalStateException before the flow changes, and the caller gets
        // no state back.
        check(committed) { "无法保存关系功能记录处理状态，请重试。" }
        // Creates the flow when stateFor has not been called yet for this account, so later
        // observers start from this state.
        flows.getOrPut(accountId.accountKey()) { MutableStateFlow(normalized) }.value = normalized
        return normalized
    }

    // Trims first, so an id padded with spaces maps to the same record as the trimmed id.
    private fun String?.requireAccountId(): String = normalizedAccountId().also {
        require(it.isNotEmpty()) { "accountId is required" }
    }

    private fun String?.normalizedAccountId(): String = this?.trim().orEmpty()

    private fun String.preferencePrefix(): String = KEY_PREFIX + accountKey() + "_"

    // Produces 64 lowercase hex characters, two per SHA-256 byte, so preference keys never hold
    // the raw account id and always have a fixed length.
    private fun String.accountKey(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_relationship_retention"
        private const val KEY_PREFIX = "relationship_retention_"

        /**
         * Uses the application context, so the store does not hold on to an Activity, and opens
         * the preferences file in private mode.
         */
        fun fromContext(context: Context): RelationshipRetentionStore =
            RelationshipRetentionStore(
                context.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE,
                ),
            )
    }
}
