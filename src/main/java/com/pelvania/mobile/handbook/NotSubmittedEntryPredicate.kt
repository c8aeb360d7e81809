/*
 * Matches only entries whose id is absent from the given set of submitted ids.
 */
package com.pelvania.mobile.handbook

internal class NotSubmittedEntryPredicate(
    private val submittedEntryIds: Set<String>
) : (RelationshipHandbookWishEntry) -> Boolean {

    override fun invoke(it: RelationshipHandbookWishEntry): Boolean =
        !it.entryId.let(submittedEntryIds::contains)
}
