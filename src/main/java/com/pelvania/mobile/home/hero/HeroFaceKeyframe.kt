/*
 * Describes one timed face pose at atNanos. The other fields default to neutral values (gains and
 * scales 1, offsets and angles 0, normal mouth), so a keyframe sets only what it changes.
 */
package com.pelvania.mobile.home.hero

data class HeroFaceKeyframe(
    val atNanos: Long,
    val baseAperture: Float = 1f,
    val eyeHeightGain: Float = 1f,
    val eyeTiltDegrees: Float = 0f,
    val mouthMode: HeroMouthMode = HeroMouthMode.Normal,
    val mouthWidthScale: Float = 1f,
    val smileSag: Float = 0f,
    val gazeXEyeWidths: Float = 0f,
    val gazeYEyeHeights: Float = 0f
)
