package com.pelvania.mobile.home.hero

internal fun heroVisibleEyeAperture(
    baseAperture: Float,
    blinkClosure: Float,
): Float {
    // Both inputs are clamped first, so out-of-range values cannot widen the eye; base 0.8 with
    // closure 0.25 gives 0.6.
    return (baseAperture.coerceIn(0f, 1f) * (1f - blinkClosure.coerceIn(0f, 1f)))
        .coerceIn(0f, 1f)
}

internal fun heroClassicBlinkClipEdgePx(
    featureEdgePx: Float,
    seamPx: Float,
    blinkClosure: Float,
): Float {
    val closure = blinkClosure.coerceIn(0f, 1f)
    // Moves from the feature edge at closure 0 to the seam at closure 1; edge 10, seam 20, closure
    // 0.5 gives 15.
    return featureEdgePx + ((seamPx - featureEdgePx) * closure)
}

internal fun heroShouldDrawNeutralMouthCrop(
    mouthMode: HeroMouthMode,
    mouthModeProgress: Float,
    mouthOpenGain: Float,
    mouthWidthScale: Float,
    smileSag: Float,
    annoyanceGain: Float,
): Boolean {
    // Only a settled Normal mouth that is fully closed and otherwise neutral qualifies; every
    // check uses a 0.001 tolerance.
    return mouthMode == HeroMouthMode.Normal &&
        HeroMotionMath.nearlyEqual(mouthModeProgress, 1f, epsilon = 0.001f) &&
        HeroMotionMath.nearlyEqual(mouthOpenGain, 0f, epsilon = 0.001f) &&
        heroShouldDrawNeutralMouthBase(
            mouthWidthScale = mouthWidthScale,
            smileSag = smileSag,
            annoyanceGain = annoyanceGain,
        )
}

internal fun heroShouldDrawNeutralMouthBase(
    mouthWidthScale: Float,
    smileSag: Float,
    annoyanceGain: Float,
): Boolean {
    return HeroMotionMath.nearlyEqual(mouthWidthScale, 1f, epsilon = 0.001f) &&
        HeroMotionMath.nearlyEqual(smileSag, 0f, epsilon = 0.001f) &&
        HeroMotionMath.nearlyEqual(annoyanceGain, 0f, epsilon = 0.001f)
}

internal fun heroGazeOffsetPx(
    gazeUnits: Float,
    featureSizePx: Int,
    scale: Float,
): Float {
    // Linear in gaze; 0.5 units on a 40 px feature at scale 1 gives 20 px.
    return gazeUnits * featureSizePx * scale
}
