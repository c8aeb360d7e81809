/*
 * Holds an immutable snapshot of a relationship binding: the bound flag, the active space,
 * counterparty profile, relationship attributes, ended-relationship markers and binding setup
 * progress. Only relationshipBound and activeSpaceId must be passed; every other field defaults to
 * null, and times and epochs stay unparsed strings.
 */
package com.pelvania.mobile.binding

/**
 * Equality and copy cover all twenty-one properties, so copy can change one field and keep the
 * rest; nothing checks that fields agree, such as counterparty values when relationshipBound is
 * false.
 */
data class RelationshipBindingMirrorState(
    val relationshipBound: Boolean,
    val activeSpaceId: String?,
    val activeSpaceType: String? = null,
    val relationshipBoundAt: String? = null,
    val counterpartyAccountId: String? = null,
    val counterpartyDisplayName: String? = null,
    val counterpartyRemark: String? = null,
    val counterpartyAvatarUrl: String? = null,
    val counterpartyGender: String? = null,
    val relationshipType: String? = null,
    val relationshipLabel: String? = null,
    val relationshipMode: String? = null,
    val relationshipLifecycleEpoch: String? = null,
    val relationshipCapabilitySnapshotId: String? = null,
    val relationshipPetId: String? = null,
    val privatePetId: String? = null,
    val endedRelationshipSpaceId: String? = null,
    val endedRelationshipEpoch: String? = null,
    val endedRelationshipAt: String? = null,
    val bindingSetupId: String? = null,
    val bindingSetupStatus: String? = null
)
