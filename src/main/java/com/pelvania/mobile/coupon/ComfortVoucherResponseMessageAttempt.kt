/*
 * Holds one prepared outgoing message for a voucher response, along with its server id and
 * navigation state, and decides whether two attempts count as a replay of the same message.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherResponseMessageAttempt(
    val responseToken: String,
    val actionAttemptId: String,
    val clientMessageId: String,
    val accountId: String,
    val spaceId: String,
    val lifecycleEpoch: String,
    val capabilitySnapshotId: String?,
    val threadId: String,
    val canonicalText: String,
    val payloadFingerprint: String,
    val serverMessageId: String? = null,
    val navigationTarget: ComfortVoucherNavigationTarget? = null,
    val navigationPending: Boolean = false
) {
    /**
     * Ignores the token, the attempt id, the snapshot id, the server id and the navigation fields,
     * so a sent attempt still matches its unsent copy.
     */
    fun sameReplayContract(other: ComfortVoucherResponseMessageAttempt): Boolean {
        return clientMessageId == other.clientMessageId &&
            payloadFingerprint == other.payloadFingerprint &&
            threadId == other.threadId &&
            canonicalText == other.canonicalText &&
            accountId == other.accountId &&
            spaceId == other.spaceId &&
            lifecycleEpoch == other.lifecycleEpoch
    }
}
