/*
 * Describes one photo slot for display. Only ownerLabel is required, and every other field
 * defaults to null or false, so a new slot shows no photo and no upload in progress.
 */
package com.pelvania.mobile.records

data class LifeScreenPhotoSlotUiState(
    val ownerLabel: String,
    val photoId: String? = null,
    val uploaded: Boolean = false,
    val signedUrl: String? = null,
    val localPreviewBytes: ByteArray? = null,
    val uploadSource: String? = null,
    val localUploadTaskId: String? = null,
    val localUploadState: LocalUploadTaskState? = null,
    val localUploadRetrying: Boolean = false
)
