/*
 * Video capture and publishing settings for a call, which pair capture size and fps and bitrate
 * caps with a WebRTC degradation preference and LiveKit simulcast presets.
 */
package com.pelvania.mobile.call

import io.livekit.android.room.track.VideoPreset169
import livekit.org.webrtc.RtpParameters

data class NativeRtcVideoCallConfig(
    val captureWidth: Int,
    val captureHeight: Int,
    val maxFps: Int,
    val maxBitrateBps: Int,
    val adaptiveStream: Boolean,
    val degradationPreference: RtpParameters.DegradationPreference,
    val simulcastLayers: List<VideoPreset169>,
)
