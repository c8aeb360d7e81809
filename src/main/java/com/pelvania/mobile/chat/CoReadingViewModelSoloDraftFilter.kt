/*
 * Matches solo-mode drafts belonging to the current account and space.
 */
package com.pelvania.mobile.chat

internal class CoReadingViewModelSoloDraftFilter(
    private val currentAccountId: String?,
    private val currentSpaceId: String?
) : (CoReadingDraft) -> Boolean {
    /**
     * Only the candidate's ids are trimmed; the current ids are compared exactly as given.
     */
    override fun invoke(candidate: CoReadingDraft): Boolean =
        isSoloCoReadingSessionMode(candidate.mode) &&
            candidate.accountId?.trim() == currentAccountId &&
            candidate.spaceId?.trim() == currentSpaceId
}
