/*
 * Shapes an accent track can draw; each has its own geometry writer.
 */
package com.pelvania.mobile.home.hero

enum class HeroAccentKind {
    SmileArc, CometArc, CrownRays, HeartOutline, ShyBrackets, BreathRipple,
    ShockRing, HuffArcs, OrbitArc, FlusterBrackets
}
