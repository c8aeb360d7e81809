/*
 * Describes one media upload to be prepared: purpose, MIME type, byte size and target space, with
 * an optional file name and idempotency key.
 */
package com.pelvania.mobile.records

data class LifeCapsuleUploadIntentRequest(
    val purpose: String,
    val mimeType: String,
    val fileName: String? = null,
    val sizeBytes: Long,
    val spaceId: String,
    val idempotencyKey: String? = null,
)
