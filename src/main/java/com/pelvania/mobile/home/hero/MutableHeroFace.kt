/*
 * Holds eye and mouth settings for one frame; defaults are normal modes with neutral gains.
 */
package com.pelvania.mobile.home.hero

class MutableHeroFace {
    var eyeMode: HeroEyeMode = HeroEyeMode.Normal
    var baseAperture: Float = 1f
    var eyeHeightGain: Float = 1f
    var mouthMode: HeroMouthMode = HeroMouthMode.Normal
    var mouthModeProgress: Float = 1f
    var mouthWidthScale: Float = 1f
    var mouthOpenGain: Float = 0f
    var annoyanceGain: Float = 0f
    var blinkClosure: Float = 0f
    var smileSag: Float = 0f
    var eyeTiltDegrees: Float = 0f
    /**
     * -1 marks no rich variant, using the same unset value as the classic expression index.
     */
    var richVariantIndex: Int = -1
    var richExpressionGain: Float = 0f
}
