/*
 * Binds one weekly slot to a caption-edit callback, so it can serve as a no-argument handler.
 */
package com.pelvania.mobile.lifecapsule

private class WeeklyEditCaptionAction(
    private val onEditCaption: (WeeklyTemplateSlot) -> Unit,
    private val slot: WeeklyTemplateSlot,
) : () -> Unit {
    override fun invoke() {
        onEditCaption(slot)
    }
}
