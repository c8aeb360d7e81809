/*
 * Identifies the account, space and lifecycle epoch that a voucher response belongs to, and builds
 * string keys and equality checks from them, trimming the optional capability snapshot id and
 * treating a blank one as absent.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherResponseScope(
    val accountId: String,
    val spaceId: String,
    val lifecycleEpoch: String,
    val capabilitySnapshotId: String? = null,
) {
    private val normalizedCapabilitySnapshotId: String?
        get() = capabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Values are joined exactly as given with "|"; for example ("a", "s", "e") gives "a|s|e".
     */
    val generation: String
        get() = listOf(accountId, spaceId, lifecycleEpoch).joinToString("|")

    /**
     * A missing or blank snapshot id still adds an empty segment, giving "a|s|e|".
     */
    val capabilityKey: String
        get() = listOf(generation, normalizedCapabilitySnapshotId.orEmpty()).joinToString("|")

    fun matchesIdentity(other: ComfortVoucherResponseScope?): Boolean {
        if (other == null) return false
        // Account ids compare case-insensitively; space and lifecycle values compare exactly.
        return accountId.equals(other.accountId, ignoreCase = true) &&
            spaceId == other.spaceId &&
            lifecycleEpoch == other.lifecycleEpoch
    }

    /**
     * Requires the identity match plus equal normalized snapshot ids, so null and "  " count as
     * equal.
     */
    fun matchesActionScope(other: ComfortVoucherResponseScope?): Boolean =
        matchesIdentity(other) &&
            normalizedCapabilitySnapshotId == other?.normalizedCapabilitySnapshotId
}
