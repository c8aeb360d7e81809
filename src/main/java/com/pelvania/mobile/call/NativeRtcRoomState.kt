/*
 * Immutable snapshot of a LiveKit call room, covering connection and subscription flags, speaking
 * state, remote quality, video layout mode and audio route choices.
 */
package com.pelvania.mobile.call

import io.livekit.android.room.participant.ConnectionQuality

/**
 * Every default describes a room not yet joined.
 */
data class NativeRtcRoomState(
    val roomConnected: Boolean = false,
    val remoteParticipantConnected: Boolean = false,
    val remoteAudioSubscribed: Boolean = false,
    val remoteVideoSubscribed: Boolean = false,
    val localSpeaking: Boolean = false,
    val remoteSpeaking: Boolean = false,
    val remoteConnectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN,
    val videoPresentationMode: NativeRtcVideoPresentationMode = NativeRtcVideoPresentationMode.STANDARD,
    val videoTrackRevision: Long = 0,
    val audioRoutes: List<NativeRtcAudioRoute> = emptyList(),
    val selectedAudioRouteId: String? = null,
)
