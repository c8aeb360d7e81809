/*
 * Tests one wish entry per call against the snapshot's current account.
 */
package com.pelvania.mobile.handbook

internal class DeletionTombstonePredicate(
    private val snapshot: RelationshipHandbookSnapshot
) : (RelationshipHandbookWishEntry) -> Boolean {

    /**
     * A pending deletion with a null requester matches, because null never equals the trimmed
     * current account id.
     */
    override fun invoke(entry: RelationshipHandbookWishEntry): Boolean =
        (
            entry.state == RelationshipHandbookWishState.PENDING_APPROVAL &&
                entry.ownerAccountId == snapshot.currentAccountId
        ) ||
            (
                entry.state == RelationshipHandbookWishState.PENDING_DELETION &&
                    entry.requestedByAccountId?.trim() != snapshot.currentAccountId.trim()
            )
}
