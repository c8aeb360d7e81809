/*
 * Records a native call started for a response action, along with the account, space, lifecycle
 * epoch, capability snapshot and session ids it belongs to. Construction rejects blank
 * identifiers. matches compares a presented token, attempt ids, scope and session ids against the
 * stored values and returns false on the first difference.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherCallBinding(
    val responseToken: String,
    val actionAttemptId: String,
    val callKind: ComfortVoucherResponseCallKind,
    val accountId: String,
    val spaceId: String,
    val lifecycleEpoch: String,
    val capabilitySnapshotId: String? = null,
    val mediaMode: String,
    val repairItemId: String? = null,
    val nativeCallAttemptId: String,
    val nativeCallSessionId: String? = null,
    val serverRepairCallSessionId: String? = null,
    val connectedObserved: Boolean = false,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
) {
    init {
        // A blank value throws IllegalArgumentException, so a built binding never holds an empty
        // token or attempt id.
        require(responseToken.isNotBlank())
        require(actionAttemptId.isNotBlank())
        require(nativeCallAttemptId.isNotBlank())

        // Repair calls must carry both the repair item and the server-side call session.
        if (callKind == ComfortVoucherResponseCallKind.REPAIR) {
            require(!repairItemId.isNullOrBlank())
            require(!serverRepairCallSessionId.isNullOrBlank())
        }
    }

    fun matches(
        responseToken: String,
        actionAttemptId: String,
        scope: ComfortVoucherResponseScope,
        nativeCallAttemptId: String,
        nativeCallSessionId: String? = null,
        serverRepairCallSessionId: String? = null,
    ): Boolean {
        if (this.responseToken != responseToken) return false
        if (this.actionAttemptId != actionAttemptId) return false
        if (this.nativeCallAttemptId != nativeCallAttemptId) return false
        // Rebuilds a scope from the stored fields and lets its matchesActionScope decide.
        if (!ComfortVoucherResponseScope(accountId, spaceId, lifecycleEpoch, capabilitySnapshotId)
                .matchesActionScope(scope)
        ) return false
        // A bound native session must match; an unbound one accepts any.
        if (this.nativeCallSessionId != null && nativeCallSessionId != this.nativeCallSessionId) return false
        // Init guarantees a stored repair session, so a null argument fails here: stored "s1"
        // against null returns false. Other call kinds skip this check.
        if (callKind == ComfortVoucherResponseCallKind.REPAIR && this.serverRepairCallSessionId != serverRepairCallSessionId) return false
        return true
    }
}
