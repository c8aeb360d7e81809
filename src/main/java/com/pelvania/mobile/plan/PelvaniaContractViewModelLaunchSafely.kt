/*
 * Starts a block in viewModelScope and returns its Job so callers can join it; failures other than
 * cancellation go to publishFailure instead of reaching the scope.
 */
package com.pelvania.mobile.plan

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// CancellationException 原样抛出，不转成用户错误；其余异常交给 publishFailure。
private fun PelvaniaContractViewModel.launchSafely(block: suspend () -> Unit): Job {
    return viewModelScope.launch {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            publishFailure(throwable)
        }
    }
}
