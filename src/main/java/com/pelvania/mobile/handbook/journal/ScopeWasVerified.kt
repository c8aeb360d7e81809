/*
 * Reports whether the local cache marked this account and space pair as verified.
 */
package com.pelvania.mobile.handbook.journal

internal fun SharedJournalRepository.scopeWasVerified(
    cachedAccountId: String,
    cachedSpaceId: String,
): Boolean = localCache.isRemoteScopeVerified(
    cachedAccountId,
    cachedSpaceId,
)
