/*
 * One on-screen voice slot: an owner label plus optional uploaded-postcard or local audio details.
 */
package com.pelvania.mobile.records

data class LifeScreenVoiceSlotUiState(
    val ownerLabel: String,
    val postcardId: String? = null,
    val uploaded: Boolean = false,
    val signedUrl: String? = null,
    val localFilePath: String? = null,
    val durationMs: Int? = null,
)
