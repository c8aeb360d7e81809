/*
 * Classifies ledger states into terminal ones, which are suppressed, dismissed, consumed, resolved
 * and expired, and those still pending or shown.
 */
package com.pelvania.mobile.push

private const val MAX_CHILD_NOTIFICATIONS_PER_GROUP = 10

/** 系统通知提交连续失败次数的上限。 */
private const val MAX_OS_POST_FAILURES = 3

/** 系统通知提交失败后的重试窗口。 */
private const val OS_POST_RETRY_WINDOW_MS = 30_000L

internal fun PelvaniaPushLedgerState.isTerminal(): Boolean =
    this in setOf(
        PelvaniaPushLedgerState.SUPPRESSED,
        PelvaniaPushLedgerState.DISMISSED,
        PelvaniaPushLedgerState.CONSUMED,
        PelvaniaPushLedgerState.RESOLVED,
        PelvaniaPushLedgerState.EXPIRED
    )

/**
 * None of these three states is in the terminal set above.
 */
internal fun PelvaniaPushLedgerState.isPresentedOrPending(): Boolean =
    this == PelvaniaPushLedgerState.POST_PENDING ||
        this == PelvaniaPushLedgerState.OS_POSTED ||
        this == PelvaniaPushLedgerState.PRESENTED
