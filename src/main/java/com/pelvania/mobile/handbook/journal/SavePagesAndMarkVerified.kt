/*
 * Caches each page, then marks the session's account and space scope as verified.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal fun SharedJournalRepository.savePagesAndMarkVerified(
    pages: List<JournalPage>,
    session: NativeAuthSessionSnapshot,
    currentSpaceId: String,
): Result<Unit> {
    pages.forEach(localCache::savePage)
    // Only the marking is caught; a failing save throws instead of returning a failed Result.
    return runCatching {
        localCache.markRemoteScopeVerified(
            session.accountId,
            currentSpaceId,
        )
    }
}
