package com.pelvania.mobile

import androidx.compose.runtime.State

import com.pelvania.mobile.call.NativeCallUiState

import kotlinx.coroutines.CoroutineScope

internal class ComfortVoucherCallStateForwarder(private val activity: MainActivity, private val callState: State<NativeCallUiState>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the application is not a PelvaniaApplication, the coordinator is null and both calls
        // are skipped.
        val coordinator = (activity.application as? PelvaniaApplication)?.comfortVoucherResponseCoordinator
        coordinator?.onNativeCallState(callState.value.callState)
        // A failure is reported only once no action is in flight.
        if (!callState.value.actionInFlight) {
            coordinator?.onNativeCallUiFailure(callState.value.actionErrorMessage)
        }
    }
}
