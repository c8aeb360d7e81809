/*
 * Starts a voice or video call that answers a comfort voucher response, and wires the permission
 * outcome back to the coordinator. The coordinator yields a started call. Its attempt id and two
 * action objects go to whichever call starter the State currently holds. The granted action marks
 * the lease started, and the denied action reports the refusal.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.coupon.ComfortVoucherResponseCallMode
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator
import com.pelvania.mobile.coupon.ComfortVoucherCallStart

internal class ComfortVoucherResponseCallStarter(
    private val coordinator: ComfortVoucherResponseCoordinator?,
    private val onStartVoiceCallState: State<(String, () -> Unit, () -> Unit) -> Unit>,
    private val onStartVideoCallState: State<(String, () -> Unit, () -> Unit) -> Unit>
) : Function2<String, ComfortVoucherResponseCallMode, Unit> {
    override fun invoke(
        responseToken: String,
        mode: ComfortVoucherResponseCallMode
    ) {
        // With no coordinator, the request ends here.
        coordinator ?: return
        // A null result ends the request before any call starter is reached.
        val startedCall = coordinator.startResponseCall(
            responseToken,
            mode.mediaMode
        ) ?: return
        // Both actions hold the same started call, so whichever outcome fires reports on this
        // attempt.
        val onGranted = ComfortVoucherCallGrantedAction(coordinator, startedCall)
        val onDenied = ComfortVoucherCallDeniedAction(coordinator, startedCall)
        // Any mode other than VOICE or VIDEO falls to the else branch and starts no call.
        when (mode) {
            ComfortVoucherResponseCallMode.VOICE -> onStartVoiceCallState.value(
                startedCall.binding.nativeCallAttemptId,
                onGranted,
                onDenied
            )
            ComfortVoucherResponseCallMode.VIDEO -> onStartVideoCallState.value(
                startedCall.binding.nativeCallAttemptId,
                onGranted,
                onDenied
            )
            else -> Unit
        }
    }
}

/** Runs once the call permissions are granted: the response call counts as started. */
private class ComfortVoucherCallGrantedAction(
    private val coordinator: ComfortVoucherResponseCoordinator,
    private val startedCall: ComfortVoucherCallStart,
) : () -> Unit {
    override fun invoke() {
        // Only the lease goes on here, while the denied path hands over the whole started call.
        coordinator.markCallStarted(startedCall.lease)
    }
}

/** Runs when the call permissions are refused: the attempt fails as retryable. */
private class ComfortVoucherCallDeniedAction(
    private val coordinator: ComfortVoucherResponseCoordinator,
    private val startedCall: ComfortVoucherCallStart,
) : () -> Unit {
    override fun invoke() {
        coordinator.markCallPermissionDenied(startedCall)
    }
}
