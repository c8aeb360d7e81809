package com.pelvania.mobile.home.hero

/** 发给渲染层的粒子提示。 */
data class HeroParticleCue(
    val cueId: Long,
    val atNanos: Long,
    val kind: HeroParticleKind,
    val anchor: HeroAnchor,
    val coordinateMode: HeroParticleCoordinateMode,
    val standardCount: Int,
    val lowCount: Int,
    val lifetimeMinNanos: Long,
    val lifetimeMaxNanos: Long,
    // 未提供时默认在前层绘制。
    val depth: HeroParticleDepth = HeroParticleDepth.Front,
    val directionSign: Int = 0,
    val candidates: Array<HeroParticleSpec>? = null,
)
