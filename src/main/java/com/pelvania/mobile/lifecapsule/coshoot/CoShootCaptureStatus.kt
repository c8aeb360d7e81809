package com.pelvania.mobile.lifecapsule.coshoot

/**
 * Lifecycle states checked by the preview-accept and cancel-delete rules.
 */
enum class CoShootCaptureStatus {
    IDLE,
    CAPTURING,
    PREVIEWING,
    STAGING,
    UPLOADING,
    FAILED
}
