/*
 * Hero offset, rotation and scale; Neutral is the identity pose.
 */
package com.pelvania.mobile.home.hero

data class HeroPose(
  val xDp: Float = 0f,
  val yDp: Float = 0f,
  val rotationDegrees: Float = 0f,
  val scaleX: Float = 1f,
  val scaleY: Float = 1f,
) {
  companion object {
    val Neutral = HeroPose()
  }
}
