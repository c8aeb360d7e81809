/*
 * Immutable value describing one hero particle: its kind, anchor, depth, size bounds, peak alpha,
 * ARGB colour, motion, rotation and low-prefixed flags.
 */
package com.pelvania.mobile.home.hero

/**
 * Trailing fields default to neutral values (multiplier 1, zero offsets and rotation, false
 * flags), so callers may omit them.
 */
data class HeroParticleSpec(
    val candidateId: Int,
    val kind: HeroParticleKind,
    val anchor: HeroAnchor,
    val depth: HeroParticleDepth,
    val lowEnabled: Boolean,
    val primary: Boolean,
    val sizeRatio: Float,
    val sizeMinDp: Float,
    val sizeMaxDp: Float,
    val peakAlpha: Float,
    val colorArgb: Int,
    val motion: HeroParticleMotion,
    val sizeMultiplier: Float = 1f,
    val offsetXD: Float = 0f,
    val offsetYD: Float = 0f,
    val initialRotationDeg: Float = 0f,
    val angularVelocityDegPerSecond: Float = 0f,
    val rotationSwayDeg: Float = 0f,
    val lowRequiresWiderSide: Boolean = false,
    val lowRequiresFacingSide: Boolean = false,
)
