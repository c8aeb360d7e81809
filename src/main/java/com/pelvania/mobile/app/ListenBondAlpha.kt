/*
 * Supplies fixed alpha fractions as Float constants so code can name an opacity instead of writing
 * a literal. Each opacityNN holds NN divided by 100, so opacity35 is 0.35f, and hidden and opaque
 * give the two ends of the 0 to 1 range.
 */
package com.pelvania.mobile.app

/** Opacity levels. */
object ListenBondAlpha {
    /**
     * Values step by 0.01 only through opacity06. After that they mostly step by 0.02, with odd
     * extras such as 0.13, 0.35 and 0.87. A wanted level may therefore need the nearest existing
     * constant or a new one.
     */
    const val opacity01: Float = 0.01f
    const val opacity02: Float = 0.02f
    const val opacity03: Float = 0.03f
    const val opacity04: Float = 0.04f
    const val opacity05: Float = 0.05f
    const val opacity06: Float = 0.06f
    const val opacity08: Float = 0.08f
    const val opacity10: Float = 0.10f
    const val opacity12: Float = 0.12f
    const val opacity13: Float = 0.13f
    const val opacity14: Float = 0.14f
    const val opacity15: Float = 0.15f
    const val opacity16: Float = 0.16f
    const val opacity18: Float = 0.18f
    const val opacity20: Float = 0.20f
    const val opacity22: Float = 0.22f
    const val opacity24: Float = 0.24f
    const val opacity26: Float = 0.26f
    const val opacity28: Float = 0.28f
    const val opacity30: Float = 0.30f
    const val opacity32: Float = 0.32f
    const val opacity34: Float = 0.34f
    const val opacity35: Float = 0.35f
    const val opacity36: Float = 0.36f
    const val opacity38: Float = 0.38f
    const val opacity40: Float = 0.40f
    const val opacity42: Float = 0.42f
    const val opacity44: Float = 0.44f
    const val opacity45: Float = 0.45f
    const val opacity46: Float = 0.46f
    const val opacity48: Float = 0.48f
    /**
     * Halfway point: 0.50f, the only value here that sits exactly between hidden and opaque.
     */
    const val opacity50: Float = 0.50f
    const val opacity52: Float = 0.52f
    const val opacity54: Float = 0.54f
    const val opacity55: Float = 0.55f
    const val opacity56: Float = 0.56f
    const val opacity58: Float = 0.58f
    const val opacity60: Float = 0.60f
    const val opacity62: Float = 0.62f
    const val opacity64: Float = 0.64f
    const val opacity65: Float = 0.65f
    const val opacity66: Float = 0.66f
    const val opacity68: Float = 0.68f
    const val opacity70: Float = 0.70f
    const val opacity72: Float = 0.72f
    const val opacity74: Float = 0.74f
    const val opacity75: Float = 0.75f
    const val opacity76: Float = 0.76f
    const val opacity78: Float = 0.78f
    const val opacity80: Float = 0.80f
    const val opacity82: Float = 0.82f
    const val opacity84: Float = 0.84f
    const val opacity86: Float = 0.86f
    const val opacity87: Float = 0.87f
    const val opacity88: Float = 0.88f
    const val opacity90: Float = 0.90f
    const val opacity92: Float = 0.92f
    const val opacity94: Float = 0.94f
    const val opacity95: Float = 0.95f
    const val opacity96: Float = 0.96f
    const val opacity97: Float = 0.97f
    /**
     * The highest fraction below opaque; no constant lies between 0.98f and 1f.
     */
    const val opacity98: Float = 0.98f

    /**
     * These are const val, so their values are inlined where they are used. Changing one takes
     * effect only in code that is recompiled.
     */
    const val hidden: Float = 0f
    /**
     * Together with hidden, this bounds every value in this object: 0f is the smallest and 1f the
     * largest.
     */
    const val opaque: Float = 1f
}
