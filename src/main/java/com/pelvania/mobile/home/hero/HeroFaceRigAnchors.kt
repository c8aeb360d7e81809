/*
 * Groups a face rig's anchors: the face centre in two spaces, rigs for both eyes and the mouth,
 * plus crown, cheek and body points.
 */
package com.pelvania.mobile.home.hero

data class HeroFaceRigAnchors(
    val faceCenterFacePx: HeroPoint,
    val faceCenterShellPx: HeroPoint,
    val eyeLeft: HeroFaceFeatureRig,
    val eyeRight: HeroFaceFeatureRig,
    val mouthCenter: HeroFaceFeatureRig,
    val crownShellPx: HeroPoint,
    val crownLeftShellPx: HeroPoint,
    val crownRightShellPx: HeroPoint,
    val cheekOutsideLeftShellPx: HeroPoint,
    val cheekOutsideRightShellPx: HeroPoint,
    val bodyCenterShellPx: HeroPoint,
)
