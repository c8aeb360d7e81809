/*
 * Applies the request's microphone flag, then its camera flag, to the local participant, and
 * returns true once both calls return.
 */
package com.pelvania.mobile.call

import io.livekit.android.room.participant.LocalParticipant

internal suspend fun publishLocalTracks(
    participant: LocalParticipant,
    request: NativeRtcJoinRequest,
): Boolean {
    participant.setMicrophoneEnabled(request.microphoneEnabled)
    participant.setCameraEnabled(request.cameraEnabled)
    return true
}
