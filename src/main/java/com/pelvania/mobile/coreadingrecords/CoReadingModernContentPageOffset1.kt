/*
 * Returns the width multiplied by the motion profile's page offset fraction, as a positive offset.
 */
package com.pelvania.mobile.coreadingrecords

import com.pelvania.mobile.app.ListenBondMotionProfile

internal class CoReadingModernContentPageOffset1(
 private val motionProfile: ListenBondMotionProfile,
) : (Int) -> Int {
 override fun invoke(width: Int): Int {
  return (width * motionProfile.pageOffsetFraction).toInt()
 }
}
