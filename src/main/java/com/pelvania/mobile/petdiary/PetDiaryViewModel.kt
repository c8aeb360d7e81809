package com.pelvania.mobile.petdiary

/**
 * Read-receipt retry backoff: 1 s, 5 s, 30 s, then 5 minutes.
 */
internal val PET_DIARY_READ_RECEIPT_RETRY_DELAYS_MS = longArrayOf(1_000L, 5_000L, 30_000L, 300_000L)
const val PET_DIARY_CALENDAR_MAX_PENDING = 12
private const val PET_DIARY_CALENDAR_MAX_IN_FLIGHT = 3
private const val PET_DIARY_CALENDAR_MAX_DEFERRED = 12
