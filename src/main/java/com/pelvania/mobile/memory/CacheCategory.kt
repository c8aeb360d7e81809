/*
 * A named, classified cache that reports its size and trims itself under a policy.
 */
package com.pelvania.mobile.memory

interface CacheCategory {
    val id: String
    val displayName: String
    val dataClass: CacheDataClass

    fun snapshot(): CacheSnapshot
    fun trim(policy: CacheTrimPolicy): CacheTrimResult
}
