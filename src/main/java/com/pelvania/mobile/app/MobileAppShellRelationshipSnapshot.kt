/*
 * Holds one immutable set of relationship values for the app shell. Every field has a default, so
 * a no-argument instance reads as unbound, with no space, invitation or counterparty. Data-class
 * copy and equality let callers derive changed snapshots and compare them.
 */
package com.pelvania.mobile.app

/**
 * Ids, statuses and times are nullable strings, with null meaning absent. Nothing here checks that
 * relationshipBound agrees with the other fields.
 */
data class MobileAppShellRelationshipSnapshot(
    val relationshipBound: Boolean = false,
    val relationshipType: String? = null,
    val activeSpaceId: String? = null,
    val activeSpaceType: String? = null,
    val generatedCodeInvitationId: String? = null,
    val generatedPreviewInvitationId: String? = null,
    val generatedPreviewInvitationStatus: String? = null,
    val previewInvitationId: String? = null,
    val previewInvitationStatus: String? = null,
    val canConfirmPreview: Boolean = false,
    val counterpartyAccountId: String? = null,
    val counterpartyDisplayName: String? = null,
    val counterpartyRemark: String? = null,
    val counterpartyAvatarUrl: String? = null,
    val counterpartyGender: String? = null,
    val relationshipMode: String? = null,
    val relationshipLifecycleEpoch: String? = null,
    val relationshipCapabilitySnapshotId: String? = null,
    val relationshipPetId: String? = null,
    val privatePetId: String? = null,
    val endedRelationshipSpaceId: String? = null,
    val endedRelationshipAt: String? = null,
)
