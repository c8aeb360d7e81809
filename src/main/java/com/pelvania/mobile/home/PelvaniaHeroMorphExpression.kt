/*
 * Maps each morph expression to a drawable resource and the number of frames it holds; all seven
 * entries declare 96 frames.
 */
package com.pelvania.mobile.home

import com.pelvania.mobile.R

/**
 * Entries differ only in which drawable they point to, so adding one needs both values.
 */
internal enum class PelvaniaHeroMorphExpression(
    val spriteResId: Int,
    val frameCount: Int,
) {
    BEXP2(
        R.drawable.pelvania_home_hero_morph_bexp2,
        96,
    ),
    BEXP3(
        R.drawable.pelvania_home_hero_morph_bexp3,
        96,
    ),
    BEXP4(
        R.drawable.pelvania_home_hero_morph_bexp4,
        96,
    ),
    BEXP5(
        R.drawable.pelvania_home_hero_morph_bexp5,
        96,
    ),
    BEXP6(
        R.drawable.pelvania_home_hero_morph_bexp6,
        96,
    ),
    BEXP7(
        R.drawable.pelvania_home_hero_morph_bexp7,
        96,
    ),
    BEXP8(
        R.drawable.pelvania_home_hero_morph_bexp8,
        96,
    ),
}
