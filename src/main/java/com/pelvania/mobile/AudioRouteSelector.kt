/*
 * Adapts the bridge's route selection into a suspend function; the route string and Boolean result
 * pass through unchanged.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.RtcClientBridge

/** Implements explicit audio route selection. */
internal class AudioRouteSelector(private val bridge: RtcClientBridge) : suspend (String) -> Boolean {
  override suspend fun invoke(route: String): Boolean {
    return bridge.selectAudioRoute(route)
  }
}
