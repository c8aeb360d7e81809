/*
 * Delegates each invoke to the lambda currently stored in the State, reading it fresh on every
 * call.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

internal class ExternalBackCancelSettledHandlerSecondary(
    private val externalBackCancelSettledState: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        externalBackCancelSettledState.value()
    }
}
