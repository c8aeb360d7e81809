/*
 * Bundles a clip with its metadata retriever, duration in milliseconds, rotation in degrees and
 * resolved video source for export.
 */
package com.pelvania.mobile.lifecapsule

import android.media.MediaMetadataRetriever

data class LifeCapsulePreparedExportClip(
    val clip: LifeCapsuleClip,
    val retriever: MediaMetadataRetriever,
    val durationMs: Long,
    val rotationDegrees: Int,
    val videoSource: LifeCapsuleResolvedVideoSource,
)
