/*
 * Records a deleted wish entry as a serializable value: the wish and page versions it was based
 * on, who acted, and why.
 */
package com.pelvania.mobile.handbook

import kotlinx.serialization.Serializable

/**
 * requesterAccountId defaults to null, so decoding accepts input that leaves it out.
 */
@Serializable
data class RelationshipHandbookWishDeletionTombstone(
    val entryId: String,
    val baseWishVersion: Int,
    val basePageVersion: Int,
    val actorAccountId: String,
    val requesterAccountId: String? = null,
    val reason: RelationshipHandbookWishRemovalReason,
)
