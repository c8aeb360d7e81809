/*
 * Represents a serializable wish that is read from the viewing account's side. The marker depends
 * on ownership. A pending wish is either waiting on the partner, if the viewer requested it, or
 * approvable by the viewer.
 */
package com.pelvania.mobile.handbook

import kotlinx.serialization.Serializable

@Serializable
data class RelationshipHandbookWishEntry(
    val entryId: String,
    val ownerAccountId: String,
    val text: String,
    val state: RelationshipHandbookWishState,
    val version: Int = 1,
    val sortOrder: Int = 0,
    val createdAt: String? = null,
    val requestedByAccountId: String? = null,
    val completedAt: String? = null,
) {
    fun marker(currentAccountId: String): RelationshipHandbookMarker = when (ownerAccountId == currentAccountId) {
        true -> RelationshipHandbookMarker.SELF_DOT
        else -> RelationshipHandbookMarker.PARTNER_HEART
    }

    fun awaitingPartnerApproval(currentAccountId: String): Boolean {
        if (state != RelationshipHandbookWishState.PENDING_APPROVAL) return false
        // A null or blank requester falls back to the owner, so with requester "  " and owner "A",
        // viewer "A" gets true.
        val requester = requestedByAccountId?.trim()?.takeIf { it.isNotEmpty() } ?: ownerAccountId
        return requester == currentAccountId
    }

    fun canApprove(currentAccountId: String): Boolean {
        // Only a pending wish the viewer did not request can be approved.
        return state == RelationshipHandbookWishState.PENDING_APPROVAL && !awaitingPartnerApproval(currentAccountId)
    }
}
