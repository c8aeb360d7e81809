/*
 * Clears the brush preview by publishing an empty list, but only when the brush is disabled.
 */
package com.pelvania.mobile.handbook.journal

internal fun publishBrushPreviewIfDisabled(
    brushEnabled: Boolean,
    brushPreviewController: JournalBrushPreviewController,
) {
    if (!brushEnabled) {
        brushPreviewController.publish(emptyList())
    }
}
