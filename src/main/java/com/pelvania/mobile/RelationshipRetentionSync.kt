/*
 * Reads the server's product-content state for a closed relationship and applies its decision to
 * the retention store. The result becomes an error, a record clear, a full feature selection or an
 * expiry update. The session scope is checked before and after the suspending read, so a result
 * for a session that changed meanwhile is dropped. Every store call carries the expected closure
 * identity and account id.
 */
package com.pelvania.mobile

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.app.RelationshipProductContentDecision
import com.pelvania.mobile.app.RelationshipRetentionFeature
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.syncRelationshipRetentionFromMirror(
    session: NativeAuthSessionSnapshot,
    sessionScopeKey: String,
    closureIdentity: RelationshipClosureIdentity,
    accountId: String,
) {
    if (!isCurrentNativeSessionScope(sessionScopeKey)) return
    // Failures are kept in the Result so they reach the final error branch. Cancellation is
    // rethrown so that coroutine cancellation still propagates.
    val closureResult = runCatching {
        relationshipClosureRepository.readProductContentState(
            session = session,
            closureIdentity = closureIdentity,
        )
    }.onFailure { if (it is CancellationException) throw it }
    // This is checked again because the read suspends, and the active session may have switched
    // while it ran.
    if (!isCurrentNativeSessionScope(sessionScopeKey)) return
    // Branches are tried in order. The last success branch only sees decisions not matched
    // earlier, for example PENDING with actionRequired true or null.
    when {
        // A successful read that returns no state means the server has not settled this
        // relationship yet.
        closureResult.isSuccess && closureResult.getOrNull() == null -> {
            relationshipRetentionStore.setError(
                expectedIdentity = closureIdentity,
                accountId = accountId,
                message = "服务端尚未返回当前关系的收口状态，请稍后重试。",
            )
        }
        closureResult.isSuccess && closureResult.getOrNull()?.decision ==
            RelationshipProductContentDecision.DELETE_NOW -> {
            relationshipRetentionStore.clearPastRelationshipRecords(
                expectedIdentity = closureIdentity,
                accountId = accountId,
            )
        }
        closureResult.isSuccess && closureResult.getOrNull()?.decision ==
            RelationshipProductContentDecision.TEMPORARILY_RETAINED -> {
            // The condition above already proved that the state is non-null, but its expiry may
            // still be missing.
            val temporaryRetentionExpiresAt = closureResult.getOrNull()?.retentionExpiresAt
            if (temporaryRetentionExpiresAt == null) {
                relationshipRetentionStore.setError(
                    expectedIdentity = closureIdentity,
                    accountId = accountId,
                    message = "服务端未返回关系记录的有效期，请稍后重试。",
                )
            } else {
                relationshipRetentionStore.completeSelection(
                    expectedIdentity = closureIdentity,
                    accountId = accountId,
                    retentionExpiresAt = temporaryRetentionExpiresAt,
                    retainedFeatures = RelationshipRetentionFeature.ordered.toSet(),
                )
            }
        }
        // PENDING with no action required from the user is handled the same as DELETE_NOW.
        closureResult.isSuccess &&
            closureResult.getOrNull()?.decision == RelationshipProductContentDecision.PENDING &&
            closureResult.getOrNull()?.actionRequired == false -> {
            relationshipRetentionStore.clearPastRelationshipRecords(
                expectedIdentity = closureIdentity,
                accountId = accountId,
            )
        }
        closureResult.isSuccess -> {
            val outcome = closureResult.getOrNull()
            val retentionExpiresAt = outcome?.retentionExpiresAt
            if (retentionExpiresAt == null) {
                relationshipRetentionStore.setError(
                    expectedIdentity = closureIdentity,
                    accountId = accountId,
                    message = "服务端未返回关系记录的有效期，请稍后重试。",
                )
            } else {
                relationshipRetentionStore.updateRetentionExpiry(
                    expectedIdentity = closureIdentity,
                    accountId = accountId,
                    retentionExpiry = retentionExpiresAt,
                )
            }
        }
        else -> {
            // The trimmed exception message is shown when it is non-blank. A null, empty or
            // whitespace-only message falls back to the generic text.
            relationshipRetentionStore.setError(
                expectedIdentity = closureIdentity,
                accountId = accountId,
                message = closureResult.exceptionOrNull()
                    ?.message
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "关系记录有效期暂时无法确认，请稍后重试。",
            )
        }
    }
}
