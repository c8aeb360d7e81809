/*
 * Twenty shapes; a fresh particle frame starts as Mote, and both cues and frames carry one kind.
 */
package com.pelvania.mobile.home.hero

/** 粒子的图形种类。 */
enum class HeroParticleKind {
    Mote,
    AmberMote,
    Glint,
    TinyStar,
    ShortArc,
    SteamCurl,
    RoundedChip,
    WarmOrb,
    FourPointStar,
    MiniTwinkle,
    DiamondGlint,
    Heart,
    BlushPetal,
    AirBubble,
    SurpriseRay,
    HollowOrb,
    SteamWisp,
    AmberEmber,
    OrbitStar,
    FlusterDrop,
}
