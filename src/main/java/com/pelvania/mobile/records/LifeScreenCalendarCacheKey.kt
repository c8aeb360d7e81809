package com.pelvania.mobile.records

/**
 * Equality covers both scope and month, so each pair is cached separately.
 */
private data class LifeScreenCalendarCacheKey(
    val scope: LifeCapsuleRequestScope,
    val productMonth: String,
)
