/*
 * Lists four audio route kinds and maps a route id string to one of them.
 */
package com.pelvania.mobile.call

enum class NativeRtcAudioRouteType {
  EARPIECE,
  SPEAKER,
  WIRED_HEADSET,
  BLUETOOTH
}

fun nativeRtcAudioRouteTypeForId(routeId: String): NativeRtcAudioRouteType? {
    // Only the text before the first colon counts, trimmed and lowercased, so " Bluetooth:hs1"
    // gives BLUETOOTH; with no colon the whole id is used, and an unknown prefix returns null.
    return when (routeId.substringBefore(":").trim().lowercase()) {
        "speaker" -> NativeRtcAudioRouteType.SPEAKER
        "earpiece" -> NativeRtcAudioRouteType.EARPIECE
        "wired_headset" -> NativeRtcAudioRouteType.WIRED_HEADSET
        "bluetooth" -> NativeRtcAudioRouteType.BLUETOOTH
        else -> null
    }
}
