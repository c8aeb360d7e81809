/*
 * Pairs a codec name with an integer color format.
 */
package com.pelvania.mobile.lifecapsule

internal data class LifeCapsuleExportCodecConfig(
  val codecName: String,
  val colorFormat: Int,
)
