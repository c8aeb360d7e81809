/*
 * Holds one recorded voice postcard: its bytes, MIME type, length in ms, local file path and
 * upload keys.
 */
package com.pelvania.mobile.records

data class LifeScreenVoiceDraft(
    val mimeType: String,
    val bytes: ByteArray,
    val durationMs: Int,
    val localFilePath: String,
    val idempotencyKey: String? = null,
    val productDate: String? = null,
    val promptSnapshotId: String? = null,
)
