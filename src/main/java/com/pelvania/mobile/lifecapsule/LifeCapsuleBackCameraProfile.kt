/*
 * Pairs a camera identifier with its focal length as one immutable value.
 */
package com.pelvania.mobile.lifecapsule

private data class LifeCapsuleBackCameraProfile(
    val cameraId: String,
    val focalLength: Float,
)
