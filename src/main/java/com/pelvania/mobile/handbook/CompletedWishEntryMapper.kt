package com.pelvania.mobile.handbook

// Turns a removed entry into a tombstone by marking it completed.
internal object CompletedWishEntryMapper : (RelationshipHandbookWishEntry) -> RelationshipHandbookWishEntry {

    /**
     * copy keeps every other field, so only the state becomes COMPLETED.
     */
    override fun invoke(it: RelationshipHandbookWishEntry): RelationshipHandbookWishEntry =
        it.copy(state = RelationshipHandbookWishState.COMPLETED)
}
