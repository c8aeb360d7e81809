package com.pelvania.mobile.handbook.journal

/**
 * A point in page coordinates, as a brush stroke point lands on the page after the element's
 * scale and rotation.
 */
internal data class JournalPagePoint(
    val x: Float,
    val y: Float,
)
