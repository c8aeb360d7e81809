/*
 * Holds photo creation fields; only idempotencyKey is optional, and it defaults to null.
 */
package com.pelvania.mobile.records

data class CreateLifeScreenPhotoRequest(
    val promptType: String,
    val uploadSource: String,
    val mediaKey: String,
    val mimeType: String,
    val idempotencyKey: String? = null,
)
