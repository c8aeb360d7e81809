/*
 * One category's size before and after a trim, and its deleted files.
 */
package com.pelvania.mobile.memory

data class CacheTrimResult(
    val id: String,
    val bytesBefore: Long,
    val bytesAfter: Long,
    val filesDeleted: Int,
) {
    /**
     * Clamped at zero, so a cache that grew during the trim reports nothing freed.
     */
    val bytesFreed: Long
        get() = (bytesBefore - bytesAfter).coerceAtLeast(0L)
}
