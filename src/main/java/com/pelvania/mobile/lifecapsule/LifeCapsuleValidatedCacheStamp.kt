/*
 * Records a cached file's byte length and its last-modified time in milliseconds.
 */
package com.pelvania.mobile.lifecapsule

internal data class LifeCapsuleValidatedCacheStamp(
    val length: Long,
    val lastModifiedMs: Long,
)
