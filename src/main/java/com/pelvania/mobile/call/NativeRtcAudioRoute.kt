/*
 * Describes one audio route: its id, type, display label and whether it is selected.
 */
package com.pelvania.mobile.call

data class NativeRtcAudioRoute(
  val id: String,
  val type: NativeRtcAudioRouteType,
  val label: String,
  val selected: Boolean
)
