/*
 * Bundles one hero effect's eye mode, particle cues, accents and atmospheres; low atmospheres
 * default to the regular ones.
 */
package com.pelvania.mobile.home.hero

data class HeroFxSpec(
    val stableId: Int,
    val expressionMode: HeroEyeMode,
    val particleCues: List<HeroParticleCue>,
    val accents: Array<HeroAccentCueSpec>,
    val atmospheres: Array<HeroAtmosphereCueSpec>,
    val lowAtmospheres: Array<HeroAtmosphereCueSpec> = atmospheres,
)
