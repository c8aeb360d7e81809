package com.pelvania.mobile.push

/**
 * 单条通知记账。
 */
data class PelvaniaPushLedgerEntry(
    val accountId: String,
    val identity: String,
    val notificationId: Int,
    val groupKey: String,
    val contentId: String? = null,
    val occurredAt: String? = null,
    val state: PelvaniaPushLedgerState,
    val aggregateVersion: Long = 1L,
    val aggregateIdentity: String? = null,
    val sessionId: String? = null,
    val launchTokenIdentity: String? = null,
    val postFailureCount: Int = 0,
    val postRetryUntilEpochMs: Long = 0L
)
