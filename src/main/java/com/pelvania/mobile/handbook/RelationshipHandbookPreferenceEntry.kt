/*
 * Holds one serializable handbook preference entry and picks its marker by comparing the entry's
 * owner with the viewing account.
 */
package com.pelvania.mobile.handbook

import kotlinx.serialization.Serializable

@Serializable
data class RelationshipHandbookPreferenceEntry(
    val entryId: String,
    val ownerAccountId: String,
    val text: String,
    val version: Int = 1,
    val createdAt: String? = null,
) {
    fun marker(currentAccountId: String): RelationshipHandbookMarker {
        // The match is exact and case-sensitive, so every owner that does not match gets the
        // partner marker.
        return if (ownerAccountId == currentAccountId) {
            RelationshipHandbookMarker.SELF_DOT
        } else {
            RelationshipHandbookMarker.PARTNER_HEART
        }
    }
}
