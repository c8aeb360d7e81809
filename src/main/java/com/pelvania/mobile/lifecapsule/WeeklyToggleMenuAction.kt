/*
 * When invoked, toggles a slot's menu by its key, but skips blank keys so the callback never
 * receives an empty or whitespace-only key.
 */
package com.pelvania.mobile.lifecapsule

private class WeeklyToggleMenuAction(
    private val slotMenuKey: String,
    private val onToggleMenu: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (slotMenuKey.isNotBlank()) {
            onToggleMenu(slotMenuKey)
        }
    }
}
