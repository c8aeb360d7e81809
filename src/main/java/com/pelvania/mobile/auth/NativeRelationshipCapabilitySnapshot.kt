/*
 * Holds one immutable snapshot of relationship capabilities: identifiers, a mode string, Boolean
 * feature flags, pet lists and pet ids, plus an evaluatedAt string, with data-class value equality
 * and copy.
 */
package com.pelvania.mobile.auth

/**
 * Every Boolean flag, mode, entitlement state, petDiaryPetKinds and evaluatedAt must be passed;
 * the seven nullable strings default to null and privatePetChatTargets to an empty list, so
 * callers may omit them.
 */
data class NativeRelationshipCapabilitySnapshot(
    val schemaVersion: String? = null,
    val capabilitySnapshotId: String,
    val relationshipLifecycleEpoch: String? = null,
    val mode: String,
    val activeRelationshipSpaceId: String? = null,
    val dualChat: Boolean,
    val relationshipHandbook: Boolean,
    val relationshipRing: Boolean,
    val relationshipMembership: Boolean,
    val privatePetEntitlementState: String,
    val privatePetChat: Boolean,
    val lifeCapsule: Boolean,
    val lifeScreen: Boolean,
    val savedCollection: Boolean,
    val explicitSavedMemory: Boolean,
    val singleCoReading: Boolean,
    val privateMoments: Boolean,
    val petDiary: Boolean,
    val petDiaryPetKinds: List<String>,
    val privatePetChatTargets: List<String> = emptyList(),
    val privatePetId: String? = null,
    val relationshipPetId: String? = null,
    val hardwarePetId: String? = null,
    val dualAgentPetId: String? = null,
    val evaluatedAt: String
)
