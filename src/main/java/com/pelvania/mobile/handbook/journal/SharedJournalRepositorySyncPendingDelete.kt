/*
 * Deletes a pending journal page on the backend, then removes it from the local cache, reporting
 * whether the local removal succeeded.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun SharedJournalRepository.syncPendingDelete(
  snapshot: NativeAuthSessionSnapshot,
  accountId: String,
  page: JournalPage,
  remotePageId: String
): Boolean {
  requireSessionAccount(snapshot, accountId)
  requireRemoteSpace(page.spaceId, resolveCurrentSpaceId(snapshot), requirePageSpace = true)
  // This runs before the local delete, so if it throws, the page stays cached.
  backend.deletePage(snapshot, remotePageId)
  val deletedLocally = localWriteMutex.withLock {
    withContext(Dispatchers.IO) { localCache.deletePage(page.id) }
  }
  // False means the local cache reported no page removed.
  if (!deletedLocally) return false

  return true
}
