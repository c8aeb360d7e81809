/*
 * Returns the width multiplied by the motion profile's page offset fraction, negated after the
 * integer conversion.
 */
package com.pelvania.mobile.coreadingrecords

import com.pelvania.mobile.app.ListenBondMotionProfile

internal class CoReadingModernContentPageOffset2(
 private val motionProfile: ListenBondMotionProfile,
) : (Int) -> Int {
 override fun invoke(width: Int): Int {
  return -(width * motionProfile.pageOffsetFraction).toInt()
 }
}
