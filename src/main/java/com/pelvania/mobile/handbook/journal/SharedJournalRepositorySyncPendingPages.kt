/*
 * Picks the account's pending cached pages that belong to the requested space and pass both
 * remote-sync eligibility checks.
 */
package com.pelvania.mobile.handbook.journal

internal fun SharedJournalRepository.pendingPagesForSync(
  accountId: String,
  spaceId: String?,
  authoritativeRemotePageIds: Set<String>?
): List<JournalPage> =
  localCache.loadPages()
    .pendingPagesOwnedBy(accountId)
    .filter { page ->
      page.spaceId?.trim()?.isNotEmpty() == true &&
        page.isInSpace(spaceId) &&
        isJournalPageEligibleForRemoteSync(page)
    }
    .filter { page ->
      shouldSyncPendingJournalPage(page, authoritativeRemotePageIds)
    }
