package com.pelvania.mobile.home.hero

/** 眼珠偏移采样：x 以眼宽为单位，y 以眼高为单位。 */
data class HeroGazeKeyframe(
    val atNanos: Long,
    val xEyeWidths: Float = 0f,
    val yEyeHeights: Float = 0f,
)
