/*
 * Holds a face feature's bounds in face pixels, its centroid in three coordinate forms, and its
 * area.
 */
package com.pelvania.mobile.home.hero

data class HeroFaceFeatureRig(
    val boundsFacePx: HeroBitmapRegion,
    val centroidFacePx: HeroPoint,
    val centroidShellPx: HeroPoint,
    val centroidFaceNorm: HeroPoint,
    val areaPx: Int
)
