/*
 * Builds and connects one room for a join request by creating the room, starting event observation
 * and the audio session, then connecting with options derived from the request and ICE override.
 * After connecting, it forces and schedules remote track subscriptions and stores the selected
 * speaker state. Any failure cancels the per-room jobs, stops audio and rethrows.
 */
package com.pelvania.mobile.call

import android.util.Log
import io.livekit.android.room.Room
import okhttp3.OkHttpClient

private suspend fun RtcClientBridge.nextRoom(
    okHttpClient: OkHttpClient,
    speakerEnabled: Boolean,
    request: NativeRtcJoinRequest,
    rtcIceOverride: RtcIceOverrideConfig
): Room {
    val room = createRoom(okHttpClient)
    observeRoomEvents(room)
    // Audio starts before connect, which is why the failure path must stop it.
    startRoomAudioSession(room, speakerEnabled)
    try {
        val connectOptions = buildRtcConnectOptions(request, rtcIceOverride)
        // A null ICE list is logged as zero override servers.
        val ice = connectOptions.iceServers
        Log.d(
            "RtcClientBridge",
            "connectOptions autoSubscribe=${connectOptions.autoSubscribe} " +
                "audio=${connectOptions.audio} video=${connectOptions.video} " +
                "overrideIceServers=${ice?.size ?: 0} forceRelay=${rtcIceOverride.forceRelay}"
        )
        room.connect(
            url = request.serverUrl,
            token = request.accessToken,
            options = connectOptions
        )
        Log.d(
            "RtcClientBridge",
            "room connected roomName=${room.name} sid=${room.sid?.toString() ?: "null"}"
        )
        forceRemoteTrackSubscriptions(room, "postConnect")
        scheduleRemoteSubscriptionRetries(room, "postConnect")
        // Stores the value that speaker selection returns, not the requested flag.
        preferredSpeakerEnabled = selectSpeakerDevice(room, speakerEnabled)
        return room
    } catch (error: Throwable) {
        Log.e(
            "RtcClientBridge",
            "room connect failed callSessionId=${request.callSessionId}",
            error
        )
        // Tear down the per-room background jobs before releasing audio.
        roomEventsJob?.cancel()
        roomEventsJob = null
        remoteSubscriptionRetryJob?.cancel()
        remoteSubscriptionRetryJob = null
        remoteVideoQualityPolicyJob?.cancel()
        remoteVideoQualityPolicyJob = null
        stopRoomAudioSession(room)
        throw error
    }
}
