/*
 * Tracks account and session switches and cleans up the notifications and launch tokens of
 * whatever was left. reconcile turns each switch into a persisted pending boundary. Then, for each
 * boundary no longer in use, it clears notifications and, only if that worked, revokes launch
 * tokens; a boundary is dropped only after a durable revocation. Pending boundaries and the last
 * seen account and session are reloaded from the optional SharedPreferences at construction.
 * Failures go to onCleanupFailure rather than being thrown.
 */
package com.pelvania.mobile.push

import android.content.SharedPreferences

internal class PelvaniaPushPresentationCleanupCoordinator(
    private val clearAccountNotifications: (String) -> Boolean,
    private val revokeForAccount: (String) -> PelvaniaPushLaunchTokenRevocation,
    private val revokeAll: () -> PelvaniaPushLaunchTokenRevocation,
    private val onCleanupFailure: (String, Throwable) -> Unit = { _, _ -> },
    private val preferences: SharedPreferences? = null,
    private val clearSessionNotifications: ((String, String?) -> Boolean)? = null,
    private val revokeForAccountSession: ((String, String) -> PelvaniaPushLaunchTokenRevocation)? = null,
) {
    // Insertion-ordered and de-duplicated by exact accountId and sessionId values; a boundary
    // stays here until both its clear and its revocation succeed.
    private val pendingBoundaries = linkedSetOf<PendingBoundary>()

    // Stands in for a null or blank previousAccountId in reconcile, so a switch is still detected
    // after a restart.
    private var persistedPreviousAccountId = preferences?.getString(KEY_PREVIOUS_ACCOUNT_ID, null)?.trim()
        ?.takeIf { it.isNotEmpty() }
    private var persistedPreviousSessionId = preferences?.getString(KEY_PREVIOUS_SESSION_ID, null)?.trim()
        ?.takeIf { it.isNotEmpty() }

    // Reloads boundaries left pending by an earlier run; entries whose account part is blank are
    // dropped.
    init {
        preferences
            ?.getStringSet(KEY_PENDING_ACCOUNT_IDS, emptySet())
            .orEmpty()
            .mapNotNull { raw -> decodeBoundary(raw) }
            .forEach { boundary -> pendingBoundaries.add(boundary) }
    }

    fun reconcile(
        previousAccountId: String?,
        previousSessionId: String?,
        nextAccountId: String?,
        nextSessionId: String?,
        allowGlobalRevocation: Boolean = true,
    ) {
        val previous = previousAccountId.normalized() ?: persistedPreviousAccountId
        val previousSession = previousSessionId.normalized() ?: persistedPreviousSessionId
        val next = nextAccountId.normalized()
        val nextSession = nextSessionId.normalized()
        // Account ids compare case-insensitively, and signing out (next null) counts as a change.
        // A session change needs the same account and a known old session, e.g. previous "A"/"s1"
        // and next "a"/"s2" adds boundary ("A", "s1").
        val accountChanged = previous != null && !previous.equals(next, ignoreCase = true)
        val sessionChanged = previous != null &&
            previous.equals(next, ignoreCase = true) &&
            previousSession != null &&
            previousSession != nextSession
        if (previous != null && (accountChanged || sessionChanged)) {
            pendingBoundaries.add(PendingBoundary(previous, previousSession))
            // Saves the new boundary before any cleanup runs, so it is retried on a later call if
            // cleanup fails or the process stops.
            persistState(next, nextSession)
        }
        // Iterates over a copy because boundaries are removed inside the loop; a boundary whose
        // clear returns false or throws stays pending and is not revoked.
        pendingBoundaries.toList().forEach { boundary ->
            if (!canSafelyClean(boundary, next, nextSession)) return@forEach
            runCatching { clearBoundary(boundary, next) }
                .onFailure { onCleanupFailure(boundary.accountId, it) }
                .getOrDefault(false)
                .let { cleared ->
                    if (!cleared) return@forEach
                    // A thrown error becomes a non-durable result, so the boundary stays pending
                    // and is reported.
                    runCatching { revokeBoundary(boundary, next) }
                        .onFailure { onCleanupFailure(boundary.accountId, it) }
                        .getOrElse { PelvaniaPushLaunchTokenRevocation(0, durable = false) }
                        .let { revocation ->
                            if (revocation.durable) {
                                pendingBoundaries.remove(boundary)
                            } else {
                                onCleanupFailure(
                                    boundary.accountId,
                                    IllegalStateException("push launch token revocation was not durable"),
                                )
                            }
                        }
                }
        }
        // Global revocation runs only when signed out and nothing is left pending; its result
        // changes no state and is only reported.
        if (next == null && pendingBoundaries.isEmpty() && allowGlobalRevocation) {
            runCatching(revokeAll)
                .onFailure { onCleanupFailure(GLOBAL_ACCOUNT_KEY, it) }
                .getOrElse { PelvaniaPushLaunchTokenRevocation(0, durable = false) }
                .let { revocation ->
                    if (!revocation.durable) {
                        onCleanupFailure(
                            GLOBAL_ACCOUNT_KEY,
                            IllegalStateException("global push launch token revocation was not durable"),
                        )
                    }
                }
        }
        persistState(next, nextSession)
    }

    private fun persistState(accountId: String?, sessionId: String?) {
        persistedPreviousAccountId = accountId
        persistedPreviousSessionId = sessionId
        // The in-memory fields are updated even without preferences. All three keys go into one
        // editor, and commit writes them synchronously; a false result is reported under the state
        // key.
        val store = preferences ?: return
        val editor = store.edit()
            .putString(KEY_PREVIOUS_ACCOUNT_ID, accountId)
            .putString(KEY_PREVIOUS_SESSION_ID, sessionId)
        val serializedBoundaries = pendingBoundaries.map(::encodeBoundary).toSet()
        if (!editor.putStringSet(KEY_PENDING_ACCOUNT_IDS, serializedBoundaries).commit()) {
            onCleanupFailure(
                STATE_ACCOUNT_KEY,
                IllegalStateException("push presentation cleanup state was not durable"),
            )
        }
    }

    private fun String?.normalized(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private fun canSafelyClean(
        boundary: PendingBoundary,
        nextAccountId: String?,
        nextSessionId: String?,
    ): Boolean {
        // Boundaries of another account, and every boundary after sign-out, may be cleaned; for
        // the active account a whole-account boundary may be too.
        if (!boundary.accountId.equals(nextAccountId, ignoreCase = true)) return true
        if (nextAccountId == null) return true
        val oldSession = boundary.sessionId ?: return true
        // 同账号切换会话：仅当新会话已确定且与旧会话不同时才清理
        return oldSession != nextSessionId && nextSessionId != null
    }

    private fun clearBoundary(boundary: PendingBoundary, nextAccountId: String?): Boolean {
        // A session boundary of the still-active account clears only that session, and yields
        // false when no session hook was given, leaving it pending.
        val oldSession = boundary.sessionId ?: return clearAccountNotifications(boundary.accountId)
        return if (boundary.accountId.equals(nextAccountId, ignoreCase = true)) {
            clearSessionNotifications?.invoke(boundary.accountId, oldSession) ?: false
        } else {
            clearAccountNotifications(boundary.accountId)
        }
    }

    private fun revokeBoundary(boundary: PendingBoundary, nextAccountId: String?): PelvaniaPushLaunchTokenRevocation {
        // Same routing as clearBoundary; a missing session hook gives a non-durable result, so the
        // boundary is kept.
        val oldSession = boundary.sessionId ?: return revokeForAccount(boundary.accountId)
        return if (boundary.accountId.equals(nextAccountId, ignoreCase = true)) {
            revokeForAccountSession?.invoke(boundary.accountId, oldSession)
                ?: PelvaniaPushLaunchTokenRevocation(0, durable = false)
        } else {
            revokeForAccount(boundary.accountId)
        }
    }

    private fun encodeBoundary(boundary: PendingBoundary): String =
        listOf(boundary.accountId, boundary.sessionId.orEmpty()).joinToString(BOUNDARY_SEPARATOR)

    // limit 2 keeps any later separators in the session part; an empty session part decodes to
    // null, matching how encodeBoundary writes a null session.
    private fun decodeBoundary(raw: String): PendingBoundary? {
        val parts = raw.split(BOUNDARY_SEPARATOR, limit = 2)
        val accountId = parts.firstOrNull().normalized() ?: return null
        return PendingBoundary(accountId, parts.getOrNull(1).normalized())
    }

    private data class PendingBoundary(val accountId: String, val sessionId: String?)

    private companion object {
        const val KEY_PREVIOUS_ACCOUNT_ID = "previous_account_id"
        const val KEY_PREVIOUS_SESSION_ID = "previous_session_id"
        const val KEY_PENDING_ACCOUNT_IDS = "pending_account_ids"
        /**
         * Passed to onCleanupFailure in place of an account id for global revocation and
         * state-saving failures.
         */
        const val GLOBAL_ACCOUNT_KEY = "*"
        const val STATE_ACCOUNT_KEY = "<state>"
        const val BOUNDARY_SEPARATOR = "\u001F"
    }
}
