/*
 * Snapshot of call-session fields used to decide whether the full-screen video stage is shown.
 */
package com.pelvania.mobile.ui

data class MobileShellCallOverlayState(
    val status: String,
    val displayMode: String,
    val mediaMode: String,
    val cameraOn: Boolean,
) {
    /**
     * True only for an "active" status in "full" display mode with either the camera on or a media
     * mode containing "video" in any case.
     */
    val shouldShowVideoStage: Boolean
        get() = status == "active" &&
            displayMode == "full" &&
            (cameraOn || mediaMode.contains("video", ignoreCase = true))
}
