/*
 * Hands each list of stroke points straight to the preview controller's publish method, with no
 * filtering of its own.
 */
package com.pelvania.mobile.handbook.journal

private class BrushPreviewPublisher(
    private val brushPreviewController: JournalBrushPreviewController,
) : (List<JournalStrokePoint>) -> Unit {
    override fun invoke(strokePoints: List<JournalStrokePoint>) {
        brushPreviewController.publish(strokePoints)
    }
}
