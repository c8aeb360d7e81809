/*
 * Supplies, on demand, a message naming a CameraX bind candidate that failed.
 */
package com.pelvania.mobile.lifecapsule

import com.pelvania.mobile.lifecapsule.coshoot.CoShootCameraBindCandidate

private class CoShootBindFailureMessage(
    private val candidate: CoShootCameraBindCandidate,
) : () -> String {
    override fun invoke(): String = "CameraX bind candidate failed: $candidate"
}
