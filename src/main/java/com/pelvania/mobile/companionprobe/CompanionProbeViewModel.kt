/*
 * Drives the companion probe screen: it loads a space's thread, lets the user draft and send a
 * first candidate or a reply candidate, decline or open the current turn, and talk in a reflection
 * view, publishing all of it through one StateFlow of CompanionProbeUiState. Loads started by open
 * carry a generation number, and their results are dropped once a newer open has run. User actions
 * go through launchAction, which allows one busy action at a time and turns failures into an error
 * message. Each candidate send is stored as a pending send under a per-candidate intent id with a
 * five-minute deadline; retryable failures schedule retry jobs until success or the deadline, and
 * open replays due pending sends before it chooses a thread. Writes such as creating candidates,
 * acting on turns and posting reflection messages take idempotency keys from the same store,
 * cleared only after the call returns.
 */
package com.pelvania.mobile.companionprobe

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import android.content.Context
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.time.Instant

/**
 * The dispatcher runs every coroutine this class starts; the send-intent store holds pending sends
 * and idempotency keys, process-local by default and SharedPreferences-backed when built through
 * the context factory.
 */
class CompanionProbeViewModel(
    private val repository: CompanionProbeDataSource,
    dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val sendIntentStore: CompanionProbeSendIntentStore = ProcessLocalCompanionProbeSendIntentStore(),
) : ViewModel() {
    /**
     * A private scope: SupervisorJob keeps one failed load or retry job from cancelling the
     * others, and onCleared cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(CompanionProbeUiState())
    val state: StateFlow<CompanionProbeUiState> = _state.asStateFlow()

    /**
     * The last request given to open, reused by retry; clearRouteRequest resets it, so retry then
     * does nothing.
     */
    private var currentRequest = CompanionProbeRouteRequest()
    /**
     * Bumped by each open. Coroutines capture the value when they start and drop their results
     * once it differs, so a slow load for an earlier route cannot overwrite the screen of a later
     * one.
     */
    private var loadGeneration = 0L
    private var loadJob: Job? = null
    /**
     * Scheduled retry coroutines keyed by logical intent id, "candidate-send|" plus the candidate
     * id; schedulePendingRetry keeps at most one live job per key.
     */
    private val retryJobs = mutableMapOf<String, Job>()
    /**
     * Ids of candidates whose pending send was abandoned; preparePendingSend clears their stored
     * intent once more on the next send and then removes the id.
     */
    private val newSendIntentCandidateIds = mutableSetOf<String>()
    /**
     * The reply candidate as last returned by the server. sendReplyCandidate compares the shown
     * body against it to decide whether an edited copy must be created before sending; reset by
     * beginReply and by each thread load.
     */
    private var replyCandidateBaseline: CompanionProbeCandidate? = null

    /**
     * Only records the request as pending; nothing loads until open is called with it.
     */
    fun stageRouteRequest(request: CompanionProbeRouteRequest) {
        val normalized = request.normalized()
        _state.value = _state.value.copy(pendingRouteRequest = normalized)
    }

    fun clearRouteRequest() {
        currentRequest = CompanionProbeRouteRequest()
        _state.value = _state.value.copy(
            routeRequest = CompanionProbeRouteRequest(),
            pendingRouteRequest = null,
        )
    }

    /**
     * Starts a fresh load: cancels the previous load job, bumps the generation and replaces the
     * whole UI state, so candidates, drafts and messages from the last route are dropped. The
     * thread shown is the route's thread id, else the first thread recovered from a due pending
     * send, else the first ACTIVE thread of the space; with none, loading just stops in candidate
     * mode.
     */
    fun open(request: CompanionProbeRouteRequest): Job {
        val normalized = request.normalized()
        currentRequest = normalized
        loadJob?.cancel()
        loadGeneration += 1
        val generation = loadGeneration
        val spaceId = normalized.spaceId
        // Candidate mode when the route names no thread; loadThreadInternal switches to thread
        // mode once a thread is found.
        _state.value = CompanionProbeUiState(
            screenMode = if (normalized.threadId == null) CompanionProbeScreenMode.CANDIDATE else CompanionProbeScreenMode.THREAD,
            routeRequest = normalized,
            pendingRouteRequest = null,
            spaceId = spaceId,
            replyComposerVisible = normalized.startReply,
            loading = true,
        )
        val job = scope.launch {
            runCatching {
                // Pending sends for this space are retried before any thread lookup, so a send
                // that completes now can decide which thread opens.
                val recoveredThreadIds = if (spaceId != null) recoverPendingSends(spaceId) else emptyList()
                // Checked after the suspending recovery: if open ran again meanwhile, this load
                // stops without touching state.
                if (generation != loadGeneration) return@launch
                // E.g. a route without a thread id whose recovery returns [t7, t9] opens t7; with
                // no recovered thread and no space id, threadId is null and publishReady runs.
                val threadId = normalized.threadId ?: recoveredThreadIds.firstOrNull()
                    ?: spaceId?.let { repository.listThreads(it, CompanionProbeThreadStatus.ACTIVE, 1).items.firstOrNull()?.id }
                if (threadId != null) {
                    loadThreadInternal(
                        generation = generation,
                        spaceId = spaceId,
                        threadId = threadId,
                        startReply = normalized.startReply,
                        openReflection = false,
                    )
                } else {
                    publishReady(generation)
                }
            }.onFailure { error ->
                if (error is CancellationException || generation != loadGeneration) return@launch
                publishError(generation, error.safeCompanionProbeMessage())
            }
        }
        loadJob = job
        return job
    }

    /**
     * Line breaks are stored as \n whatever the keyboard sends. Past 150 graphemes the text is
     * still kept; only an info hint is shown, and any error is cleared.
     */
    fun updateDraftBody(value: String) {
        val body = value.replace("\r\n", "\n")
        val tooLong = countCompanionProbeBodyGraphemes(body) > 150
        _state.value = _state.value.copy(
            draftBody = body,
            errorMessage = null,
            infoMessage = if (tooLong) "探探正文最多 150 字。" else null,
        )
    }

    /**
     * Edits whichever candidate is on screen, preferring the reply candidate, and does nothing if
     * neither exists. The edited copy replaces only fields that were already set, and the draft
     * mirrors its body. The server is not called here; sendReplyCandidate detects the edit against
     * replyCandidateBaseline.
     */
    fun updateReplyCandidateBody(value: String) {
        val source = _state.value.replyCandidate ?: _state.value.candidate ?: return
        val body = value.replace("\r\n", "\n")
        val tooLong = countCompanionProbeBodyGraphemes(body) > 150
        val edited = source.copy(body = body)
        _state.value = _state.value.copy(
            candidate = if (_state.value.candidate != null) edited else _state.value.candidate,
            replyCandidate = if (_state.value.replyCandidate != null) edited else _state.value.replyCandidate,
            draftBody = body,
            errorMessage = null,
            infoMessage = if (tooLong) "探探正文最多 150 字。" else null,
        )
    }

    /**
     * Opens an empty composer and drops both candidates and the baseline, so the next reply goes
     * through createReplyCandidate; the send flags are reset so no retry or new-intent prompt
     * lingers.
     */
    fun beginReply() {
        replyCandidateBaseline = null
        _state.value = _state.value.copy(
            replyComposerVisible = true,
            draftBody = "",
            candidate = null,
            replyCandidate = null,
            errorMessage = null,
            sendRetryable = false,
            sendNeedsNewIntent = false,
            infoMessage = null,
        )
    }

    /**
     * Sends the candidate already on screen, or first creates one from the draft. Preconditions
     * are checked synchronously and reported as an error with an already-completed Job. The
     * generation is taken at tap time, so the thread load after the send is dropped if another
     * route was opened meanwhile.
     */
    fun sendInitialCandidate(): Job {
        val current = _state.value
        val spaceId = current.spaceId ?: return publishImmediateError("当前关系空间不可用，无法发送探探。")
        val candidate = current.candidate
        if (candidate == null && current.draftBody.isBlank()) return publishImmediateError("先写下想传给对方的话。")
        val typedDraft = current.draftBody
        val generation = loadGeneration
        return launchAction("发送探探") {
            var sendCandidate = if (candidate != null) {
                candidate
            } else {
                // The key is stored under "candidate-create|" plus the trimmed draft; because the
                // clear below runs only after createCandidate returns, a failed create leaves that
                // entry in the store for the next try with the same text.
                val key = idempotencyKey("candidate-create", typedDraft)
                val response = repository.createCandidate(
                    spaceId = spaceId,
                    body = typedDraft,
                    idempotencyKey = key,
                )
                clearIdempotencyKey("candidate-create", typedDraft)
                // error throws IllegalStateException, which launchAction turns into the shown
                // error message.
                response.candidate ?: error("服务端未返回探探候选。")
            }
            // A newly created candidate is kept in the state so a later send reuses it. If the
            // draft changed while the request was in flight, the draft typed at tap time wins in
            // the state. The send itself uses only the candidate id, so this copy changes only
            // what is shown.
            if (candidate == null) {
                sendCandidate = sendCandidate.copy(body = typedDraft)
                _state.value = _state.value.copy(
                    candidate = sendCandidate,
                    replyCandidate = null,
                    draftBody = typedDraft,
                )
            }
            // The send is recorded in the store before the network call, so a failure leaves a
            // record that recoverPendingSends or a retry job can resume.
            val pendingSend = preparePendingSend(
                candidate = sendCandidate,
                spaceId = spaceId,
                threadId = null,
            )
            // A thrown failure is recorded, with a retry scheduled when allowed, before it is
            // rethrown for launchAction's error message.
            val sent = try {
                sendCandidateWithRecovery(pendingSend)
            } catch (error: Throwable) {
                recordPendingSendFailure(pendingSend, error)
                throw error
            }
            // True only for a completed send; false means the pending record was either
            // rescheduled or abandoned, which the flags below reflect.
            val handled = handleSendResponse(pendingSend, sent)
            if (handled) {
                sent.thread?.let { thread ->
                    loadThreadInternal(generation, spaceId, thread.id, false, false)
                } ?: run {
                    _state.value = _state.value.copy(
                        busyAction = null,
                        sendRetryable = false,
                        sendNeedsNewIntent = false,
                        infoMessage = "探探已发送，稍后会显示在这里。",
                    )
                }
            } else {
                // Retryable failures keep the same intent and show an auto-retry hint; others set
                // sendNeedsNewIntent, matching the abandoned record that makes the next send start
                // a new intent.
                _state.value = _state.value.copy(
                    busyAction = null,
                    sendRetryable = isRetryableSend(sent),
                    sendNeedsNewIntent = !isRetryableSend(sent),
                    infoMessage = sendFailureMessage(sent),
                )
            }
        }
    }

    /**
     * Asks the server to turn the draft into a reply candidate for the open thread, after opening
     * the current turn and ignoring whether that worked. The returned candidate becomes the
     * baseline for edit detection and hides the composer; a null candidate leaves an info hint
     * instead.
     */
    fun createReplyCandidate(): Job {
        val current = _state.value
        if (current.spaceId == null) return publishImmediateError("当前关系空间不可用，无法整理回复。")
        val threadId = current.threadDetail?.thread?.id ?: return publishImmediateError("探探线程已离开。")
        if (current.draftBody.isBlank()) return publishImmediateError("先写下想回复的话。")
        val typedDraft = current.draftBody
        return launchAction("整理回复") {
            ensureCurrentTurnOpened(current)
            // Keyed by thread and text, e.g. thread t1 with "ok" gives "reply-create|t1|ok", so
            // the same text in another thread gets a separate entry.
            val key = idempotencyKey("reply-create", "$threadId|$typedDraft")
            val response = repository.createReplyCandidate(
                probeThreadId = threadId,
                body = typedDraft,
                idempotencyKey = key,
            )
            clearIdempotencyKey("reply-create", "$threadId|$typedDraft")
            replyCandidateBaseline = response.candidate
            _state.value = _state.value.copy(
                replyCandidate = response.candidate,
                candidate = null,
                draftBody = response.candidate?.body.orEmpty(),
                replyComposerVisible = false,
                infoMessage = if (response.candidate == null) {
                    "回复候选暂未生成，请稍后重试。"
                } else {
                    null
                },
                sendRetryable = false,
                sendNeedsNewIntent = false,
            )
            // Uses the screen mode captured at tap time; in reflection view the timeline is
            // reloaded so the new candidate appears there.
            if (current.screenMode == CompanionProbeScreenMode.REFLECTION) {
                val timeline = repository.getReflectionTimeline(
                    probeThreadId = threadId,
                    limit = 100,
                )
                _state.value = _state.value.copy(
                    reflection = timeline.toCompanionProbeReflectionUiModel(),
                )
            }
        }
    }

    /**
     * Sends the reply candidate, or the first candidate when no reply candidate exists. The send
     * passes only a candidate id, so if a reply candidate was edited after it came from the
     * server, an edited candidate is created first and that one is sent.
     */
    fun sendReplyCandidate(): Job {
        val current = _state.value
        val candidate = current.replyCandidate ?: current.candidate ?: return publishImmediateError("没有可发送的回复候选。")
        val spaceId = current.spaceId ?: return publishImmediateError("当前关系空间不可用，无法发送回复。")
        val generation = loadGeneration
        return launchAction("发送回复") {
            ensureCurrentTurnOpened(current)
            var sendCandidate = candidate
            // Only a REPLY candidate with the baseline's id is checked, and bodies are compared
            // after normalizeCompanionProbeBody. E.g. baseline "see you" against body "see you
            // soon" differ, so a new candidate is created; bodies equal after normalization are
            // sent as is.
            if (
                candidate.candidateKind == CompanionProbeCandidateKind.REPLY &&
                replyCandidateBaseline?.id == candidate.id &&
                normalizeCompanionProbeBody(replyCandidateBaseline?.body.orEmpty()) !=
                normalizeCompanionProbeBody(candidate.body)
            ) {
                // The intent id includes the edited body, so each distinct edit gets its own
                // idempotency entry.
                val replyEditIntentId = "${candidate.id}|${candidate.body}"
                val threadId = current.threadDetail?.thread?.id
                    ?: error("探探线程已离开。")
                val key = idempotencyKey("reply-edit", replyEditIntentId)
                val edited = repository.createReplyCandidate(
                    probeThreadId = threadId,
                    body = candidate.body,
                    idempotencyKey = key,
                )
                clearIdempotencyKey("reply-edit", replyEditIntentId)
                sendCandidate = edited.candidate ?: error("服务端未返回编辑后的回复候选。")
                // The new candidate becomes the baseline, so sending again without further edits
                // does not create another copy.
                replyCandidateBaseline = sendCandidate
                _state.value = _state.value.copy(
                    replyCandidate = sendCandidate,
                    candidate = null,
                    draftBody = sendCandidate.body,
                    sendRetryable = false,
                )
            }
            val pendingSend = preparePendingSend(
                candidate = sendCandidate,
                spaceId = spaceId,
                threadId = current.threadDetail?.thread?.id,
            )
            val sent = try {
                sendCandidateWithRecovery(pendingSend)
            } catch (error: Throwable) {
                recordPendingSendFailure(pendingSend, error)
                throw error
            }
            val retryable = isRetryableSend(sent)
            val handled = handleSendResponse(pendingSend, sent)
            if (handled) {
                sent.thread?.let { thread ->
                    loadThreadInternal(generation, spaceId, thread.id, false, false)
                } ?: run {
                    _state.value = _state.value.copy(
                        busyAction = null,
                        sendRetryable = false,
                        sendNeedsNewIntent = false,
                        infoMessage = "回复已发送，稍后会显示在这里。",
                    )
                }
            } else {
                _state.value = _state.value.copy(
                    sendRetryable = retryable,
                    sendNeedsNewIntent = !retryable,
                    busyAction = null,
                    infoMessage = sendFailureMessage(sent, reply = true),
                )
            }
        }
    }

    /**
     * Declines the current turn of an ACTIVE thread and reloads it. Returns null, with no error
     * shown, when there is no turn, thread id or space, or the thread is not ACTIVE.
     */
    fun declineCurrentTurn(): Job? {
        val current = _state.value
        val turn = current.currentTurn ?: return null
        val threadId = current.threadDetail?.thread?.id ?: return null
        val spaceId = current.spaceId ?: return null
        if (current.threadDetail?.thread?.status != CompanionProbeThreadStatus.ACTIVE) return null
        val generation = loadGeneration
        return launchAction("先不回") {
            ensureCurrentTurnOpened(current)
            // One key per turn, so repeated attempts on the same turn share it until a decline
            // succeeds.
            val key = idempotencyKey("turn-decline", turn.probeTurnId)
            repository.actOnTurn(
                probeThreadId = threadId,
                probeTurnId = turn.probeTurnId,
                action = CompanionProbeTurnAction.DECLINE,
                idempotencyKey = key,
            )
            clearIdempotencyKey("turn-decline", turn.probeTurnId)
            loadThreadInternal(generation, spaceId, threadId, false, false)
        }
    }

    /**
     * Only a recipient's UNOPENED turn on an ACTIVE thread is opened; other cases return null.
     * Unlike the silent open before other actions, a failed open here becomes an error message.
     * The reload keeps the composer visibility the screen had.
     */
    fun markCurrentTurnOpened(): Job? {
        val current = _state.value
        val turn = current.currentTurn ?: return null
        val thread = current.threadDetail?.thread ?: return null
        if (
            thread.status != CompanionProbeThreadStatus.ACTIVE ||
            turn.status != CompanionProbeTurnStatus.UNOPENED ||
            turn.viewerRole != CompanionProbeTurnViewerRole.RECIPIENT
        ) return null
        val spaceId = current.spaceId ?: return null
        val generation = loadGeneration
        return launchAction("打开探探") {
            if (!ensureCurrentTurnOpened(current)) {
                error("探探卡片暂时无法打开，请稍后重试。")
            }
            loadThreadInternal(generation, spaceId, thread.id, current.replyComposerVisible, false)
        }
    }

    /**
     * Switches to reflection view after opening the current turn; a failed open stops here with an
     * error. The timeline is limited to 100 items, and its last CURRENT reply candidate becomes
     * the edit baseline.
     */
    fun openReflection(): Job? {
        val current = _state.value
        val detail = current.threadDetail ?: return null
        return launchAction("打开讨论") {
            if (!ensureCurrentTurnOpened(current)) error("探探卡片暂时无法打开，请稍后重试。")
            val timeline = repository.getReflectionTimeline(probeThreadId = detail.thread.id, limit = 100)
            replyCandidateBaseline = timeline.currentReplyCandidate()
            _state.value = _state.value.copy(
                screenMode = CompanionProbeScreenMode.REFLECTION,
                reflection = timeline.toCompanionProbeReflectionUiModel(),
                infoMessage = null,
                replyComposerVisible = false,
            )
        }
    }

    /**
     * Posts the draft to the reflection thread, then reloads the timeline. The draft is cleared
     * right after the post and before the reload, so a failed reload does not leave already-sent
     * text in the composer. A reply candidate found in the new timeline replaces the shown one and
     * the baseline; otherwise both stay.
     */
    fun sendReflectionMessage(): Job {
        val current = _state.value
        val model = current.reflection ?: return publishImmediateError("讨论页面还没有准备好。")
        if (!(model.entry.canSendMessage)) return publishImmediateError("这段探探讨论已经只读。")
        val threadId = model.entry.probeThreadId
        if (current.draftBody.isBlank()) return publishImmediateError("先写下想和联伴梳理的内容。")
        val typedDraft = current.draftBody
        return launchAction("发送消息") {
            ensureCurrentTurnOpened(current)
            val key = idempotencyKey("reflection-message", "$threadId|$typedDraft")
            repository.sendReflectionMessage(probeThreadId = threadId, text = typedDraft, idempotencyKey = key)
            clearIdempotencyKey("reflection-message", "$threadId|$typedDraft")
            _state.value = _state.value.copy(draftBody = "", infoMessage = null)
            val timeline = repository.getReflectionTimeline(probeThreadId = threadId, limit = 100)
            val candidate = timeline.currentReplyCandidate()
            if (candidate != null) replyCandidateBaseline = candidate
            _state.value = _state.value.copy(
                reflection = timeline.toCompanionProbeReflectionUiModel(),
                replyCandidate = candidate ?: _state.value.replyCandidate,
                busyAction = null,
                errorMessage = null,
            )
        }
    }

    /**
     * Replays this space's stored pending sends: expired ones are abandoned, ones not yet due get
     * a retry job, and due ones are sent now. Returns the distinct thread ids of sends that
     * completed with a thread. Cancellation is rethrown so a newer open stops the replay; other
     * failures are recorded per send, so one failing record does not stop the rest.
     */
    private suspend fun recoverPendingSends(spaceId: String): List<String> {
        val recovered = mutableListOf<String>()
        val now = System.currentTimeMillis()
        sendIntentStore.readPending(spaceId).forEach { pending ->
            if (pending.retryDeadlineAtEpochMs <= now) {
                abandonPendingSend(pending)
                return@forEach
            }
            // E.g. deadline now + 120,000 and next attempt now + 20,000: left to a retry job that
            // fires in 20 seconds.
            if (pending.nextAttemptAtEpochMs > now) {
                schedulePendingRetry(pending)
                return@forEach
            }
            try {
                val sent = sendCandidateWithRecovery(pending)
                if (handleSendResponse(pending, sent)) {
                    sent.thread?.id?.let { recovered.add(it) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                recordPendingSendFailure(pending, error)
            }
        }
        return recovered.distinct()
    }

    /**
     * Returns null on any failure except cancellation, which is rethrown.
     */
    private suspend fun loadRecoverableCandidate(candidateId: String): CompanionProbeCandidate? =
        runCatching { repository.getCandidate(candidateId).candidate }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                null
            }

    /**
     * Returns the pending-send record for this candidate, reusing a live one or creating a new
     * one, and stores it before the caller sends. A scheduled retry for the same intent is
     * cancelled first so it cannot send alongside this manual attempt.
     */
    private fun preparePendingSend(
        candidate: CompanionProbeCandidate,
        spaceId: String,
        threadId: String?,
    ): CompanionProbePendingSend {
        val logicalIntentId = "candidate-send|${candidate.id}"
        retryJobs.remove(logicalIntentId)?.cancel()
        if (candidate.id in newSendIntentCandidateIds) {
            sendIntentStore.clearPending(logicalIntentId)
            sendIntentStore.clear(logicalIntentId)
            newSendIntentCandidateIds.remove(candidate.id)
        }
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        val existing = sendIntentStore.readPending(spaceId).firstOrNull {
            it.logicalIntentId == logicalIntentId && it.candidateId == candidate.id
        }
        // A live record keeps its idempotency key, attempt count and deadline; only the thread id,
        // when given, and the next attempt time change. The deadline is not extended, so repeated
        // manual sends cannot stretch the five-minute window.
        if (existing != null && existing.retryDeadlineAtEpochMs > now) {
            val resolvedThreadId = threadId?.trim()?.takeUnless(String::isEmpty) ?: existing.threadId
            val refreshed = existing.copy(
                threadId = resolvedThreadId,
                nextAttemptAtEpochMs = now,
            )
            sendIntentStore.upsertPending(refreshed)
            return refreshed
        }
        // An expired record is removed together with its key before the new record asks the store
        // for a key.
        if (existing != null) {
            sendIntentStore.clearPending(logicalIntentId)
            sendIntentStore.clear(logicalIntentId)
        }
        // The deadline is five minutes out: now = 1,000 gives retryDeadlineAtEpochMs = 301,000 and
        // nextAttemptAtEpochMs = 1,000. Blank thread ids are stored as null.
        val pending = CompanionProbePendingSend(
            logicalIntentId = logicalIntentId,
            candidateId = candidate.id,
            spaceId = spaceId,
            threadId = threadId?.trim()?.takeUnless(String::isEmpty),
            idempotencyKey = sendIntentStore.getOrCreate(logicalIntentId),
            retryDeadlineAtEpochMs = now + 300_000L,
            nextAttemptAtEpochMs = now,
        )
        sendIntentStore.upsertPending(pending)
        return pending
    }

    /**
     * With a send intent id from an earlier response, the server is asked to resend that intent;
     * otherwise the candidate is sent. Both paths reuse the record's idempotency key.
     */
    private suspend fun sendCandidateWithRecovery(
        pending: CompanionProbePendingSend,
    ): CompanionProbeSendResponse = pending.sendIntentId?.let { sendIntentId ->
        try {
            repository.resendSendIntent(sendIntentId = sendIntentId, idempotencyKey = pending.idempotencyKey)
        } catch (_: UnsupportedOperationException) {
            // Resending is not supported by this source; send the candidate directly instead.
            repository.sendCandidate(pending.candidateId, pending.idempotencyKey)
        }
    } ?: repository.sendCandidate(pending.candidateId, pending.idempotencyKey)

    /**
     * Returns true only when the response has no failure and either carries a thread or reports
     * SUCCEEDED; the record, its key and any retry job are then removed. A retryable response
     * updates the record and schedules a retry; anything else abandons it. Both non-success paths
     * return false.
     */
    private fun handleSendResponse(
        pending: CompanionProbePendingSend,
        response: CompanionProbeSendResponse,
    ): Boolean {
        if (response.failure == null &&
            (response.thread != null || response.sendIntent.status == CompanionProbeSendIntentStatus.SUCCEEDED)
        ) {
            retryJobs.remove(pending.logicalIntentId)?.cancel()
            sendIntentStore.clearPending(pending.logicalIntentId)
            sendIntentStore.clear(pending.logicalIntentId)
            return true
        }
        if (isRetryableSend(response)) {
            val now = System.currentTimeMillis().coerceAtLeast(1L)
            // A server deadline counts only if it parses and lies in the future, and the minOf
            // below never lets it move the local deadline later.
            val responseDeadline = response.sendIntent.retryDeadlineAt
                .toEpochMsOrNull()
                ?.takeIf { it > now }
                ?: pending.retryDeadlineAtEpochMs
            val boundedDeadline = minOf(
                pending.retryDeadlineAtEpochMs,
                responseDeadline,
            )
            if (boundedDeadline <= now) {
                abandonPendingSend(pending)
                return false
            }
            val responseNextAt = response.sendIntent.nextAttemptAt
                ?.toEpochMsOrNull()
                ?.takeIf { it > now } ?: 0L
            // E.g. now = 10,000, local deadline 300,000, server deadline 200,000 and no server
            // next time: deadline 200,000, next attempt max(40,000, 0) = 40,000. A server next
            // time of 60,000 gives 60,000; the result is always capped at the deadline.
            val nextAt = minOf(
                boundedDeadline,
                maxOf(now + 30_000L, responseNextAt),
            )
            // The higher count wins, so the local attempt count never goes down and a higher
            // server count is kept.
            val attempts = maxOf(pending.attemptCount, response.sendIntent.attemptCount)
            // Keeping the send intent id makes the next retry ask the server to resend that same
            // intent.
            val updated = pending.copy(
                retryDeadlineAtEpochMs = boundedDeadline,
                nextAttemptAtEpochMs = nextAt,
                attemptCount = attempts,
                sendIntentId = response.sendIntent.id,
                status = response.sendIntent.status,
                lastFailureCode = response.failure?.code,
            )
            sendIntentStore.upsertPending(updated)
            schedulePendingRetry(updated)
        } else {
            abandonPendingSend(pending)
        }
        return false
    }

    /**
     * Argument and contract errors are treated as final and abandon the send. Other errors within
     * the deadline add an attempt, mark the record FAILED with the exception's class name and
     * retry at most 30 seconds later; e.g. now = 50,000 and deadline 70,000 give a next attempt at
     * min(70,000, 80,000) = 70,000.
     */
    private fun recordPendingSendFailure(pending: CompanionProbePendingSend, error: Throwable) {
        if (error is IllegalArgumentException || error is CompanionProbeContractException) {
            abandonPendingSend(pending)
            return
        }
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        if (pending.retryDeadlineAtEpochMs <= now) {
            abandonPendingSend(pending)
            return
        }
        val updated = pending.copy(
            attemptCount = pending.attemptCount + 1,
            nextAttemptAtEpochMs = minOf(
                pending.retryDeadlineAtEpochMs,
                now + 30_000L,
            ),
            status = CompanionProbeSendIntentStatus.FAILED,
            lastFailureCode = error::class.simpleName,
        )
        sendIntentStore.upsertPending(updated)
        schedulePendingRetry(updated)
    }

    /**
     * Removes every trace of the intent: its retry job, pending record and stored key.
     */
    private fun abandonPendingSend(pending: CompanionProbePendingSend) {
        retryJobs.remove(pending.logicalIntentId)?.cancel()
        sendIntentStore.clearPending(pending.logicalIntentId)
        sendIntentStore.clear(pending.logicalIntentId)
        // The next send of this candidate starts over with a fresh send intent.
        newSendIntentCandidateIds.add(pending.candidateId)
    }

    /**
     * Schedules one delayed attempt unless a job for the same intent is still live. The wait is
     * capped at 30 seconds; on waking the job rereads the stored record, so changes or removals
     * made meanwhile are honored, and a still-future next time just schedules another wait. E.g. a
     * next attempt 45 seconds away means waking after 30 seconds, then waiting 15 more.
     */
    private fun schedulePendingRetry(pending: CompanionProbePendingSend) {
        if (retryJobs[pending.logicalIntentId]?.isActive == true) return
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        if (pending.retryDeadlineAtEpochMs <= now) {
            abandonPendingSend(pending)
            return
        }
        val delayMillis = (pending.nextAttemptAtEpochMs - now)
            .coerceAtLeast(0L)
            .coerceAtMost(30_000L)
        retryJobs[pending.logicalIntentId] = scope.launch {
            // The job drops its own map entry once its delay ends, so the reschedule calls made
            // from inside it (directly or through handleSendResponse and recordPendingSendFailure)
            // are not turned away by the isActive check above.
            try {
                delay(delayMillis)
                retryJobs.remove(pending.logicalIntentId)
                val latest = sendIntentStore.readPending(pending.spaceId)
                    .firstOrNull { it.logicalIntentId == pending.logicalIntentId } ?: return@launch
                val currentTime = System.currentTimeMillis()
                if (latest.retryDeadlineAtEpochMs <= currentTime) {
                    abandonPendingSend(latest)
                    return@launch
                }
                if (latest.nextAttemptAtEpochMs > currentTime) {
                    schedulePendingRetry(latest)
                    return@launch
                }
                val response = sendCandidateWithRecovery(latest)
                if (handleSendResponse(latest, response)) {
                    val state = _state.value
                    // After success the screen changes only if it still shows the same space and
                    // the same candidate; otherwise the send completes without touching state.
                    if (state.spaceId != latest.spaceId) return@launch
                    if (
                        state.candidate?.id != latest.candidateId &&
                        state.replyCandidate?.id != latest.candidateId
                    ) return@launch
                    _state.value = state.copy(
                        sendRetryable = false,
                        sendNeedsNewIntent = false,
                        infoMessage = null,
                    )
                    // The current generation is read here, not captured, because this job can
                    // outlive the open that scheduled it.
                    response.thread?.let { thread ->
                        loadThreadInternal(loadGeneration, latest.spaceId, thread.id, false, false)
                    }
                } else if (isRetryableSend(response)) {
                    _state.value = _state.value.copy(
                        sendRetryable = true,
                        infoMessage = "发送暂时失败，应用会自动重试。",
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The failure is recorded against the latest stored record, not the captured one,
                // so attempt counts added meanwhile are kept.
                sendIntentStore.readPending(pending.spaceId)
                    .firstOrNull { it.logicalIntentId == pending.logicalIntentId }
                    ?.let { recordPendingSendFailure(it, error) }
            }
        }
    }

    /**
     * SENDING is treated like a retryable failure, so the same intent is tried again rather than
     * abandoned.
     */
    private fun isRetryableSend(response: CompanionProbeSendResponse): Boolean =
        response.failure?.retryable == true ||
            response.sendIntent.status == CompanionProbeSendIntentStatus.SENDING

    /**
     * Picks one of four texts: auto-retry or new-intent wording, for a first send or a reply,
     * matching the flags the callers set.
     */
    private fun sendFailureMessage(
        response: CompanionProbeSendResponse,
        reply: Boolean = false,
    ): String = if (isRetryableSend(response)) {
        if (reply) {
            "回复暂时失败，应用会自动重试；也可以稍后重新发送。"
        } else {
            "发送暂时失败，应用会自动重试；也可以稍后重新发送。"
        }
    } else if (reply) {
        "回复发送失败，点击重新发送会创建新的发送意图。"
    } else {
        "探探发送失败，点击重新发送会创建新的发送意图。"
    }

    /**
     * Opens the current turn before an action when it is an UNOPENED turn of an ACTIVE thread and
     * the viewer is its RECIPIENT. Returns true when nothing needs opening or the open succeeds,
     * false on any other failure; cancellation is rethrown. Callers decide whether false stops
     * them.
     */
    private suspend fun ensureCurrentTurnOpened(current: CompanionProbeUiState): Boolean {
        val turn = current.currentTurn ?: return true
        val thread = current.threadDetail?.thread ?: return true
        if (
            thread.status != CompanionProbeThreadStatus.ACTIVE ||
            turn.status != CompanionProbeTurnStatus.UNOPENED ||
            turn.viewerRole != CompanionProbeTurnViewerRole.RECIPIENT
        ) {
            return true
        }
        return try {
            val key = idempotencyKey("turn-open", turn.probeTurnId)
            repository.openTurn(thread.id, turn.probeTurnId, key)
            clearIdempotencyKey("turn-open", turn.probeTurnId)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            false
        }
    }

    /**
     * Reopens the last route; returns null and does nothing when that route had no space id.
     */
    fun retry(): Job? = currentRequest.spaceId?.let { open(currentRequest) }

    /**
     * Loads a thread and shows it in thread mode, dropping the result if the generation changed
     * during the fetch. The composer shows when startReply is set, or when the thread is ACTIVE
     * and its current turn awaits action from the viewer as RECIPIENT. Candidates, reflection and
     * the edit baseline are reset, and a thread that is not ACTIVE gets a read-only hint.
     */
    private suspend fun loadThreadInternal(
        generation: Long,
        spaceId: String?,
        threadId: String,
        startReply: Boolean,
        openReflection: Boolean,
    ) {
        val detail = repository.getThread(threadId)
        if (generation != loadGeneration) return
        // The current turn is found by id among the thread's turns; no match gives null, which
        // hides the composer unless startReply is set.
        val currentTurn = detail.turns.firstOrNull { it.probeTurnId == detail.thread.currentTurnId }
        val canReply = startReply || (
            detail.thread.status == CompanionProbeThreadStatus.ACTIVE &&
                detail.thread.currentTurnId != null &&
                currentTurn?.status == CompanionProbeTurnStatus.AWAITING_ACTION &&
                currentTurn.viewerRole == CompanionProbeTurnViewerRole.RECIPIENT
            )
        replyCandidateBaseline = null
        _state.value = _state.value.copy(
            screenMode = CompanionProbeScreenMode.THREAD,
            threadDetail = detail,
            spaceId = spaceId,
            replyComposerVisible = canReply,
            candidate = null,
            replyCandidate = null,
            reflection = null,
            loading = false,
            busyAction = null,
            sendRetryable = false,
            sendNeedsNewIntent = false,
            errorMessage = null,
            infoMessage = if (detail.thread.status == CompanionProbeThreadStatus.ACTIVE) {
                null
            } else {
                "探探已结束，历史仅供查看。"
            },
        )
        // Runs after the thread state is published with busyAction cleared, so launchAction inside
        // openReflection is not turned away.
        if (openReflection) this.openReflection()
    }

    /**
     * Runs at most one user action at a time: while one is busy, a new call returns an
     * already-completed Job and its block never runs. The label marks the busy action until the
     * block ends; any failure except cancellation becomes the error message.
     */
    private fun launchAction(label: String, block: suspend () -> Unit): Job {
        if (_state.value.busyAction != null) {
            return Job().also { it.complete() }
        }
        // Messages from the previous action are cleared before the new one starts.
        _state.value = _state.value.copy(loading = false, busyAction = label, errorMessage = null, infoMessage = null)
        return scope.launch {
            try {
                block()
                _state.value = _state.value.copy(busyAction = null)
            } catch (error: CancellationException) {
                _state.value = _state.value.copy(busyAction = null)
                throw error
            } catch (error: Throwable) {
                _state.value = _state.value.copy(busyAction = null, errorMessage = error.safeCompanionProbeMessage())
            }
        }
    }

    /**
     * Ignored for a stale generation, so a superseded load cannot end the newer load's spinner.
     */
    private fun publishReady(generation: Long) {
        if (generation == loadGeneration) {
            _state.value = _state.value.copy(loading = false, errorMessage = null)
        }
    }

    private fun publishError(generation: Long, message: String) {
        if (generation == loadGeneration) {
            _state.value = _state.value.copy(loading = false, busyAction = null, errorMessage = message)
        }
    }

    /**
     * Reports a failed precondition without starting work; the completed Job fits the Job return
     * type of the action methods.
     */
    private fun publishImmediateError(message: String): Job {
        _state.value = _state.value.copy(errorMessage = message)
        return Job().also { it.complete() }
    }

    /**
     * The store key is the operation name and trimmed intent id joined by "|"; e.g.
     * ("turn-decline", " 42 ") becomes "turn-decline|42". clearIdempotencyKey must build the same
     * string.
     */
    private fun idempotencyKey(operation: String, intentId: String): String =
        sendIntentStore.getOrCreate("$operation|${intentId.trim()}")

    private fun clearIdempotencyKey(operation: String, intentId: String) {
        sendIntentStore.clear("$operation|${intentId.trim()}")
    }

    /**
     * Cancels the load, every retry job and the scope itself; pending records are left in the
     * store, where a later open of the same space can find them through recoverPendingSends.
     */
    override fun onCleared() {
        loadJob?.cancel()
        retryJobs.values.forEach(Job::cancel)
        retryJobs.clear()
        scope.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Builds the view model with the context's repository and the SharedPreferences-backed
         * intent store instead of the process-local default.
         */
        fun factory(context: Context): ViewModelProvider.Factory =
            factory(
                repository = CompanionProbeRepository.fromContext(context),
                sendIntentStore = SharedPreferencesCompanionProbeSendIntentStore.fromContext(context),
            )

        fun factory(
            repository: CompanionProbeDataSource,
            dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
            sendIntentStore: CompanionProbeSendIntentStore = ProcessLocalCompanionProbeSendIntentStore(),
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked: this factory returns CompanionProbeViewModel whatever
                // class is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CompanionProbeViewModel(repository, dispatcher, sendIntentStore) as T
            }
    }
}


/**
 * Scans the timeline in order and returns the last REPLY candidate with CURRENT status, or null if
 * there is none.
 */
private fun CompanionProbeReflectionTimelineResponse.currentReplyCandidate(): CompanionProbeCandidate? =
    items
        .asSequence()
        .mapNotNull { it.candidate }
        .filter {
            it.candidateKind == CompanionProbeCandidateKind.REPLY &&
                it.status == CompanionProbeCandidateStatus.CURRENT
        }
        .lastOrNull()

/**
 * 5 × 60 × 1000 = 300,000 ms, five minutes.
 */
private const val COMPANION_PROBE_SEND_RETRY_WINDOW_MS = 5 * 60 * 1000L

private const val COMPANION_PROBE_SEND_RETRY_BACKOFF_MS = 30_000L

/**
 * Parses ISO-8601 instant text after trimming; any parse failure gives null instead of throwing.
 */
private fun String.toEpochMsOrNull(): Long? = runCatching { Instant.parse(trim()).toEpochMilli() }.getOrNull()

/**
 * Trims both ids and turns blank ones into null, e.g. "  " becomes null and " t1 " becomes "t1".
 */
private fun CompanionProbeRouteRequest.normalized(): CompanionProbeRouteRequest = copy(
    spaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() },
    threadId = threadId?.trim()?.takeIf { it.isNotEmpty() },
)

/**
 * A failure without a message gets a general retry hint.
 */
private fun Throwable.safeCompanionProbeMessage(): String =
    message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试。"
