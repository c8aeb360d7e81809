/*
 * One category's identity, data class and byte size when captured.
 */
package com.pelvania.mobile.memory

data class CacheSnapshot(
    val id: String,
    val displayName: String,
    val dataClass: CacheDataClass,
    val bytes: Long,
)
