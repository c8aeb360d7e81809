/*
 * Records a cached video check: validity, duration, size, MIME type, frame presence and optional
 * failure message.
 */
package com.pelvania.mobile.lifecapsule

internal data class LifeCapsuleCachedVideoInspection(
    val valid: Boolean,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
    val mimeType: String?,
    val hasFrame: Boolean,
    val failureMessage: String? = null
)
