package com.pelvania.mobile.lifecapsule

/**
 * Data class equality compares both length and lastModifiedMs.
 */
private data class LifeCapsuleValidatedCacheStamp(
    val length: Long,
    val lastModifiedMs: Long,
)
