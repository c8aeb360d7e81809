/*
 * Bundles the server, room, token and identity needed to join a call; the microphone defaults on
 * and the camera off.
 */
package com.pelvania.mobile.call

data class NativeRtcJoinRequest(
  val callSessionId: String,
  val serverUrl: String,
  val roomName: String,
  val accessToken: String,
  val participantIdentity: String,
  val mediaMode: String? = null,
  val microphoneEnabled: Boolean = true,
  val cameraEnabled: Boolean = false
)
