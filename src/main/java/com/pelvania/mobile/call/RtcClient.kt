/*
 * Abstracts a call's media session: join a room, toggle microphone, camera, speaker and remote
 * video, pick an audio route, and leave. In RtcClientBridge the Boolean results report whether the
 * speakerphone ended up selected.
 */
package com.pelvania.mobile.call

interface RtcClient {
    val transport: String
    suspend fun join(request: NativeRtcJoinRequest): NativeRtcJoinResult
    suspend fun setMicrophoneEnabled(enabled: Boolean)
    suspend fun setCameraEnabled(enabled: Boolean)
    suspend fun switchCamera()
    suspend fun setSpeakerEnabled(enabled: Boolean): Boolean
    suspend fun selectAudioRoute(routeId: String): Boolean
    suspend fun setRemoteVideoEnabled(enabled: Boolean)
    suspend fun leave()
}
