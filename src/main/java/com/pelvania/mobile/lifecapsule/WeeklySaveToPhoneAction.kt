/*
 * Binds one weekly slot to a save-to-phone callback, so it can serve as a no-argument handler.
 */
package com.pelvania.mobile.lifecapsule

private class WeeklySaveToPhoneAction(
    private val onSaveToPhone: (WeeklyTemplateSlot) -> Unit,
    private val slot: WeeklyTemplateSlot,
) : () -> Unit {
    override fun invoke() {
        onSaveToPhone(slot)
    }
}
