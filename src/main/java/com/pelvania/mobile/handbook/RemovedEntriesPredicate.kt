package com.pelvania.mobile.handbook

// Matches wishes the current account proposed that still await approval, and
// pending deletions that were requested by a different account.
internal class RemovedEntriesPredicate(
    private val snapshot: RelationshipHandbookSnapshot
) : (RelationshipHandbookWishEntry) -> Boolean {

    /**
     * A null requester never equals the trimmed current id, so it counts as another account. Owner
     * ids are compared untrimmed.
     */
    override fun invoke(entry: RelationshipHandbookWishEntry): Boolean {
        return (entry.state == RelationshipHandbookWishState.PENDING_APPROVAL &&
                entry.ownerAccountId == snapshot.currentAccountId) ||
                (entry.state == RelationshipHandbookWishState.PENDING_DELETION &&
                        entry.requestedByAccountId?.trim() != snapshot.currentAccountId.trim())
    }
}
