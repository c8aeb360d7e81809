/*
 * Holds one serializable handbook entry and picks, for the viewing account, which marker it shows.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.handbook.RelationshipHandbookMarker.PARTNER_HEART
import com.pelvania.mobile.handbook.RelationshipHandbookMarker.SELF_DOT
import kotlinx.serialization.Serializable

/**
 * Because version defaults to 1, serialized data that lacks the field still decodes.
 */
@Serializable
data class RelationshipHandbookManualEntry(
    val entryId: String,
    val ownerAccountId: String,
    val text: String,
    val sectionId: String,
    val version: Int = 1,
) {
    /**
     * If the owner matches the viewer, the entry gets SELF_DOT; any other account gets
     * PARTNER_HEART.
     */
    fun marker(currentAccountId: String): RelationshipHandbookMarker =
        if (ownerAccountId == currentAccountId) SELF_DOT else PARTNER_HEART
}
