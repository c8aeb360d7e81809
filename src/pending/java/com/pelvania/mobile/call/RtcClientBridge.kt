package com.pelvania.mobile.call

import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoQuality
import java.net.URL
import livekit.org.webrtc.RtpParameters
import okhttp3.OkHttpClient

/**
 * Matches the first "retry" followed by digits anywhere in the text, so "subscribe_retry12" yields
 * 12.
 */
private val REMOTE_SUBSCRIPTION_RETRY_REASON_PATTERN = Regex("retry(\\d+)")

fun buildNativeRtcAudioRoutes(
    availableDevices: List<AudioDevice>,
    selectedDevice: AudioDevice?,
): List<NativeRtcAudioRoute> {
    return availableDevices.mapNotNull { device ->
        val type = nativeRtcAudioRouteType(device) ?: return@mapNotNull null
        NativeRtcAudioRoute(
            id = nativeRtcAudioRouteId(type, device.name),
            type = type,
            label = nativeRtcAudioRouteLabel(type, device.name),
            isSelected = selectedDevice != null &&
                nativeRtcAudioRouteIdForDevice(selectedDevice) == nativeRtcAudioRouteId(type, device.name),
        )
    }
        .distinctBy { it.id }
        .sortedWith(
            compareBy<NativeRtcAudioRoute> {
                // Fixed display order: earpiece, speaker, wired, Bluetooth, with ties broken by
                // label.
                when (it.type) {
                    NativeRtcAudioRouteType.EARPIECE -> 0
                    NativeRtcAudioRouteType.SPEAKER -> 1
                    NativeRtcAudioRouteType.WIRED_HEADSET -> 2
                    NativeRtcAudioRouteType.BLUETOOTH -> 3
                }
            }.thenBy { it.label },
        )
}

fun nativeRtcAudioRouteIdForDevice(device: AudioDevice): String? {
    return nativeRtcAudioRouteType(device)?.let { type ->
        nativeRtcAudioRouteId(type, device.name)
    }
}

fun nativeRtcAudioRouteType(device: AudioDevice): NativeRtcAudioRouteType? {
    return when (device) {
        is AudioDevice.Earpiece -> NativeRtcAudioRouteType.EARPIECE
        is AudioDevice.Speakerphone -> NativeRtcAudioRouteType.SPEAKER
        is AudioDevice.WiredHeadset -> NativeRtcAudioRouteType.WIRED_HEADSET
        is AudioDevice.BluetoothHeadset -> NativeRtcAudioRouteType.BLUETOOTH
        else -> null
    }
}

fun nativeRtcAudioRouteTypeForId(routeId: String): NativeRtcAudioRouteType? {
    // Only the text before ':' decides the type, so "bluetooth:my-buds" and " Speaker" both
    // resolve.
    return when (routeId.substringBefore(":").trim().lowercase()) {
        "speaker" -> NativeRtcAudioRouteType.SPEAKER
        "earpiece" -> NativeRtcAudioRouteType.EARPIECE
        "wired_headset" -> NativeRtcAudioRouteType.WIRED_HEADSET
        "bluetooth" -> NativeRtcAudioRouteType.BLUETOOTH
        else -> null
    }
}

private fun nativeRtcAudioRouteId(type: NativeRtcAudioRouteType, deviceName: String?): String {
    val base = when (type) {
        NativeRtcAudioRouteType.EARPIECE -> "earpiece"
        NativeRtcAudioRouteType.SPEAKER -> "speaker"
        NativeRtcAudioRouteType.WIRED_HEADSET -> "wired_headset"
        NativeRtcAudioRouteType.BLUETOOTH -> "bluetooth"
    }
    if (type != NativeRtcAudioRouteType.BLUETOOTH) {
        return base
    }
    // Only Bluetooth ids carry the device name, so separate headsets stay distinct. " My Buds Pro!
    // " becomes "bluetooth:my-buds-pro". A null, blank or symbol-only name falls back to plain
    // "bluetooth".
    val normalizedName = deviceName
        ?.trim()
        ?.lowercase()
        ?.replace(Regex("[^\\p{L}\\p{N}]+"), "-")
        ?.trim('-')
        ?.takeIf { it.isNotEmpty() }
    return if (normalizedName == null) base else "$base:$normalizedName"
}

