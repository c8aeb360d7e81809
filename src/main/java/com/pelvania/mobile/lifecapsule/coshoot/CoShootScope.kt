/*
 * Names the account and personal or relationship space that co-shoot data belongs to, checks those
 * fields against the participant mode and derives a string key from them.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.personalLifeCapsuleScopeId

data class CoShootScope(
    val accountId: String,
    val personalScopeId: String? = null,
    val relationshipSpaceId: String? = null,
    val relationshipLifecycleEpoch: String? = null,
    val relationshipCapabilitySnapshotId: String? = null,
    val participantMode: CoShootParticipantMode
) {
    fun isValid(): Boolean = when {
            accountId.isBlank() -> false
            // SINGLE needs the trimmed personal scope to equal
            // personalLifeCapsuleScopeId(accountId) and all relationship fields null or blank;
            // other modes need no personal scope but a non-blank space and epoch.
            participantMode == CoShootParticipantMode.SINGLE ->
                personalScopeId?.trim() == personalLifeCapsuleScopeId(accountId) &&
                    relationshipSpaceId.isNullOrBlank() &&
                    relationshipLifecycleEpoch.isNullOrBlank() &&
                    relationshipCapabilitySnapshotId.isNullOrBlank()
            else -> personalScopeId.isNullOrBlank() &&
                !relationshipSpaceId.isNullOrBlank() &&
                !relationshipLifecycleEpoch.isNullOrBlank()
        }

    /**
     * Trimmed fields and the mode name are joined by "|", nulls as empty, e.g. "a||s|e|SINGLE";
     * the snapshot id adds "|id" only when non-blank.
     */
    val stableKey: String
        get() = listOf(
            accountId.trim(),
            personalScopeId.orEmpty().trim(),
            relationshipSpaceId.orEmpty().trim(),
            relationshipLifecycleEpoch.orEmpty().trim(),
            participantMode.name
        ).joinToString("|") +
            relationshipCapabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }?.let { "|$it" }.orEmpty()
}
