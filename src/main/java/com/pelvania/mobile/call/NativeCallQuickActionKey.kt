/*
 * Names which call control a quick action targets, one of five.
 */
package com.pelvania.mobile.call

enum class NativeCallQuickActionKey {
    MICROPHONE,
    SPEAKER,
    CAMERA,
    FLIP_CAMERA,
    VIDEO_SURFACE,
}
