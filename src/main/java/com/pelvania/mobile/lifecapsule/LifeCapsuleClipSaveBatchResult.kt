/*
 * Pairs a saved-clip count with a batch total; private to this file.
 */
package com.pelvania.mobile.lifecapsule

private data class LifeCapsuleClipSaveBatchResult(
    val savedCount: Int,
    val totalCount: Int
)
