package com.pelvania.mobile.companionprobe

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher

class CompanionProbeViewModel(
    private val repository: CompanionProbeDataSource,
    private val dispatcher: CoroutineDispatcher,
    private val sendIntentStore: CompanionProbeSendIntentStore,
) : ViewModel() {
    companion object {
        fun factory(
            repository: CompanionProbeDataSource,
            dispatcher: CoroutineDispatcher,
            sendIntentStore: CompanionProbeSendIntentStore,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Only this view model's class or one of its supertypes is accepted; any other
                    // request fails here instead of failing later at the unchecked cast.
                    require(modelClass.isAssignableFrom(CompanionProbeViewModel::class.java)) {
                        "Unsupported ViewModel class: ${modelClass.name}"
                    }
                    return CompanionProbeViewModel(repository, dispatcher, sendIntentStore) as T
                }
            }
        }
    }

    private suspend fun runAction(
        label: String,
        block: suspend () -> Unit,
    ) {
        // Cancellation is rethrown so runCatching never swallows coroutine cancellation; other
        // failures become errorMessage.
        runCatching {
            block()
            // Busy is cleared only if it still shows this label, so a newer action's busy flag is
            // left alone.
            if (_state.value.busyAction == label) _state.value = _state.value.copy(busyAction = null)
        }
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                _state.value = _state.value.copy(
                    busyAction = null,
                    errorMessage = throwable.message ?: "操作失败，请稍后重试。",
                )
            }
    }

    private suspend fun openSpace(spaceId: String?, generation: Long, normalizedRequest: CompanionProbeRouteRequest) {
        runCatching {
            if (spaceId == null) {
                publishError(generation, "当前关系空间不可用，探探暂时无法打开。")
                return
            }
            val pending = sendIntentStore.readPending(spaceId)
            val recovered = recoverPendingSends(spaceId)
            // Thread choice order: the requested thread, then the first recovered one, then the
            // first active thread from the repository.
            val requestedThreadId = normalizedRequest.threadId ?: recovered.firstOrNull()
            val activePage = requestedThreadId ?: repository.listThreads(
                spaceId = spaceId,
                status = CompanionProbeThreadStatus.ACTIVE,
                limit = 1,
            ).items.firstOrNull()?.id
            if (activePage != null) {
                loadThreadInternal(
                    generation = generation,
                    spaceId = spaceId,
                    threadId = activePage,
                    openReply = normalizedRequest.startReply,
                    openReflection = normalizedRequest.openReflection,
                )
                // Once a thread is loaded, the candidate restore and publishReady below are
                // skipped.
                return
            }
            val recoverableCandidateId = pending.firstOrNull()?.candidateId
            val recoverableCandidate = recoverableCandidateId?.let { loadRecoverableCandidate(it) }
            if (recoverableCandidate != null) {
                val hasPendingSend = sendIntentStore.readPending(spaceId).any { it.candidateId == recoverableCandidate.id }
                _state.value = _state.value.copy(
                    candidate = recoverableCandidate,
                    body = recoverableCandidate.body,
                    hasPendingSend = hasPendingSend,
                    isNewSendIntent = !hasPendingSend && recoverableCandidate.id in newSendIntentCandidateIds,
                )
            }
            publishReady(generation)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            publishError(generation, throwable.message ?: "探探暂时加载失败，请稍后重试。")
        }
    }

    private suspend fun openReflection(detail: CompanionProbeThreadDetail, current: CompanionProbeUiState) {
        val threadId = detail.thread.id
        ensureCurrentTurnOpened(current)
        
        // If the thread is not active or reflection is not AVAILABLE, no session is opened; only
        // an ended thread with NONE access stops early.
        if (detail.thread.status != CompanionProbeThreadStatus.ACTIVE || 
            detail.reflectionAccess != CompanionProbeReflectionAccess.AVAILABLE) {
            // An ended probe without reflection access can only show its existing history.
            if (detail.thread.status != CompanionProbeThreadStatus.ACTIVE &&
                detail.reflectionAccess == CompanionProbeReflectionAccess.NONE) {
                _state.value = _state.value.copy(
                    screenMode = CompanionProbeScreenMode.REFLECTION,
                    isReplyComposerOpen = false,
                    busyAction = null,
                    notice = "探探已结束，只能查看已有历史。"
                )
                return
            }
        } else {
            repository.openReflectionSession(
                threadId = threadId,
                idempotencyKey = idempotencyKey("reflection-open", threadId),
            )
            // The key is cleared only after the open call succeeds, so a retry after a failure
            // reuses the same idempotency key.
            clearIdempotencyKey("reflection-open", threadId)
        }
        // At most 100 timeline entries are fetched.
        val reflection = repository.getReflectionTimeline(threadId, limit = 100)
        val reflectionCandidate = currentReplyCandidate(reflection)
        replyCandidateBaseline = reflectionCandidate
        _state.value = _state.value.copy(
            screenMode = CompanionProbeScreenMode.REFLECTION,
            reflection = reflection.toCompanionProbeReflectionUiModel(),
            replyCandidate = reflectionCandidate,
            isReplyComposerOpen = false,
            busyAction = null,
            errorMessage = null,
            notice = null,
        )
    }

}