private fun nativeRtcAudioRouteLabel(type: NativeRtcAudioRouteType, deviceName: String?): String {
    return when (type) {
        NativeRtcAudioRouteType.EARPIECE -> "听筒"
        NativeRtcAudioRouteType.SPEAKER -> "扬声器"
        NativeRtcAudioRouteType.WIRED_HEADSET -> "有线耳机"
        NativeRtcAudioRouteType.BLUETOOTH -> {
            // The label keeps the raw trimmed name, unlike the normalised id.
            val name = deviceName?.trim().orEmpty()
            if (name.isEmpty()) "蓝牙" else "蓝牙 · $name"
        }
    }
}

fun defaultNativeRtcVideoCallConfig(): NativeRtcVideoCallConfig {
    return NativeRtcVideoCallConfig(
        captureWidth = 1280,
        captureHeight = 720,
        captureFps = 20,
        maxPublishBitrateBps = 1_500_000,
        adaptiveStream = true,
        degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE,
        simulcastPresets169 = listOf(VideoPreset169.H720, VideoPreset169.H540, VideoPreset169.H360),
    )
}

fun resolveRemoteVideoAdaptationProfile(
    connectionQuality: ConnectionQuality,
    presentationMode: NativeRtcVideoPresentationMode = NativeRtcVideoPresentationMode.STANDARD,
): RemoteVideoAdaptationProfile {
    // The else branch covers STANDARD and any other presentation mode.
    return when (presentationMode) {
        NativeRtcVideoPresentationMode.CO_READING_EXPANDED -> when (connectionQuality) {
            ConnectionQuality.EXCELLENT -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.HIGH,
                dimensions = Track.Dimensions(width = 960, height = 540),
                fps = 18,
            )
            ConnectionQuality.GOOD -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 640, height = 360),
                fps = 15,
            )
            ConnectionQuality.UNKNOWN -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 480, height = 270),
                fps = 15,
            )
            ConnectionQuality.POOR,
            ConnectionQuality.LOST -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.LOW,
                dimensions = Track.Dimensions(width = 320, height = 180),
                fps = 12,
            )
        }
        NativeRtcVideoPresentationMode.CO_READING_COLLAPSED -> when (connectionQuality) {
            ConnectionQuality.EXCELLENT,
            ConnectionQuality.GOOD -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 480, height = 270),
                fps = 12,
            )
            ConnectionQuality.UNKNOWN -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 320, height = 180),
                fps = 12,
            )
            ConnectionQuality.POOR,
            ConnectionQuality.LOST -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.LOW,
                dimensions = Track.Dimensions(width = 256, height = 144),
                fps = 10,
            )
        }
        else -> when (connectionQuality) {
            ConnectionQuality.EXCELLENT -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.HIGH,
                dimensions = Track.Dimensions(width = 1280, height = 720),
                fps = 20,
            )
            ConnectionQuality.GOOD -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.HIGH,
                dimensions = Track.Dimensions(width = 960, height = 540),
                fps = 18,
            )
            ConnectionQuality.UNKNOWN -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 640, height = 360),
                fps = 15,
            )
            ConnectionQuality.POOR,
            ConnectionQuality.LOST -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.LOW,
                dimensions = Track.Dimensions(width = 320, height = 180),
                fps = 12,
            )
        }
    }
}

/**
 * Any quality outside HIGH, MEDIUM and LOW ranks 0, below LOW.
 */
private fun remoteVideoProfilePriority(profile: RemoteVideoAdaptationProfile): Int {
    return when (profile.quality) {
        VideoQuality.HIGH -> 3
        VideoQuality.MEDIUM -> 2
        VideoQuality.LOW -> 1
        else -> 0
    }
}

