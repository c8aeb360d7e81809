/*
 * Only one orientation exists, and coShootCaptureProgressOrientation returns it.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootCaptureProgressOrientation {
    VERTICAL
}
