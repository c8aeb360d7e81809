package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LifeScreenViewModel : ViewModel() {
    private val _state = MutableStateFlow(LifeScreenRouteState())
    private var latestLifeScreenToday: LifeScreenToday? = null
    private val scope = CoroutineScope(Dispatchers.IO)

        fun refreshLifeScreenFromServer(silent: Boolean = true): Job {
        // Without a loaded snapshot there is nothing to refresh.
        val today = latestLifeScreenToday ?: return completedJob()
        val currentState = _state.value
        // No refresh while loading, during voice work or with an unsent draft; callers still get a
        // finished job.
        if (
            currentState.surface != LifeScreenRouteSurface.LIFE_SCREEN ||
            currentState.lifeScreen.loading ||
            currentState.lifeScreen.voice.busy ||
            currentState.lifeScreen.voice.recording ||
            currentState.lifeScreen.voice.ownDraft != null ||
            today.capsuleDate.isBlank()
        ) {
            return completedJob()
        }
        val requestScope = currentLifeScreenRequestScopeOrNull()
            ?: return missingLifeScreenScopeJob()
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
                busy = false,
                refreshing = true,
                message = null
            )
        )
        // Started lazily, so nothing runs until the returned job is started or joined, which lets
        // the tracker register it first.
        return trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            // Declared before the try so the catch can tell whether the deletion retry ran; if the
            // retry itself throws, the default value remains.
            var deletionRetry = LifeScreenDeletionRetryResult()
            try {
                // Pending deletions are retried before the snapshot is fetched, so the refreshed
                // data reflects their outcome.
                deletionRetry = retryPendingLifeScreenDeletions(requestScope)
                refreshCurrentLifeScreenSnapshotFromServer(
                    clearLocalPhotoPreviews = false,
                    refreshAvailableDates = false,
                    expectedScope = requestScope
                )
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        busy = false,
                        message = lifeScreenDeletionRetryMessage(
                            failed = deletionRetry.failed,
                            refreshFailed = false
                        )
                    )
                )
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so a cancelled refresh is never shown as a failure.
                throw cancellation
            } catch (error: Exception) {
                // A silent refresh with nothing to report only clears the refreshing state.
                if (silent && !deletionRetry.failed && !deletionRetry.attempted) {
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(
                            busy = false,
                            refreshing = false
                        )
                    )
                    return@launch
                }
                // A failed deletion retry takes precedence over the generic refresh error.
                val message = if (deletionRetry.failed) {
                    lifeScreenDeletionRetryMessage(failed = true, refreshFailed = true)
                } else {
                    releaseUiFailureMessage(
                        error,
                        "暂时无法刷新${lifeScreenSurfaceName()}，请稍后再试。"
                    )
                }
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        busy = false,
                        message = message
                    )
                )
            }
        })
    }

}