internal fun remoteVideoProfileTransitionDelayMillis(
    current: RemoteVideoAdaptationProfile,
    target: RemoteVideoAdaptationProfile,
): Long {
    // Downgrades apply after 420 ms and everything else after 1800 ms. A profile change at the
    // same priority counts as an upgrade. Example: STANDARD EXCELLENT→GOOD, both HIGH, waits 1800
    // ms.
    if (current == target) return 0L
    return if (remoteVideoProfilePriority(target) < remoteVideoProfilePriority(current)) {
        420L
    } else {
        1_800L
    }
}

/**
 * Returns null when no "retry<digits>" is present, or when the digits overflow Int.
 */
fun parseRemoteSubscriptionRetryAttempt(reason: String): Int? {
    val normalized = reason.trim().lowercase()
    val match = REMOTE_SUBSCRIPTION_RETRY_REASON_PATTERN.find(normalized) ?: return null
    return match.groupValues.getOrNull(1)?.toIntOrNull()
}

/**
 * Check order matters. A disallowed subscription wins over everything. An unsubscribed track is
 * always subscribed. A subscribed track that is present needs nothing. Only a subscribed track
 * with no media reaches the reason parsing.
 */
fun planRemoteTrackSubscription(
    subscribed: Boolean,
    trackPresent: Boolean,
    subscriptionAllowed: Boolean,
    reason: String,
): RemoteTrackSubscriptionPlan {
    if (!subscriptionAllowed) {
        return RemoteTrackSubscriptionPlan(
            shouldSetSubscribed = false,
            shouldToggleOffBeforeResubscribe = false,
        )
    }
    if (!subscribed) {
        return RemoteTrackSubscriptionPlan(
            shouldSetSubscribed = true,
            shouldToggleOffBeforeResubscribe = false,
        )
    }
    if (trackPresent) {
        return RemoteTrackSubscriptionPlan(
            shouldSetSubscribed = false,
            shouldToggleOffBeforeResubscribe = false,
        )
    }
    val normalized = reason.trim().lowercase()
    val attempt = parseRemoteSubscriptionRetryAttempt(normalized) ?: 0
    // "retry2" subscribes again without toggling. "retry3" or a tracksubscriptionfailed reason
    // first toggles off. An unrecognised reason does nothing.
    val subscriptionFailedReason = normalized.contains("tracksubscriptionfailed")
    return RemoteTrackSubscriptionPlan(
        shouldSetSubscribed = normalized.contains("retry") ||
            subscriptionFailedReason ||
            normalized.contains("trackunsubscribed") ||
            normalized.contains("remotemediapending"),
        shouldToggleOffBeforeResubscribe = subscriptionFailedReason || attempt >= 3,
    )
}

fun buildRtcOkHttpClient(
    serverUrl: String,
    authorityHost: String?,
    debugCaPem: ByteArray?,
): OkHttpClient? {
    // Returns null for an unparseable URL.
    val baseUrl = toTlsCompatibleRtcUrl(serverUrl) ?: return null
    val authorityOverride = buildTlsAuthorityOverride(baseUrl, authorityHost)
    // Returns null when neither an authority override nor a CA is given.
    if (authorityOverride == null && debugCaPem == null) return null
    return buildTlsCompatOkHttpClient(
        baseUrl,
        authorityOverride,
        debugCaPem,
        true,
        authorityOverride?.hostHeaderValue,
    )
}

/**
 * Rewrites only lowercase ws/wss schemes. Any scheme java.net.URL has no handler for, or malformed
 * input, yields null instead of throwing.
 */
fun toTlsCompatibleRtcUrl(serverUrl: String): URL? {
    return runCatching {
        URL(
            serverUrl
                .trim()
                .replaceFirst("wss://", "https://")
                .replaceFirst("ws://", "http://"),
        )
    }.getOrNull()
}
