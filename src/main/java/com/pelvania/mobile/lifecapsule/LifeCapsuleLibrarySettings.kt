/*
 * Library preferences are nullable reminder hours (default 1) and auto-capture, which is off by
 * default and runs between hours 9 and 23.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleLibrarySettings(
    val reminderHours: Int? = 1,
    val autoCaptureEnabled: Boolean = false,
    val autoCaptureWindowStartHour: Int = 9,
    val autoCaptureWindowEndHour: Int = 23,
)
