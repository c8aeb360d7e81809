/*
 * Applies the media mode's default camera state to remote video, ignoring failure, then sets the
 * speaker, returning the requested value if that throws.
 */
package com.pelvania.mobile.call

internal suspend fun NativeCallRepository.acceptResolvedSpeakerEnabled(
    mediaMode: String,
    speakerEnabled: Boolean,
): Boolean {
    runCatching { setRemoteVideoEnabledCall(defaultCameraEnabled(mediaMode)) }
    return runCatching { setSpeakerEnabledCall(speakerEnabled) }.getOrDefault(speakerEnabled)
}
