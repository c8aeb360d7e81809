package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class CoShootCaptureConfirmAction(
    private val captureStatus: CoShootCaptureStatus,
    private val capturePreviewUri: String,
    private val retryAllowed: Boolean,
    private val coroutineScope: CoroutineScope,
    private val latestCaptureSessionActiveState: State<Boolean>,
    private val terminalActionState: MutableState<Boolean>,
    private val confirmationInProgressState: MutableState<Boolean>,
    private val confirmationErrorState: MutableState<String?>,
    private val originalPreviewUriState: MutableState<String?>,
    private val context: Context,
    private val onRetry: (ByteArray, String, String?, Int, Long, String, () -> Unit) -> Boolean,
    private val capturePreviewDurationSeconds: Int,
    private val captureToken: Long,
    private val onConfirm: (ByteArray, String, String?, Int, Long, String, () -> Unit) -> Boolean,
) : () -> Unit {
    override fun invoke() {
        // The retry callback is chosen only when status is FAILED; every other status confirms.
        // The preview URI, duration and token are fixed at construction. The session-active flag
        // is passed as State, so it is read when submission runs. The owned-preview state is
        // passed through as pendingUri.
        submitConfirmation(
            recordedUri = capturePreviewUri,
            retryAvailable = retryAllowed,
            scope = coroutineScope,
            latestCaptureSessionActive = latestCaptureSessionActiveState,
            terminalAction = terminalActionState,
            confirmationInProgress = confirmationInProgressState,
            confirmationError = confirmationErrorState,
            pendingUri = originalPreviewUriState,
            context = context,
            onRetry = onRetry,
            capturePreviewDurationSeconds = capturePreviewDurationSeconds,
            captureToken = captureToken,
            onConfirm = onConfirm,
            retry = captureStatus == CoShootCaptureStatus.FAILED,
        )
    }
}
