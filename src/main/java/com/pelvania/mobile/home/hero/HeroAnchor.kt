/*
 * Names points on the hero's face and body and in the space around it, including ground, orbit and
 * core centers.
 */
package com.pelvania.mobile.home.hero

enum class HeroAnchor {
    FaceCenter,
    EyeLeft,
    EyeRight,
    MouthCenter,
    Crown,
    CrownLeft,
    CrownRight,
    CheekOutsideLeft,
    CheekOutsideRight,
    BodyCenter,
    LeftUpper,
    RightUpper,
    LeftMiddle,
    RightMiddle,
    LeftLower,
    RightLower,
    TopLeft,
    TopCenter,
    TopRight,
    GroundCenter,
    OrbitCenter,
    CoreCenter,
}
