/*
 * Dismiss callback passing false to onBackRequested; the returned Boolean is ignored.
 */
package com.pelvania.mobile.plan

private class DismissRequestAlt(
    private val onBackRequested: Function1<Boolean, Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onBackRequested(false)
    }
}
