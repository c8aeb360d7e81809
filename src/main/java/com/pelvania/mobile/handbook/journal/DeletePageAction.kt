/*
 * Deletes a journal page on the backend, then removes it from the local cache and reports how the
 * local removal went. The session-account check, the current-space lookup and the remote-space
 * check all run before the backend call. The local delete is keyed by the page's local id, not its
 * remote id. It runs under the repository's write mutex on the IO dispatcher.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class DeletePageAction(
  private val repository: SharedJournalRepository,
  private val currentAccountId: String,
  private val pageAfterRemoteJoin: JournalPage,
) : suspend (NativeAuthSessionSnapshot) -> JournalDeleteResult {
  override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): JournalDeleteResult {
    repository.requireSessionAccount(snapshot, currentAccountId)
    val spaceId = pageAfterRemoteJoin.spaceId
    val currentSpaceId = repository.resolveCurrentSpaceId(snapshot)
    repository.requireRemoteSpace(spaceId, currentSpaceId, true)
    val remotePageId = pageAfterRemoteJoin.remotePageId.orEmpty()
    repository.backend.deletePage(snapshot, remotePageId)
    return repository.localWriteMutex.withLock {
      val deleted = withContext(Dispatchers.IO) {
        repository.localCache.deletePage(pageAfterRemoteJoin.id)
      }
      // The backend delete has already returned here; PENDING only means the cache delete returned
      // false.
      if (deleted) JournalDeleteResult.DELETED_SYNCED else JournalDeleteResult.DELETED_PENDING
    }
  }
}
