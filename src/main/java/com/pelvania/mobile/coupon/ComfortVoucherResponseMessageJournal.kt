/*
 * Builds a message attempt from a response record, an action lease and the user's text, copying
 * identity fields from the record and the lease. It returns null instead when the text is blank,
 * the lease is not a MESSAGE action, or the lease has no usable client message id.
 */
package com.pelvania.mobile.coupon

import java.util.UUID

object ComfortVoucherResponseMessageJournal {
    fun prepare(
        record: ComfortVoucherResponseRecord,
        lease: ComfortVoucherActionLease,
        text: String
    ): ComfortVoucherResponseMessageAttempt? {
        // The text is trimmed before anything else, so whitespace-only input yields null and the
        // trimmed form is what gets stored and fingerprinted.
        val canonical = text.trim().takeIf(String::isNotEmpty) ?: return null
        if (lease.action != ComfortVoucherResponseAction.MESSAGE) return null
        val clientMessageId = lease.clientMessageId ?: return null
        if (clientMessageId.isBlank()) return null
        // For example, account a, space s, epoch 1, thread t and text "hi" give "a|s|1|t|hi".
        val fingerprint = listOf(record.accountId, record.spaceId, record.lifecycleEpoch, record.threadId, canonical)
            .joinToString("|")
        return ComfortVoucherResponseMessageAttempt(
            responseToken = record.responseToken,
            actionAttemptId = lease.actionAttemptId,
            clientMessageId = clientMessageId,
            accountId = record.accountId,
            spaceId = record.spaceId,
            lifecycleEpoch = record.lifecycleEpoch,
            capabilitySnapshotId = record.capabilitySnapshotId,
            threadId = record.threadId,
            canonicalText = canonical,
            payloadFingerprint = fingerprint
        )
    }

    fun newClientMessageId(): String = UUID.randomUUID().toString()
}
