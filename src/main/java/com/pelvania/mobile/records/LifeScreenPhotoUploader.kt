/*
 * Sends a photo draft's bytes to an upload intent's URL with that intent's required headers,
 * through the repository's upload call.
 */
package com.pelvania.mobile.records

internal class LifeScreenPhotoUploader(
    private val repository: LifeFeaturesTransportRepository,
    private val uploadIntent: LifeCapsuleUploadIntent,
    private val draft: LifeScreenPhotoDraft,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Surrounding whitespace is stripped from the draft's MIME type before sending.
        repository.uploadLifeCapsuleBytesCall(
            uploadIntent.uploadUrl,
            draft.bytes,
            uploadIntent.requiredHeaders,
            draft.mimeType.trim(),
        )
    }
}
