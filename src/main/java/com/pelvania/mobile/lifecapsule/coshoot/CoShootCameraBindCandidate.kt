package com.pelvania.mobile.lifecapsule.coshoot

/**
 * Camera choices a bind can target: the requested one or a default.
 */
internal enum class CoShootCameraBindCandidate {
    REQUESTED,
    DEFAULT_BACK,
    DEFAULT_FRONT,
}
