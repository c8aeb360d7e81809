package com.pelvania.mobile.call

/**
 * Ordinals follow declaration order, so reordering constants changes ordinal and compareTo
 * results.
 */
enum class NativeRtcAudioRouteType {
  EARPIECE,
  SPEAKER,
  WIRED_HEADSET,
  BLUETOOTH
}
