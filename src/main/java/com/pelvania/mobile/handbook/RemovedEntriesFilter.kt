package com.pelvania.mobile.handbook

/**
 * Build the filter that selects wish entries removed from a submission.
 *
 * @param submittedEntryIds Entry ids included in the submitted snapshot
 * @return Predicate matching entries whose ids were not submitted
 */
internal fun removedEntriesFilter(
    submittedEntryIds: Set<String>
): (RelationshipHandbookWishEntry) -> Boolean {
    // Matches on entryId only; an empty set makes every stored entry match.
    return { storedEntry -> !submittedEntryIds.contains(storedEntry.entryId) }
}
