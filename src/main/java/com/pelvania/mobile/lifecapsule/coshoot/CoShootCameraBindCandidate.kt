/*
 * Names three camera choices for binding: the requested camera, the default back camera, or the
 * default front camera.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootCameraBindCandidate {
    REQUESTED,
    DEFAULT_BACK,
    DEFAULT_FRONT,
}
