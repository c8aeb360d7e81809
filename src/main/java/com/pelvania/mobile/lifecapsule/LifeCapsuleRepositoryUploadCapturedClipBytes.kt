/*
 * Uploads the bytes of a captured clip as a "manual" Life Capsule clip through the transport
 * repository. It then maps the clip the server returns into a local clip tied to the captured
 * video's URI.
 */
package com.pelvania.mobile.lifecapsule

import com.pelvania.mobile.lifecapsule.coshoot.normalizeCoShootCaptureDurationSeconds
import com.pelvania.mobile.records.LifeCapsuleClipDraft
import com.pelvania.mobile.records.LifeCapsuleRequestScope

private suspend fun LifeCapsuleRepository.uploadCapturedClipBytes(
    bytes: ByteArray,
    mimeType: String,
    durationSeconds: Int,
    slotHour: Int?,
    fileName: String?,
    idempotencyKey: String?,
    expectedScope: LifeCapsuleRequestScope,
    videoUriString: String,
): LifeCapsuleClip {
    // Empty bytes fail fast with IllegalArgumentException before any network call is made.
    require(bytes.isNotEmpty()) { "无法读取拍摄好的同拍视频。" }
    // A blank mimeType falls back to video/mp4, a blank fileName or idempotencyKey becomes null,
    // and a null slotHour uses lifeCapsuleBusinessHour(). The duration is normalized and then sent
    // in milliseconds, so a normalized 15 s goes out as 15000.
    val remoteClip = lifeFeaturesTransportRepository.createLifeCapsuleClip(
        draft = LifeCapsuleClipDraft(
            mimeType = mimeType.trim().ifEmpty { "video/mp4" },
            bytes = bytes,
            durationMs = normalizeCoShootCaptureDurationSeconds(durationSeconds) * 1_000,
            slotHour = slotHour ?: lifeCapsuleBusinessHour(),
            source = "manual",
            fileName = fileName?.trim()?.takeIf { it.isNotEmpty() },
            idempotencyKey = idempotencyKey?.trim()?.takeIf { it.isNotEmpty() },
        ),
        expectedScope = expectedScope,
    )
    // The mapping gets the caller's original durationSeconds, not the normalized value sent to the
    // server.
    return remoteClip.toLifeCapsuleRemoteClip(
        videoUriString = videoUriString,
        durationSeconds = durationSeconds,
    )
}
