/*
 * A particle slot that is reused across frames, with active marking a live one; a fresh slot is a
 * fully transparent Mote drawn in front, at unit scale.
 */
package com.pelvania.mobile.home.hero

/** 可复用的单个粒子帧状态。 */
class HeroParticleFrame {
    var active = false
    var ownerBehaviorId: BehaviorId? = null
    var cueId = 0L
    var kind = HeroParticleKind.Mote
    var depth = HeroParticleDepth.Front
    var x = 0f
    var y = 0f
    var alpha = 0f
    var scale = 1f
    var rotationDegrees = 0f
    var instanceId = 0L
    var candidateId = 0
    var maxExtentPx = 0f
    var colorArgb = 0xFFFFD05C.toInt()
    var edgeWidthPx = 0f
    var lineWidthPx = 0f
    var glowEnabled = false
}
