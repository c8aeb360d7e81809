/*
 * Couples an export's media type with its video playback plan.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalExportPlan(
    val mediaType: JournalExportMediaType,
    val videoPlaybackPlan: JournalVideoPlaybackPlan,
) {
    /**
     * Computed once at construction and true only for MP4_VIDEO.
     */
    val requiresOffMainVideoEncoding: Boolean = mediaType == JournalExportMediaType.MP4_VIDEO
}
