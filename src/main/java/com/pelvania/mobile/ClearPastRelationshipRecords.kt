/*
 * Clears a session's historical relationship content, then records the clearance on the retention
 * store and refreshes the app shell once the relationship is fully closed. The session scope is
 * checked before the clear and again after it, so a result from a stale session is dropped. If the
 * clear fails, an error is stored for the account instead.
 */
package com.pelvania.mobile

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.app.matchesClosureIdentity
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.clearPastRelationshipRecords(
  sessionScopeKey: String,
  session: NativeAuthSessionSnapshot,
  accountId: String,
  closureIdentity: RelationshipClosureIdentity,
) {
  if (!isCurrentNativeSessionScope(sessionScopeKey)) return
  // Cancellation propagates; every other failure is recorded on the retention store.
  val result = try {
    val persistence = relationshipClosureRepository
    persistence.clearTransitionHistoricalRelationshipContent(session)
    Result.success(Unit)
  } catch (cancellation: CancellationException) {
    throw cancellation
  } catch (throwable: Throwable) {
    Result.failure(throwable)
  }
  // The suspending clear may outlast the session it started under.
  if (!isCurrentNativeSessionScope(sessionScopeKey)) return
  result.onSuccess {
    val updated = relationshipRetentionStore.clearPastRelationshipRecords(accountId, closureIdentity)
    val updatedAppMirror = appMirrorStore.read()
    // Refresh only if the records match this closure and the mirror shows no bound relationship
    // and no active space.
    if (updated.matchesClosureIdentity(closureIdentity) &&
      !updatedAppMirror.relationshipBound &&
      updatedAppMirror.activeRelationshipSpaceIdOrNull() == null &&
      isCurrentNativeSessionScope(sessionScopeKey)
    ) {
      refreshMobileAppShellState(activeShellSession())
    }
  }.onFailure { throwable ->
    relationshipRetentionStore.setError(
      accountId = accountId,
      message = throwable.message?.trim()?.takeIf { it.isNotEmpty() } ?: "\u8fc7\u53bb\u5173\u7cfb\u529f\u80fd\u8bb0\u5f55\u6e05\u9664\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002",
      expectedIdentity = closureIdentity,
    )
  }
}
