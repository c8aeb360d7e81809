/*
 * Derives layered Hero gating flags from readiness, visibility, accessibility and setting inputs;
 * every other derived flag requires baseVisibleInteractive, and clicks, effects and sensors
 * further require face motion.
 */
package com.pelvania.mobile.home.hero

data class HeroPolicy(
  val baseReady: Boolean = true,
  val rigReady: Boolean = true,
  val surfaceActive: Boolean = true,
  val lifecycleResumed: Boolean = true,
  val windowFocused: Boolean = true,
  val sceneTransitionActive: Boolean = false,
  val reducedMotion: Boolean = false,
  val touchExploration: Boolean = false,
  val bodyMotionAllowed: Boolean = true,
  val faceMotionAllowed: Boolean = true,
  val decorativeMotionAllowed: Boolean = true,
  val effectsEnabled: Boolean = true,
  val deviceMotionEggsEnabled: Boolean = true,
  val sensorReplayEnabled: Boolean = false,
  val visibleBodyFraction: Float = 1f,
) {
  val baseVisibleInteractive: Boolean
    get() = surfaceActive && lifecycleResumed && windowFocused && !sceneTransitionActive

  val motionAllowed: Boolean
    get() = baseVisibleInteractive && !reducedMotion && !touchExploration

  val bodyAllowed: Boolean
    get() = motionAllowed && bodyMotionAllowed

  /**
   * Unlike body motion, face motion also waits for base and rig readiness.
   */
  val faceAllowed: Boolean
    get() = motionAllowed && faceMotionAllowed && baseReady && rigReady

  val clickAllowed: Boolean
    get() = faceAllowed

  val fxAllowed: Boolean
    get() = faceAllowed && decorativeMotionAllowed && effectsEnabled

  /**
   * Needs at least 60% of the body visible, so 0.59 blocks sensors even when all else passes;
   * either eggs or replay enabled suffices.
   */
  val sensorPolicyAllowed: Boolean
    get() = bodyAllowed && faceAllowed && baseReady && rigReady &&
      (deviceMotionEggsEnabled || sensorReplayEnabled) &&
      visibleBodyFraction >= 0.6f
}
