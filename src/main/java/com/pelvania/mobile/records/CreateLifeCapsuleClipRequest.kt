/*
 * Holds a clip's media key and MIME type; source defaults to "manual", and the remaining fields
 * default to null.
 */
package com.pelvania.mobile.records

data class CreateLifeCapsuleClipRequest(
    val mediaKey: String,
    val mimeType: String,
    val durationMs: Int? = null,
    val slotHour: Int? = null,
    val source: String = "manual",
    val idempotencyKey: String? = null,
)
