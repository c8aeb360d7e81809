/*
 * Works as a completion callback that turns an error into a user-facing feedback message and an
 * Error draw state.
 */
package com.pelvania.mobile.plan

import java.util.concurrent.CancellationException

internal class PrepareDebugDrawErrorHandler(
    private val model: PelvaniaContractViewModel
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        // Success (null) and cancellation leave the state untouched.
        if (error == null || error is CancellationException) return
        model._state.value = model._state.value.copy(
            feedbackMessage = error.userFacingMessage(),
            drawState = PelvaniaContractDrawState.Error(error.userFacingMessage())
        )
    }
}
