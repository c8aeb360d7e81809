/*
 * Holds a wish's state, requester and completion time, defaulting to an active wish.
 */
package com.pelvania.mobile.handbook

data class RelationshipHandbookWishMeta(
    val state: RelationshipHandbookWishState = RelationshipHandbookWishState.ACTIVE,
    val requestedByAccountId: String? = null,
    val completedAt: String? = null,
)
