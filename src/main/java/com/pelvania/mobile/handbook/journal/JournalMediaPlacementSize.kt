package com.pelvania.mobile.handbook.journal

/** Journal 媒体占位尺寸。 */
data class JournalMediaPlacementSize(
    val width: Float,
    val height: Float,
)
