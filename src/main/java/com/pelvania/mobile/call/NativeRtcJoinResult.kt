/*
 * Reports the outcome of a join; transport defaults to "livekit", and room and identity may be
 * null.
 */
package com.pelvania.mobile.call

data class NativeRtcJoinResult(
  val transport: String = "livekit",
  val roomName: String? = null,
  val participantIdentity: String? = null
)
