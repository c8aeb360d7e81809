/*
 * Holds one serializable snapshot of a relationship handbook: three pages (manual, preference,
 * wish), each with its own id, version, title and entries, plus wish deletion tombstones, note
 * page id lists and sync flags. Because every property has a default, a payload missing any key
 * still decodes, with ids empty, versions and revision at 1 and titles at their built-in text.
 */
package com.pelvania.mobile.handbook

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class RelationshipHandbookSnapshot(
    val handbookId: String = "",
    val revision: Int = 1,
    val currentAccountId: String = "",
    val spaceId: String = "",
    val manualPageId: String = "",
    val manualPageVersion: Int = 1,
    val manualPageTitle: String = "关系说明书",
    val manualEntries: List<RelationshipHandbookManualEntry> = emptyList(),
    val preferencePageId: String = "",
    val preferencePageVersion: Int = 1,
    val preferencePageTitle: String = "偏好",
    val preferenceEntries: List<RelationshipHandbookPreferenceEntry> = emptyList(),
    val wishPageId: String = "",
    val wishPageVersion: Int = 1,
    val wishPageTitle: String = "共同愿望",
    val wishEntries: List<RelationshipHandbookWishEntry> = emptyList(),
    val wishDeletionTombstones: List<RelationshipHandbookWishDeletionTombstone> = emptyList(),
    val notePageIds: List<String> = emptyList(),
    val noteContentPageIds: List<String> = emptyList(),
    val noteContentPageIdsAreAuthoritative: Boolean = false,
    val hasPendingLocalChanges: Boolean = false,
    @Transient
    val remoteScopeVerified: Boolean = false,
)
