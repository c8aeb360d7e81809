package com.pelvania.mobile.lifecapsule.coshoot

/**
 * coShootCaptureControlLayout places FLASH and TIMER above the shutter and FLIP_CAMERA below it.
 */
enum class CoShootCaptureUtility {
    TIMER,
    FLIP_CAMERA,
    FLASH
}
