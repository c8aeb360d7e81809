/*
 * Placement choices for capture controls; the only value defined is the short edge.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootCaptureControlPlacement {
    SHORT_EDGE,
}
