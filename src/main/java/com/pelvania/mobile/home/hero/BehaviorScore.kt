/*
 * Bundles one behavior's durations in nanoseconds with its face and body keyframes, plus blink,
 * particle, gaze, atmosphere and effect cues that default to empty or null.
 */
package com.pelvania.mobile.home.hero

data class BehaviorScore(
    val id: BehaviorId,
    val durationNanos: Long,
    val protectedNanos: Long,
    val faceKeyframes: List<HeroFaceKeyframe>,
    val bodyKeyframes: List<HeroBodyKeyframe>,
    val blinkCues: List<HeroBlinkCue> = emptyList(),
    val particleCues: List<HeroParticleCue> = emptyList(),
    val atmosphereCue: HeroAtmosphereCue? = null,
    val rareClickResponse: Boolean = false,
    val gestureEgg: Boolean = false,
    val gazeKeyframes: List<HeroGazeKeyframe> = emptyList(),
    val fxSpec: HeroFxSpec? = null
) {
    /**
     * True only for WarmAcknowledge, SoftSmile and CuriousTilt; the other five ids return false.
     */
    val isOrdinaryClick: Boolean
        get() = id == BehaviorId.WarmAcknowledge || id == BehaviorId.SoftSmile || id == BehaviorId.CuriousTilt
}
