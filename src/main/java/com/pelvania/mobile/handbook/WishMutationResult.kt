/*
 * Sealed outcome of a wish change: an updated entry, removal, or rejection; only Updated carries
 * data.
 */
package com.pelvania.mobile.handbook

internal sealed interface WishMutationResult {
    data class Updated(
        val entry: RelationshipHandbookWishEntry,
    ) : WishMutationResult

    data object Removed : WishMutationResult

    data object Rejected : WishMutationResult
}
