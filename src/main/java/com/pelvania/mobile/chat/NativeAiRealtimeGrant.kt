/*
 * Holds a realtime AI grant's request id, capability, websocket token, path and protocol version,
 * plus its idle-timeout and size limits.
 */
package com.pelvania.mobile.chat

data class NativeAiRealtimeGrant(
    val requestId: String,
    val capabilityCode: String,
    val accessToken: String,
    val expiresAt: String,
    val websocketPath: String,
    val protocolVersion: String,
    val idleTimeoutSeconds: Long,
    val maxFrameBytes: Long,
    val maxTextCharacters: Long,
)
