/*
 * Bundles a Long generation with a changed flag, and data-class equality and copy cover both
 * fields.
 */
package com.pelvania.mobile.swipeback

internal data class SceneSlotUpdate(
    val generation: Long,
    val changed: Boolean,
)
