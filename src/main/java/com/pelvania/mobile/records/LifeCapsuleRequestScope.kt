/*
 * Checks which account and space a Life Capsule request acts for, and turns a relationship scope
 * into request headers. Construction throws IllegalArgumentException through require when the
 * fields don't fit the scope kind. So any instance that exists has already passed these checks,
 * and authorityHeaders can read the trimmed values without checking again.
 */
package com.pelvania.mobile.records

data class LifeCapsuleRequestScope(
    val accountId: String,
    val spaceId: String,
    val lifecycleEpoch: String,
    val capabilitySnapshotId: String? = null,
    val scopeKind: LifeCapsuleScopeKind = LifeCapsuleScopeKind.RELATIONSHIP,
) {
    /**
     * Each check trims first, so ids made only of whitespace fail just as missing ones do.
     */
    init {
        require(accountId.trim().isNotEmpty()) { "accountId is required" }
        require(spaceId.trim().isNotEmpty()) { "spaceId is required" }
        when (scopeKind) {
            LifeCapsuleScopeKind.PERSONAL -> {
                // A personal scope must use the space id derived from its own account, and it must
                // leave both relationship fields blank.
                require(spaceId.trim() == personalLifeCapsuleScopeId(accountId)) {
                    "personal Life Capsule scope must belong to the current account"
                }
                require(lifecycleEpoch.trim().isEmpty()) {
                    "personal Life Capsule scope cannot carry a relationship lifecycle"
                }
                require(capabilitySnapshotId.isNullOrBlank()) {
                    "personal Life Capsule scope cannot carry relationship capabilities"
                }
            }

            LifeCapsuleScopeKind.RELATIONSHIP -> {
                require(lifecycleEpoch.trim().isNotEmpty()) { "lifecycleEpoch is required" }
            }
        }
    }

    /**
     * Personal scopes send no headers. Relationship scopes send the trimmed space id and epoch,
     * and add the snapshot id only when it is non-blank: " s1 " is sent as "s1", and "  " is left
     * out.
     */
    fun authorityHeaders(): Map<String, String> = when (scopeKind) {
        LifeCapsuleScopeKind.PERSONAL -> emptyMap()
        LifeCapsuleScopeKind.RELATIONSHIP -> buildMap {
            put(RELATIONSHIP_SPACE_ID_HEADER, spaceId.trim())
            put(RELATIONSHIP_LIFECYCLE_EPOCH_HEADER, lifecycleEpoch.trim())
            capabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }?.let {
                put(RELATIONSHIP_CAPABILITY_SNAPSHOT_ID_HEADER, it)
            }
        }
    }

    private companion object {
        const val RELATIONSHIP_SPACE_ID_HEADER = "x-pelvania-relationship-space-id"
        const val RELATIONSHIP_LIFECYCLE_EPOCH_HEADER = "x-pelvania-relationship-lifecycle-epoch"
        const val RELATIONSHIP_CAPABILITY_SNAPSHOT_ID_HEADER =
            "x-pelvania-relationship-capability-snapshot-id"
    }
}
