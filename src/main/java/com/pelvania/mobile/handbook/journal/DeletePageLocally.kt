/*
 * Deletes a page from the local cache by its local id and returns the cache's result; the scope
 * argument is unused.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.coroutines.CoroutineScope

internal class DeletePageLocally(
  private val repository: SharedJournalRepository,
  private val pageAfterRemoteJoin: JournalPage,
) : suspend (CoroutineScope) -> Boolean {
  override suspend fun invoke(scope: CoroutineScope): Boolean =
    repository.localCache.deletePage(pageAfterRemoteJoin.id)
}
