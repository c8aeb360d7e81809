/*
 * Says whether particles follow their anchor, or stay in world coordinates once emitted.
 */
package com.pelvania.mobile.home.hero

enum class HeroParticleCoordinateMode {
    AnchorAttached,
    WorldAfterEmission,
}
