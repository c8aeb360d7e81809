/*
 * Holds the polling interval and the backoff delays for empty and failed polls.
 */
package com.pelvania.mobile.call

internal data class NativeCallRealtimePollSchedule(
    val pollIntervalMs: Long,
    val emptyBackoffMs: Long,
    val failureBackoffMs: Long,
)
