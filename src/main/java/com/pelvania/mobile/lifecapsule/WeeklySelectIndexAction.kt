/*
 * Binds a fixed absolute index to a selection callback, so it can serve as a no-argument handler.
 */
package com.pelvania.mobile.lifecapsule

private class WeeklySelectIndexAction(
    private val onSelectIndex: (Int) -> Unit,
    private val absoluteIndex: Int,
) : () -> Unit {
    override fun invoke() {
        onSelectIndex(absoluteIndex)
    }
}
