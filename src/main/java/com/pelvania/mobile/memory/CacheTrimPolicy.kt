/*
 * A trim request whose time defaults to when it is built and which has no byte target by default.
 */
package com.pelvania.mobile.memory

data class CacheTrimPolicy(
    val mode: CacheTrimMode,
    val nowEpochMs: Long = System.currentTimeMillis(),
    val targetBytesToFree: Long? = null,
)
