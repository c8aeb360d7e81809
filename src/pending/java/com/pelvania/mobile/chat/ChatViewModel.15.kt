package com.pelvania.mobile.chat

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Excerpt: this file shows the last part of ChatViewModel. It covers the read sync of
// visible messages, failure message mapping, draft jar lookups, busy prompts, the
// outgoing operation counter, and the queue of pending media drafts.
// Members used here but declared in other parts of the class:
// fun updateChatState(transform: (ChatUiState) -> ChatUiState): ChatUiState
// fun sendMediaDraft(draft: ChatOutgoingMediaDraft): Job
// private fun sendMediaDraft(draft: ChatOutgoingMediaDraft, clientMessageId: String): Job
// private fun stopReadSync()
// fun commitActiveThreadCandidate(state: ChatThreadState, ...): ChatThreadState
class ChatViewModel internal constructor(
  private val repository: ChatRepository,
  private val pairChatSkillRepository: PairChatSkillRepository? = null,
  private val pairChatInteractionRepository: PairChatInteractionRepository? = null,
  private val pairChatDraftJarRepository: PairChatDraftJarRepository? = null,
  private val pelvaniaRepository: PairChatPelvaniaRepository? = null,
  private val coReadingRepository: CoReadingRepository? = null,
  private val tonePreSendRepository: TonePreSendRepository? = null,
  private val tonePreSendAttemptStore: TonePreSendAttemptStore? = null,
  private val scope: CoroutineScope,
  private val _state: MutableStateFlow<ChatUiState>,
  val state: StateFlow<ChatUiState>,
) : ViewModel() {
  private var activeThreadNextCursor: String? = null
  private var activeOutgoingOperationCount = 0
  private var readSyncJob: Job? = null
  @Volatile private var realtimeSurfaceActive = false
  private val pendingMediaDraftQueue = ArrayDeque<QueuedMediaDraft>()
  private val messageStateCommitLock = Any()

  private data class QueuedMediaDraft(
    val threadId: String,
    val draft: ChatOutgoingMediaDraft,
    val clientMessageId: String,
  )

  private fun releaseChatFailureMessage(error: Throwable, fallback: String): String {
    // Only a plain IllegalStateException wrapped by a send failure carries a user-facing message.
    val cause =
      when (error) {
        is ChatSendTextException -> error.cause
        is ChatSendMediaException -> error.cause
        else -> null
      }?.takeIf { it is IllegalStateException && it.javaClass == IllegalStateException::class.java }
    // The exact class check excludes subclasses of IllegalStateException. A null or blank message
    // falls back, and any other error is mapped by releaseUiFailureMessage.
    return if (cause is IllegalStateException) {
      cause.message?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
    } else {
      releaseUiFailureMessage(error, fallback)
    }
  }

  /**
   * Returns null when there is no current account or the thread id is blank after trimming.
   */
  private fun draftJarScope(threadId: String = _state.value.threadId): PairChatDraftJarScope? {
    val accountId = repository.currentAccountId() ?: return null
    val normalizedThreadId = threadId.trim().takeIf { it.isNotEmpty() } ?: return null
    return PairChatDraftJarScope(
      accountId = accountId,
      relationshipSpaceId = repository.currentRelationshipSpaceId(),
      threadId = normalizedThreadId,
    )
  }

  /**
   * Without a draft jar repository the result is an empty list.
   */
  private fun readDraftJarEntries(threadId: String = _state.value.threadId): List<PairChatDraftJarEntry> =
    pairChatDraftJarRepository?.readEntries(draftJarScope(threadId)).orEmpty()

  private fun normalizedNextCursor(nextCursor: String?): String? =
    nextCursor?.trim()?.takeIf { it.isNotEmpty() }

  /**
   * A blank cursor counts as the end of history.
   */
  private fun hasMoreHistory(): Boolean = !activeThreadNextCursor.isNullOrBlank()

  /**
   * Returns an already-completed Job so callers can join it without waiting. An error message
   * takes precedence over an info message, and with neither the state is left unchanged.
   */
  private fun completedJob(errorMessage: String? = null, infoMessage: String? = null): Job {
    if (errorMessage != null) {
      updateChatState { it.copy(errorMessage = errorMessage) }
    } else if (infoMessage != null) {
      updateChatState { it.copy(infoMessage = infoMessage) }
    }
    val job = Job()
    job.complete()
    return job
  }

  private fun beginOutgoingOperation() {
    activeOutgoingOperationCount += 1
  }

  /**
   * Clamped at zero so an unmatched finish cannot drive the count negative. Returns true while
   * other operations are still in flight.
   */
  private fun finishOutgoingOperation(): Boolean {
    activeOutgoingOperationCount = (activeOutgoingOperationCount - 1).coerceAtLeast(0)
    return activeOutgoingOperationCount > 0
  }

  private fun hasActiveOutgoingOperations(): Boolean = activeOutgoingOperationCount > 0

  /**
   * Only the head of the queue is considered. While it is blocked (sending, chat locked, or a
   * different thread open), the drafts behind it wait too.
   */
  private fun flushQueuedMediaDraftIfIdle() {
    val nextDraft = pendingMediaDraftQueue.firstOrNull() ?: return
    val snapshot = _state.value
    val threadId = snapshot.threadId.trim()
    if (
      snapshot.sending ||
      threadId.isBlank() ||
      threadId != nextDraft.threadId ||
      snapshot.skillState.isChatLocked
    ) {
      return
    }
    // The head is removed before sending, so a flush triggered during sendMediaDraft cannot pick
    // the same draft again.
    pendingMediaDraftQueue.removeFirst()
    logDebug(
      "flushQueuedMediaDraftIfIdle kind=${nextDraft.draft.kind} threadId=$threadId clientMessageId=${nextDraft.clientMessageId}",
    )
    sendMediaDraft(
      draft = nextDraft.draft,
      clientMessageId = nextDraft.clientMessageId,
    )
  }

  /**
   * Removes only the first match and keeps the rest in their original order. Returns false when
   * the queue is empty or nothing matches.
   */
  private fun removeQueuedMediaDraft(
    threadId: String,
    clientMessageId: String,
  ): Boolean {
    if (pendingMediaDraftQueue.isEmpty()) return false
    val remaining = ArrayDeque<QueuedMediaDraft>()
    var removed = false
    while (pendingMediaDraftQueue.isNotEmpty()) {
      val item = pendingMediaDraftQueue.removeFirst()
      if (!removed && item.threadId == threadId && item.clientMessageId == clientMessageId) {
        removed = true
      } else {
        remaining.addLast(item)
      }
    }
    pendingMediaDraftQueue.addAll(remaining)
    return removed
  }

  /**
   * Locale.ROOT keeps lowercasing independent of the device locale, so " Image " matches "image".
   */
  private fun isCancelablePendingMediaKind(kind: String): Boolean =
    kind.trim().lowercase(Locale.ROOT) in setOf("voice-note", "image", "video")

  /**
   * stopReadSync runs before the guard, so a previous sync is cancelled even when no new one
   * starts. At most one read sync is tracked at a time.
   */
  private fun enqueueVisibleReadSync(threadId: String) {
    val normalizedThreadId = threadId.trim()
    stopReadSync()
    if (!realtimeSurfaceActive || normalizedThreadId.isEmpty()) return
    val nextJob = scope.launch {
      try {
        // Items are read under the commit lock so the snapshot is not taken halfway through a
        // commit. If the visible thread has changed, nothing is synced.
        val visibleItems =
          synchronized(messageStateCommitLock) {
            _state.value.takeIf { it.threadId.trim() == normalizedThreadId }?.items
          } ?: return@launch
        if (!realtimeSurfaceActive) return@launch
        val synced = repository.syncVisibleMessagesRead(normalizedThreadId, visibleItems)
        // The surface may have closed while the repository call was suspended, so the result is
        // dropped instead of committed.
        if (!realtimeSurfaceActive) return@launch
        commitActiveThreadCandidate(synced)
      } catch (_: Exception) {
        // Read sync is best-effort; failures are ignored.
      }
    }
    readSyncJob = nextJob
  }

  /**
   * android.util.Log can throw outside a device, for example in plain JVM unit tests, so logging
   * failures are swallowed.
   */
  private fun logDebug(message: String) {
    try {
      Log.i("ChatViewModel", message)
    } catch (_: Throwable) {
    }
  }

  private suspend fun buildPendingBusyPrompt(
    error: ChatBusyDecisionRequiredException,
  ): PendingBusyPrompt {
    val currentState = _state.value
    // If the refresh fails or there is no skill repository, the busy status already in the state
    // is used.
    val refreshedSnapshot = runCatching {
      pairChatSkillRepository?.loadBusyStatusSnapshot()
    }.getOrNull()
    val partnerBusyStatus =
      refreshedSnapshot?.partnerBusyStatus ?: currentState.skillState.partnerBusyStatus
    return PendingBusyPrompt(
      decisionId = error.decision.decisionId,
      candidateKind = error.decision.candidate?.kind ?: "text",
      clientMessageId = error.clientMessageId,
      draftText = error.draftText,
      partnerBusyStatus = partnerBusyStatus,
      prompt =
        BusyPromptDescriptor(
          open = true,
          message = defaultBusyPromptText(),
          expiresAtLabel = error.decision.deadlineAt,
        ),
      allowedActions = error.decision.allowedActions.toSet(),
    )
  }

  companion object {
    fun factory(
      context: Context,
      expectedSession: NativeAuthSessionSnapshot?,
      coReadingRepository: CoReadingRepository? = null,
    ): ViewModelProvider.Factory =
      factory(
        repository = ChatRepository.fromContext(context, expectedSession),
        pairChatSkillRepository = PairChatSkillRepository.fromContext(context),
        pairChatInteractionRepository = PairChatInteractionRepository.fromContext(context),
        pairChatDraftJarRepository = PairChatDraftJarRepository.fromContext(context),
        pelvaniaRepository = PairChatPelvaniaRepository.fromContext(context),
        coReadingRepository =
          coReadingRepository ?: CoReadingRepository.fromContext(context, expectedSession),
        tonePreSendRepository = TonePreSendRepository.fromContext(context),
        tonePreSendAttemptStore = TonePreSendAttemptStore.fromContext(context),
      )

    fun factory(
      repository: ChatRepository,
      pairChatSkillRepository: PairChatSkillRepository? = null,
      pairChatInteractionRepository: PairChatInteractionRepository? = null,
      pairChatDraftJarRepository: PairChatDraftJarRepository? = null,
      pelvaniaRepository: PairChatPelvaniaRepository? = null,
      coReadingRepository: CoReadingRepository? = null,
      tonePreSendRepository: TonePreSendRepository? = null,
      tonePreSendAttemptStore: TonePreSendAttemptStore? = null,
    ): ViewModelProvider.Factory =
      object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
          // isAssignableFrom also accepts requests for a supertype of ChatViewModel. Any other
          // class fails with IllegalArgumentException.
          require(modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            "Unknown ViewModel class: ${modelClass.name}"
          }
          // The same flow backs both _state and state, so the read-only view sees every write.
          // Each created view model gets its own fresh state.
          val state = MutableStateFlow(ChatUiState())
          return ChatViewModel(
            repository = repository,
            pairChatSkillRepository = pairChatSkillRepository,
            pairChatInteractionRepository = pairChatInteractionRepository,
            pairChatDraftJarRepository = pairChatDraftJarRepository,
            pelvaniaRepository = pelvaniaRepository,
            coReadingRepository = coReadingRepository,
            tonePreSendRepository = tonePreSendRepository,
            tonePreSendAttemptStore = tonePreSendAttemptStore,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            _state = state,
            state = state,
          ) as T
        }
      }
  }

}
