package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.lifecapsule.deleteLifeCapsuleCapturedVideoFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state accessors used by the capture route and its submit and cancel paths.
internal fun readDurationSeconds(state: MutableState<Int?>): Int? = state.value

internal fun readPreviewSeconds(state: MutableState<Int?>): Int? = state.value

private fun isCloseButtonVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setCloseButtonVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntCounter(state: MutableIntState): Int = state.intValue

private fun isRecording(state: MutableState<Boolean>): Boolean = state.value

private fun setRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isRetryPending(state: MutableState<Boolean>): Boolean = state.value

internal fun setRetryPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isRetakeOffered(state: MutableState<Boolean>): Boolean = state.value

internal fun setRetakeOffered(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readZoomLevel(state: MutableState<Float>): Float = state.value

internal fun setZoomLevel(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readFrameCount(state: MutableIntState): Int = state.intValue

private fun readSelectedTab(state: MutableState<Int?>): Int? = state.value

private fun isPreviewReady(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMuted(state: MutableState<Boolean>): Boolean = state.value

private fun setMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPlaybackProgress(state: MutableState<Float>): Float = state.value

internal fun setPlaybackProgress(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readStatusMessage(state: MutableState<String?>): String? = state.value

internal fun isTerminalAction(state: MutableState<Boolean>): Boolean = state.value

private fun setTerminalAction(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmationInProgress(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmationInProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraftText(state: MutableState<String?>): String? = state.value

private fun readPendingUri(state: MutableState<String?>): String? = state.value

private fun readRecordedUri(state: MutableState<String?>): String? = state.value

internal fun cancelCapture(
    status: CoShootCaptureStatus,
    onDismiss: (String) -> Unit,
    terminalAction: MutableState<Boolean>,
    currentDismissMessage: State<String>,
) {
    // This guard keeps onDismiss from firing twice. The flag is set before the callback, so a
    // re-entrant cancel also returns here.
    if (isTerminalAction(terminalAction)) {
        return
    }
    // Cancelling is ignored while staging or uploading, so the route cannot close mid-transfer.
    if (status == CoShootCaptureStatus.STAGING || status == CoShootCaptureStatus.UPLOADING) {
        return
    }
    setTerminalAction(terminalAction, true)
    onDismiss(readDismissMessage(currentDismissMessage))
}

internal fun submitConfirmation(
    recordedUri: String?,
    retryAvailable: Boolean,
    scope: CoroutineScope,
    latestCaptureSessionActive: State<Boolean>,
    terminalAction: MutableState<Boolean>,
    confirmationInProgress: MutableState<Boolean>,
    confirmationError: MutableState<String?>,
    pendingUri: MutableState<String?>,
    context: Context,
    onRetry: (ByteArray, String, String, Int, Long, String, () -> Unit) -> Boolean,
    capturePreviewDurationSeconds: Int,
    captureToken: Long,
    onConfirm: (ByteArray, String, String, Int, Long, String, () -> Unit) -> Boolean,
    retry: Boolean,
) {
    // The session is checked here, again when the coroutine starts, after the video is read, and
    // once more after submission, because it can end at any of those points.
    if (!isCaptureSessionActive(latestCaptureSessionActive)) {
        return
    }
    val uri = recordedUri ?: return
    if (retry && !retryAvailable) {
        return
    }
    if (isTerminalAction(terminalAction) || isConfirmationInProgress(confirmationInProgress)) {
        return
    }
    // Both flags are set before launching, so a second tap before the coroutine runs is rejected
    // by the check above.
    setTerminalAction(terminalAction, true)
    setConfirmationInProgress(confirmationInProgress, true)
    setConfirmationError(confirmationError, null)
    val cleanupStarted = AtomicBoolean(false)
    // A blank or null pending URI falls back to the recorded URI, so the cleanup always has a file
    // to delete.
    val temporaryPreviewUri = readPendingUri(pendingUri)
        ?.takeIf { it.isNotBlank() }
        ?: uri
    // Deletes the temporary preview file at most once.
    val cleanupPreviewAfterStaging = {
        if (cleanupStarted.compareAndSet(false, true)) {
            // compareAndSet lets the cleanup run only once, even if the callback is invoked
            // repeatedly or from another thread.
            deleteLifeCapsuleCapturedVideoFile(context, temporaryPreviewUri)
        }
    }
    scope.launch {
        if (!isCaptureSessionActive(latestCaptureSessionActive)) {
            return@launch
        }
        val accepted = runCoShootCaptureConfirmation {
            val videoBytes = context.readCoShootCaptureVideoBytes(uri)
            if (!isCaptureSessionActive(latestCaptureSessionActive)) {
                false
            } else {
                // The retry and confirm callbacks take the same arguments; only the target
                // differs.
                val submit = if (retry) onRetry else onConfirm
                // The file name is the last path segment, so ".../clip.mp4" becomes "clip.mp4".
                // The MIME type is always "video/mp4".
                submit(
                    videoBytes,
                    "video/mp4",
                    uri.substringAfterLast('/'),
                    capturePreviewDurationSeconds,
                    captureToken,
                    uri,
                    cleanupPreviewAfterStaging,
                )
            }
        }
        if (!isCaptureSessionActive(latestCaptureSessionActive)) {
            return@launch
        }
        // A failed read or submission clears both flags so the user can try again, and shows an
        // error message derived from the exception.
        accepted.exceptionOrNull()?.let { error ->
            setTerminalAction(terminalAction, false)
            setConfirmationInProgress(confirmationInProgress, false)
            setConfirmationError(confirmationError, coShootCaptureReadError(error))
            return@launch
        }
        // A false result means the callback refused the capture. The flags are cleared and a fixed
        // message tells the user to go back and reopen.
        if (!accepted.getOrThrow()) {
            setTerminalAction(terminalAction, false)
            setConfirmationInProgress(confirmationInProgress, false)
            setConfirmationError(confirmationError, "当前拍摄槽已不可用，请返回后重新打开。")
        }
    }
}

@Composable
private fun CoShootCaptureCloseButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The button is 48dp across, which leaves room for the status bar inset and the padding.
    Surface(
        modifier = modifier
            .statusBarsPadding()
            .padding(ListenBondSpacing.md)
            .size(48.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.86f),
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxSize()
                .semantics {},
            enabled = enabled,
        ) {
            Icon(
                imageVector = coShootCaptureCloseIcon(),
                contentDescription = "关闭拍摄",
            )
        }
    }
}
