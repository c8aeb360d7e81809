/*
 * Carries what a client needs to join one RTC room: server, room, identity, token, scope.
 */
package com.pelvania.mobile.auth

data class NativeRtcContext(
    val provider: String,
    val serverUrl: String,
    val roomId: String,
    val roomName: String,
    val participantIdentity: String,
    val accessToken: String,
    val tokenExpiresAt: String,
    val scope: NativeRtcScope,
)
