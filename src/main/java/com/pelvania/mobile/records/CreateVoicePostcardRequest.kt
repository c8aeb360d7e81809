/*
 * Holds voice postcard fields; durationMs is required, and only idempotencyKey defaults to null.
 */
package com.pelvania.mobile.records

data class CreateVoicePostcardRequest(
    val mediaKey: String,
    val mimeType: String,
    val durationMs: Int,
    val idempotencyKey: String? = null,
)
