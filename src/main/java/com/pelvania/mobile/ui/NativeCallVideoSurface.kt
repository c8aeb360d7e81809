/*
 * Names what a stage slot shows: nothing, remote video or local video.
 */
package com.pelvania.mobile.ui

enum class NativeCallVideoSurface {
    NONE,
    REMOTE,
    LOCAL,
}
