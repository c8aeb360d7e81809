/*
 * Dismiss callback forwarding false to onBackRequested, ignoring whatever it returns.
 */
package com.pelvania.mobile.plan

private class DismissRequestLast(
    private val onBackRequested: Function1<Boolean, Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onBackRequested(false)
    }
}
