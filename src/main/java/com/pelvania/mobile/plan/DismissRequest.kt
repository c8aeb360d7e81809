/*
 * Dismiss callback that calls onBackRequested with false and discards its Boolean result.
 */
package com.pelvania.mobile.plan

private class DismissRequest(
    private val onBackRequested: Function1<Boolean, Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onBackRequested(false)
    }
}
