/*
 * Holds the account, space, lifecycle and capability scope of a contract relationship, along with
 * its authority headers.
 */
package com.pelvania.mobile.plan

internal data class CapturedPelvaniaContractRelationshipScope(
    val accountId: String,
    val spaceId: String,
    val lifecycleEpoch: String,
    val capabilitySnapshotId: String?,
    val authorityHeaders: Map<String, String>,
) {
    /**
     * Headers are left out, and a null snapshot id joins as empty text, giving a|s|e| for example.
     */
    val identity: String
        get() = listOf(accountId, spaceId, lifecycleEpoch, capabilitySnapshotId.orEmpty()).joinToString("|")
}
