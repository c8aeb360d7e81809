/*
 * Holds one comfort-voucher response as an immutable record: the coupon, its account, space, epoch
 * and capability snapshot, the thread and counterpart, the current stage with any action attempt
 * and failure, message-submission fields and pending navigation. Getters derive its scope, display
 * name, failure stage and error text, and isVisibleIn checks a caller's scope against them.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherResponseRecord(
    val responseToken: String,
    val pointerIdentity: String,
    val couponId: String,
    val accountId: String,
    val spaceId: String,
    val lifecycleEpoch: String,
    val capabilitySnapshotId: String? = null,
    val threadId: String,
    val title: String,
    val reason: String,
    val counterpartAccountId: String,
    val counterpartDisplayName: String? = null,
    val grantedAt: String? = null,
    val stage: ComfortVoucherResponseStage = ComfortVoucherResponseStage.PENDING,
    val action: ComfortVoucherResponseAction? = null,
    val actionAttemptId: String? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val retryable: Boolean = false,
    val clientMessageId: String? = null,
    val canonicalMessageText: String? = null,
    val payloadFingerprint: String? = null,
    val serverMessageId: String? = null,
    val navigationTarget: ComfortVoucherNavigationTarget? = null,
    val navigationPending: Boolean = false,
    val connectedObserved: Boolean = false,
    val updatedAtEpochMs: Long = 0L
) {
    /**
     * Rebuilt on every read from four fields, so a copy with a new accountId or epoch yields a new
     * scope.
     */
    val scope: ComfortVoucherResponseScope
        get() = ComfortVoucherResponseScope(accountId, spaceId, lifecycleEpoch, capabilitySnapshotId)

    /** The counterpart's name as the response sheet shows it; "TA" when none is known. */
    val avatarName: String
        get() = counterpartDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: "TA"

    /** The stage a failure was recorded in, or null while none is recorded. */
    val failureStage: ComfortVoucherResponseStage?
        get() = stage.takeIf { failureCode != null }

    /**
     * Unlike failureStage, this ignores failureCode, so it can be non-null while failureStage is
     * null.
     */
    val lastError: String?
        get() = failureMessage

    /**
     * Returns true only when the identities match and the stage is one of the six below; any other
     * stage hides the record, even in its own scope.
     */
    fun isVisibleIn(scope: ComfortVoucherResponseScope): Boolean {
        return this.scope.matchesIdentity(scope) && stage in setOf(
            ComfortVoucherResponseStage.PENDING,
            ComfortVoucherResponseStage.DEFERRED,
            ComfortVoucherResponseStage.ACTION_FAILED,
            ComfortVoucherResponseStage.MESSAGE_SUBMITTING,
            ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
            ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN
        )
    }
}
