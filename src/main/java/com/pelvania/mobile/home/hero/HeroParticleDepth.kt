/*
 * A cue that gives no depth draws its particles in Front.
 */
package com.pelvania.mobile.home.hero

/** 粒子相对身体主体的绘制层。 */
enum class HeroParticleDepth {
    Back,
    Front,
}
