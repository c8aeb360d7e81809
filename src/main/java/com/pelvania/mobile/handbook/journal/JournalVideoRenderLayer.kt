/*
 * A render layer is either a group of static element ids or one video element.
 */
package com.pelvania.mobile.handbook.journal

internal sealed interface JournalVideoRenderLayer {
    data class Static(val elementIds: List<String>) : JournalVideoRenderLayer
    data class Video(val elementId: String) : JournalVideoRenderLayer
}
