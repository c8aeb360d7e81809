/*
 * Holds optional ICE server and relay-only overrides for WebRTC calls and turns them into a peer
 * connection configuration. fromRuntimeConfig builds it from runtime settings, and rtcConfigOrNull
 * yields a configuration only when something is overridden. tcpRelayFallbackOrNull derives a
 * narrower relay-only variant that keeps just TLS or TCP TURN URLs; it returns this instance
 * unchanged when nothing narrower exists and it is already relay-only.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.runtime.RuntimeConfig
import livekit.org.webrtc.PeerConnection

data class RtcIceOverrideConfig(
    val iceServers: List<PeerConnection.IceServer> = emptyList(),
    val forceRelay: Boolean = false,
) {
    fun rtcConfigOrNull(): PeerConnection.RTCConfiguration? {
        // Null lets the caller keep its default configuration; with forceRelay alone the result
        // has an empty server list but still restricts ICE to relay candidates.
        if (iceServers.isEmpty() && !forceRelay) return null
        return PeerConnection.RTCConfiguration(iceServers).apply {
            if (forceRelay) {
                iceTransportsType = PeerConnection.IceTransportsType.RELAY
            }
        }
    }

    fun tcpRelayFallbackOrNull(): RtcIceOverrideConfig? {
        val template = iceServers.firstOrNull()
        // Keeps URLs from every server that use turns: or ask for TCP transport, trimmed and
        // de-duplicated; e.g. turn:h:3478?transport=udp and turns:h:5349 leave only turns:h:5349.
        val urls = iceServers
            .flatMap { it.urls.orEmpty() }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { url ->
                url.startsWith("turns:", ignoreCase = true) ||
                    url.contains("transport=tcp", ignoreCase = true)
            }
            .distinct()
        // With no such URL, an already relay-only config is returned as is; otherwise there is no
        // fallback.
        if (urls.isEmpty()) return if (forceRelay) this else null

        val fallbackServer = PeerConnection.IceServer
            .builder(urls)
            .apply {
                // Credentials come from the first server only, yet they apply to URLs gathered
                // from every server.
                template?.username?.takeIf(String::isNotBlank)?.let { setUsername(it) }
                template?.password?.takeIf(String::isNotBlank)?.let { setPassword(it) }
            }
            .createIceServer()
        return RtcIceOverrideConfig(iceServers = listOf(fallbackServer), forceRelay = true)
    }

    companion object {
        fun fromRuntimeConfig(runtimeConfig: RuntimeConfig): RtcIceOverrideConfig {
            // All listed URLs go into one server that shares the same username and credential.
            val urls = parseRtcIceUrls(runtimeConfig.rtcIceUrls)
            if (urls.isEmpty() && !runtimeConfig.rtcForceRelay) {
                return RtcIceOverrideConfig()
            }
            val builder = PeerConnection.IceServer
                .builder(urls)
                .apply {
                    runtimeConfig.rtcIceUsername.takeIf { it.isNotBlank() }?.let { setUsername(it) }
                    runtimeConfig.rtcIceCredential.takeIf { it.isNotBlank() }?.let { setPassword(it) }
                }
            // Only build a server when URLs exist; a relay-only config may have none.
            return RtcIceOverrideConfig(
                iceServers = if (urls.isEmpty()) emptyList() else listOf(builder.createIceServer()),
                forceRelay = runtimeConfig.rtcForceRelay,
            )
        }
    }
}
