/*
 * Holds the contract screen's state in one StateFlow and updates it from coroutines that call a
 * PelvaniaContractDataSource. load and refresh fetch the snapshot. Task commands go through
 * executeCommand, which merges each returned task and invitation into the snapshot with
 * withCommandResult. The draw flow moves drawState through Preparing, a ready state, Committing or
 * Animating, and Revealed; it requires that order of calls, and each step checks the current state
 * before it acts. Every background call runs through launchSafely, which turns a failure into
 * feedback via publishFailure but lets cancellation pass. The file ends with helpers that build a
 * fixed list of debug tasks relative to a given instant.
 */
package com.pelvania.mobile.plan

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Exposes a read-only view of the screen state and reports each outcome through feedbackMessage
 * rather than by throwing. The one exception is chooseDrawCard, which throws when given a bad
 * slot.
 */
class PelvaniaContractViewModel(
    internal val dataSource: PelvaniaContractDataSource,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val fallbackCardFaceCatalog: List<PelvaniaContractCardFace> = standardPelvaniaContractCardFaceCatalog(),
) : ViewModel() {
    /**
     * The SupervisorJob means one failing child coroutine does not cancel its siblings or the
     * scope. onCleared cancels all of them at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Every method reads the current value and writes back a copy, so each update replaces the
     * whole state object.
     */
    internal val _state = MutableStateFlow(PelvaniaContractUiState())
    val state: StateFlow<PelvaniaContractUiState> = _state.asStateFlow()

    /**
     * Holds only the newest load so that a later load can cancel it. The completion handler in
     * load clears it again.
     */
    private var loadJob: Job? = null
    /**
     * These fields keep the arguments of the last load call so refresh can repeat it. Before the
     * first load they are false and null.
     */
    private var latestRelationshipBound = false
    private var latestRelationshipScopeIdentity: String? = null
    private var latestAccountId: String? = null
    private var latestDisplayName: String? = null
    private var latestCounterpartyDisplayName: String? = null
    internal var previousTrackFingerprint: String? = null
    internal var previousTrackBatchFingerprint: String? = null

    /**
     * Loads the contract snapshot from the data source.
     */
    fun load(
        relationshipBound: Boolean,
        currentAccountId: String?,
        currentDisplayName: String?,
        counterpartyDisplayName: String?,
        relationshipScopeIdentity: String? = null,
    ): Job {
        // The arguments are stored before any work starts, so a refresh issued while this load is
        // still running repeats these same values.
        latestRelationshipBound = relationshipBound
        // Blank or whitespace-only scope identities are stored as null. For example, " " becomes
        // null and " r1 " becomes "r1".
        latestRelationshipScopeIdentity = relationshipScopeIdentity
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        latestAccountId = currentAccountId
        latestDisplayName = currentDisplayName
        latestCounterpartyDisplayName = counterpartyDisplayName
        // Cancelling the previous load keeps an older, slower response from overwriting a newer
        // snapshot. The cancelled job ends through launchSafely's rethrow, so it posts no failure
        // feedback.
        loadJob?.cancel()
        _state.value = _state.value.copy(loading = true)
        // The variable is declared lateinit so the completion handler can compare against this
        // exact job instance after launchSafely returns it.
        lateinit var job: Job
        job = launchSafely {
            // The data source receives empty strings in place of null ids and names. The nullable
            // originals are passed on unchanged to withDebugInventory.
            val snapshot = dataSource.load(
                relationshipBound = relationshipBound,
                currentAccountId = currentAccountId.orEmpty(),
                currentDisplayName = currentDisplayName.orEmpty(),
                counterpartyDisplayName = counterpartyDisplayName.orEmpty(),
            )
                .withDebugInventory(
                    currentAccountId = currentAccountId,
                    currentDisplayName = currentDisplayName,
                    counterpartyDisplayName = counterpartyDisplayName,
                )
            // A successful load also clears any pending feedback message.
            _state.value = _state.value.copy(snapshot = snapshot, loading = false, feedbackMessage = null)
        }
        loadJob = job
        // The field is cleared only if it still points at this job. Suppose load A is followed by
        // load B. B cancels A, and when A's handler runs, loadJob is B, so B stays tracked.
        job.invokeOnCompletion { if (loadJob === job) loadJob = null }
        return job
    }

    /**
     * Repeats the last load with the stored arguments, including the trimmed scope identity.
     */
    fun refresh(): Job = load(
        relationshipBound = latestRelationshipBound,
        currentAccountId = latestAccountId,
        currentDisplayName = latestDisplayName,
        counterpartyDisplayName = latestCounterpartyDisplayName,
        relationshipScopeIdentity = latestRelationshipScopeIdentity,
    )

    fun clearFeedback() {
        _state.value = _state.value.copy(feedbackMessage = null)
    }

    /**
     * Only posts a feedback message and starts no draw.
     */
    fun prepareDebugDraw(): Job {
        publishFeedback("调试抽奖仅在 Debug 版本可用")
        return completedJob()
    }

    /**
     * Returns an empty job when the task id is blank or the participant mode cannot be worked out.
     * In both cases the reason goes into the state instead of being thrown.
     */
    fun prepareDraw(taskId: String, participantMode: PelvaniaContractParticipantMode? = null): Job {
        val normalizedTaskId = taskId.trim()
        if (normalizedTaskId.isEmpty()) {
            publishFeedback("没有找到需要抽卡的契约")
            return completedJob()
        }
        // An explicit mode wins. Otherwise the first task with a matching id is taken, searching
        // active tasks before completed ones.
        val resolvedParticipantMode = participantMode
            ?: (_state.value.snapshot.activeTasks + _state.value.snapshot.completedTasks)
                .firstOrNull { it.id == normalizedTaskId }
                ?.participantMode
        // An unknown mode sets both a feedback message and an Error draw state, so the draw UI can
        // show the failure as well.
        if (resolvedParticipantMode == null) {
            _state.value = _state.value.copy(
                feedbackMessage = "无法确认任务参与范围，请刷新后重试",
                drawState = PelvaniaContractDrawState.Error(
                    "无法确认任务参与范围，请刷新后重试",
                ),
            )
            return completedJob()
        }
        // The preview shows the snapshot's faces as they are, even when that list is empty. For
        // example, with no faces the preview is empty, while the background step receives
        // fallbackCardFaceCatalog.
        val cardFaces = _state.value.snapshot.cardFaces
        _state.value = _state.value.copy(
            drawState = PelvaniaContractDrawState.Preparing(
                taskId = normalizedTaskId,
                previewCards = cardFaces,
            ),
        )
        val job = launchSafely {
            prepareDraw(resolvedParticipantMode, normalizedTaskId, cardFaces.ifEmpty { fallbackCardFaceCatalog })
        }
        // Handles a job that ends with a failure other than cancellation by putting the same
        // message into both feedback and an Error draw state.
        job.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException) {
                _state.value = _state.value.copy(
                    feedbackMessage = cause.userFacingMessage(),
                    drawState = PelvaniaContractDrawState.Error(cause.userFacingMessage()),
                )
            }
        }
        return job
    }

    /**
     * Does nothing unless the draw is in the Ready state. Calling it twice, or before preparation
     * finishes, is harmless.
     */
    fun startDrawAnimation() {
        val current = _state.value.drawState as? PelvaniaContractDrawState.Ready ?: return
        _state.value = _state.value.copy(
            drawState = PelvaniaContractDrawState.Animating(current.preparation),
        )
    }

    /**
     * Returns an empty job unless the draw is in ReadyToChoose, so a repeated tap after the first
     * choice has no effect.
     */
    fun chooseDrawCard(cardBackSlot: Int): Job {
        val currentState = _state.value.drawState
        val ready = currentState as? PelvaniaContractDrawState.ReadyToChoose ?: return completedJob()
        // This check runs on the caller's thread, outside launchSafely. A slot such as 0 or 7
        // therefore throws IllegalArgumentException to the caller instead of becoming feedback.
        require(cardBackSlot in 1..6) { "cardBackSlot must be between 1 and 6" }
        val debugPreparation = ready.debugPreparation
        // A debug preparation skips the data source entirely and goes straight to Animating with
        // the chosen slot.
        if (debugPreparation != null) {
            _state.value = _state.value.copy(
                feedbackMessage = null,
                drawState = PelvaniaContractDrawState.Animating(
                    preparation = debugPreparation,
                    cardBackSlot = cardBackSlot,
                ),
            )
            return completedJob()
        }
        // Committing is set before the coroutine starts. A second call in the meantime then sees a
        // state that is not ReadyToChoose and returns early.
        _state.value = _state.value.copy(
            feedbackMessage = null,
            drawState = PelvaniaContractDrawState.Committing(
                taskId = ready.taskId,
                rewardClaimId = ready.rewardClaimId,
                cardBackSlot = cardBackSlot,
                participantMode = ready.participantMode,
            ),
        )
        val job = launchSafely {
            drawAndAnimateCard(ready, cardBackSlot)
        }
        job.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException) {
                _state.value = _state.value.copy(
                    feedbackMessage = cause.userFacingMessage(),
                    drawState = PelvaniaContractDrawState.Error(cause.userFacingMessage()),
                )
            }
        }
        return job
    }

    /** Reveals the already committed result. */
    fun finishDrawAnimation(preparation: PelvaniaContractDrawPreparation): Job {
        // The debug path looks up a built-in card by face id. The asset is null when no card
        // matches, and no refresh follows.
        if (preparation.isDebugOnly) {
            val debugCard = debugPelvaniaContractAssetCards().firstOrNull {
                it.cardFaceId == preparation.targetCardFaceId
            }
            _state.value = _state.value.copy(
                feedbackMessage = null,
                drawState = PelvaniaContractDrawState.Revealed(
                    preparation = preparation,
                    asset = debugCard,
                ),
            )
            return completedJob()
        }
        // A non-debug reveal requires that the current Animating state already carries the
        // committed result.
        val result = ((_state.value.drawState as? PelvaniaContractDrawState.Animating)?.committedResult)
            ?: run {
                _state.value = _state.value.copy(
                    drawState = PelvaniaContractDrawState.Error("抽卡结果还没准备好，请重新选择卡背"),
                )
                return completedJob()
            }
        _state.value = _state.value.copy(
            feedbackMessage = null,
            drawState = PelvaniaContractDrawState.Revealed(
                preparation = preparation,
                asset = result.asset,
                committedResult = result,
            ),
        )
        // Returns the refresh job, so the snapshot reloads after the reveal and reflects the
        // reward that was committed.
        return refresh()
    }

    fun closeDraw() {
        _state.value = _state.value.copy(drawState = PelvaniaContractDrawState.Idle)
    }

    /**
     * Uses the same lookup as prepareDraw: the id is trimmed, active tasks are searched before
     * completed ones, and null is returned for a blank or unknown id.
     */
    fun participantModeForTask(taskId: String): PelvaniaContractParticipantMode? {
        val normalizedTaskId = taskId.trim()
        if (normalizedTaskId.isEmpty()) return null
        return (_state.value.snapshot.activeTasks + _state.value.snapshot.completedTasks)
            .firstOrNull { it.id == normalizedTaskId }
            ?.participantMode
    }

    /**
     * Returns an empty job for a blank id, or when the matching asset uses its bundled copy. Only
     * other ids reach the data source.
     */
    fun loadCardDetail(cardDesignId: String): Job {
        val normalizedCardId = cardDesignId.trim()
        if (normalizedCardId.isEmpty()) {
            _state.value = _state.value.copy(
                feedbackMessage = "没有找到需要查看的资产卡",
                cardDetailError = "没有找到需要查看的资产卡",
            )
            return completedJob()
        }
        // When a matching asset is marked to use the bundled copy, the detail state is cleared and
        // no fetch starts. cardDetail then stays null, with no error.
        val localCard = _state.value.snapshot.assets
            .firstOrNull { it.cardFaceId == normalizedCardId && it.useBundledCopyFallback }
        if (localCard != null) {
            _state.value = _state.value.copy(
                feedbackMessage = null,
                cardDetailLoading = false,
                cardDetail = null,
                cardDetailError = null,
            )
            return completedJob()
        }
        // The old detail is cleared before the fetch so the UI never shows the previous card's
        // detail while the new one loads.
        _state.value = _state.value.copy(
            feedbackMessage = null,
            cardDetailLoading = true,
            cardDetail = null,
            cardDetailError = null,
        )
        return launchSafely {
            val detail = dataSource.getCard(normalizedCardId)
            _state.value = _state.value.copy(
                cardDetail = detail,
                cardDetailLoading = false,
                cardDetailError = null,
            )
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause != null && cause !is CancellationException) {
                    _state.value = _state.value.copy(
                        cardDetailLoading = false,
                        cardDetailError = cause.userFacingMessage(),
                        feedbackMessage = cause.userFacingMessage(),
                    )
                }
            }
        }
    }

    /**
     * Three checks run in order, and the first one that fails posts its message and returns an
     * empty job. The first compares the active slot count with its limit; a count of 5 against a
     * limit of 5 is rejected. The second rejects any availability other than null or "claimable".
     * The third rejects a dual template when no relationship is bound.
     */
    fun createTask(template: PelvaniaContractTaskTemplate): Job {
        val snapshot = _state.value.snapshot
        if (snapshot.activeSlotCount >= snapshot.activeSlotLimit) {
            publishFeedback("已经有 5 个进行中的任务，请先完成现有任务，或放弃单人任务/申请终止双人任务，再领取新任务")
            return completedJob()
        }
        if (template.availability != null && template.availability != "claimable") {
            publishFeedback("这份任务暂时无法领取")
            return completedJob()
        }
        if (template.participantMode == PelvaniaContractParticipantMode.DUAL && !latestRelationshipBound) {
            publishFeedback("双人契约需要先绑定关系")
            return completedJob()
        }
        // The success message depends on the participant mode. The relationship flag passed to the
        // data source is the one stored by the last load.
        return executeCommand(
            if (template.participantMode == PelvaniaContractParticipantMode.DUAL) {
                "邀请已发送，等待对方确认"
            } else {
                "领取请求已发送"
            },
        ) { dataSource.createTask(template, latestRelationshipBound) }
    }

    /**
     * Handles a route request that targets a contract invitation, termination request or task.
     */
    fun handleRouteRequest(request: PelvaniaContractRouteRequest): Job {
        // The action is compared in trimmed lowercase form, so only its substrings decide the
        // fallbacks below.
        val action = request.contractAction.orEmpty().trim().lowercase()
        // Without an explicit invitation id, the trimmed task id is used when the action mentions
        // "invitation". For example, action "Accept_Invitation" with taskId " t1 " yields
        // invitationId "t1".
        val invitationId = request.invitationId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: request.taskId?.trim()?.takeIf { action.contains("invitation") }
        // The termination request id follows the same rule with the substring "termination", so an
        // action can supply the task id as both.
        val terminationRequestId = request.terminationRequestId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: request.taskId?.trim()?.takeIf { action.contains("termination") }
        val taskId = request.taskId?.trim()?.takeIf { it.isNotEmpty() }
        // A request that carries none of the three ids is ignored and never touches the state.
        if (invitationId == null && terminationRequestId == null && taskId == null) return completedJob()
        return launchSafely {
            // A named action (accept/reject, confirm/cancel, request termination) is carried out;
            // otherwise an invitation takes precedence, so at most one of the two is fetched.
            handleRouteRequest(action, invitationId, taskId, terminationRequestId, request)
            // Only requests that carry a task id trigger a refresh once the handling finishes.
            if (taskId != null) refresh()
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause != null && cause !is CancellationException) {
                    _state.value = _state.value.copy(feedbackMessage = cause.userFacingMessage())
                }
            }
        }
    }

    /**
     * A blank task id makes requireNotBlank throw inside the command. launchSafely then catches
     * it, and publishFailure clears commandInFlight and shows the message.
     */
    fun requestDuoTermination(taskId: String): Job {
        return executeCommand("终止请求已发送，等待对方确认") {
            val response = dataSource.requestDuoTermination(requireNotBlank(taskId, "taskId"))
            // The termination request is stored in the state before executeCommand merges the
            // returned task into the snapshot.
            rememberTermination(response)
            PelvaniaContractCommandResult(
                task = response.task,
                terminationRequest = response.terminationRequest,
            )
        }
    }

    /**
     * Merges the returned task through withCommandResult, which moves it out of the active tasks
     * once it no longer occupies a slot. Any warning in the response travels with the command
     * result.
     */
    fun abandonTask(taskId: String): Job {
        return executeCommand("任务已放弃") {
            val response = dataSource.abandonTask(requireNotBlank(taskId, "taskId"))
            PelvaniaContractCommandResult(
                task = response.task,
                warning = response.warning,
            )
        }
    }

    /**
     * Asks the server to acknowledge this exact result batch and clears it from the snapshot once confirmed.
     */
    fun acknowledgeResultBatch(resultBatchId: String): Job {
        val normalizedBatchId = resultBatchId.trim()
        if (normalizedBatchId.isEmpty()) {
            publishFeedback("没有找到需要确认的契约结果")
            return completedJob()
        }
        // commandInFlight is set before the launch, so the UI can block repeated taps while the
        // call runs.
        _state.value = _state.value.copy(feedbackMessage = null, commandInFlight = true)
        return launchSafely {
            val acknowledged = dataSource.acknowledgeResults(normalizedBatchId)
            // The response must echo the same batch id and carry an acknowledgement time.
            // Otherwise the throw is turned into feedback, and the batch stays in the snapshot.
            if (acknowledged.resultBatchId != normalizedBatchId || acknowledged.acknowledgedAt == null) {
                throw IllegalArgumentException("服务端尚未确认这批契约结果，请稍后重试")
            }
            // Only the result batch is removed; the rest of the snapshot is kept as it is.
            _state.value = _state.value.copy(
                snapshot = _state.value.snapshot.copy(resultBatch = null),
                commandInFlight = false,
                feedbackMessage = null,
            )
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause != null && cause !is CancellationException) {
                    _state.value = _state.value.copy(
                        commandInFlight = false,
                        feedbackMessage = cause.userFacingMessage(),
                    )
                }
            }
        }
    }

    /**
     * Shared path for task commands. It raises commandInFlight, runs the command in the
     * background, merges the result into the snapshot and posts successMessage. On failure,
     * publishFailure lowers commandInFlight and posts the error instead.
     */
    private fun executeCommand(
        successMessage: String,
        command: suspend () -> PelvaniaContractCommandResult,
    ): Job {
        _state.value = _state.value.copy(feedbackMessage = null, commandInFlight = true)
        return launchSafely {
            val result = command()
            _state.value = _state.value.copy(
                snapshot = _state.value.snapshot.withCommandResult(result),
                feedbackMessage = successMessage,
                commandInFlight = false,
            )
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause != null && cause !is CancellationException) {
                    _state.value = _state.value.copy(
                        commandInFlight = false,
                        feedbackMessage = cause.userFacingMessage(),
                    )
                }
            }
        }
    }

    private fun publishFeedback(message: String) {
        _state.value = _state.value.copy(feedbackMessage = message)
    }

    /**
     * Resets every loading flag so that no spinner stays on after an error. The message is shown
     * as feedback in all cases.
     */
    internal fun publishFailure(error: Throwable) {
        val message = error.userFacingMessage()
        val currentState = _state.value
        _state.value = currentState.copy(
            loading = false,
            commandInFlight = false,
            feedbackMessage = message,
            drawState = when (currentState.drawState) {
                is PelvaniaContractDrawState.Preparing,
                is PelvaniaContractDrawState.Committing,
                is PelvaniaContractDrawState.RewardPreparing -> {
                    PelvaniaContractDrawState.Error(message)
                }

                else -> currentState.drawState
            },
            cardDetailLoading = false,
            cardDetailError = if (currentState.cardDetailLoading) message else null,
        )
    }

    /**
     * Every background block goes through here. Cancellation is rethrown so the coroutine ends as
     * cancelled, and any other throwable is turned into state through publishFailure.
     */
    private fun launchSafely(block: suspend () -> Unit): Job {
        return scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                publishFailure(error)
            }
        }
    }

    /**
     * Launches an empty coroutine, so early-exit paths still hand the caller a Job, in line with
     * the normal paths.
     */
    private fun completedJob(): Job = scope.launch { }

    internal fun rememberInvitation(response: PelvaniaContractDuoInvitationResponse) {
        _state.value = _state.value.copy(activeInvitation = response.invitation)
    }

    internal fun rememberTermination(response: PelvaniaContractDuoTerminationResponse) {
        _state.value = _state.value.copy(terminationRequest = response.terminationRequest)
    }

    /**
     * The context overload builds a repository from the context and passes it to the data-source
     * overload. Tests can call that overload directly.
     */
    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            return factory(PelvaniaContractRepository.fromContext(context))
        }

        fun factory(dataSource: PelvaniaContractDataSource): ViewModelProvider.Factory {
            return PelvaniaContractViewModelFactory(dataSource)
        }
    }

    override fun onCleared() {
        // Cancelling the scope stops every running load, draw and command. Those jobs end by
        // cancellation, so none of them posts failure feedback.
        scope.cancel()
        super.onCleared()
    }
}

/**
 * Returns the trimmed value. For example, " t1 " becomes "t1", while null, "" or "  " throws
 * IllegalArgumentException naming the label.
 */
private fun requireNotBlank(value: String?, label: String): String =
    value?.trim()?.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("$label is required")

/**
 * Puts a command's task and invitation into the snapshot at once: the task replaces the one with
 * its id and sits among the active tasks while it occupies a slot, else among the completed ones.
 */
private fun PelvaniaContractSnapshot.withCommandResult(result: PelvaniaContractCommandResult): PelvaniaContractSnapshot {
    // Suppose active holds a and b, and the result's task b no longer occupies a slot. Then active
    // becomes [a], b is added to completed, and activeSlotCount becomes 1. When the result carries
    // no task or no invitation, nothing is added for that part.
    val task = result.task
    val active = activeTasks.filterNot { it.id == task?.id } + listOfNotNull(task?.takeIf { it.occupiesSlot })
    val invitation = result.invitation
    return copy(
        activeTasks = active,
        completedTasks = completedTasks.filterNot { it.id == task?.id } + listOfNotNull(task?.takeUnless { it.occupiesSlot }),
        pendingInvitations = pendingInvitations.filterNot { it.invitationId == invitation?.invitationId } + listOfNotNull(invitation),
        activeSlotCount = active.size,
    )
}

/**
 * Uses the trimmed exception message when it has text. Otherwise a fixed generic message is shown,
 * so feedback is never blank.
 */
internal fun Throwable.userFacingMessage(): String = message?.trim()?.takeIf(String::isNotEmpty)
    ?: "暂时无法完成这个操作，请稍后再试"

private fun PelvaniaContractSnapshot.withDebugInventory(
    currentAccountId: String? = null,
    currentDisplayName: String? = null,
    counterpartyDisplayName: String? = null,
): PelvaniaContractSnapshot = this

/**
 * Builds a fixed list of 13 tasks that mix single and dual modes with one-off and check-in kinds.
 * One task has GOAL_SATISFIED status and carries a reward claim id. All times are offsets from
 * now, so the output depends only on the arguments.
 */
fun debugPelvaniaContractTasks(
    now: Instant,
    currentAccountId: String?,
    currentDisplayName: String?,
    counterpartyDisplayName: String?,
): List<PelvaniaContractTask> {
    // Blank or null inputs fall back to fixed placeholder ids and names.
    val selfId = currentAccountId?.trim()?.takeIf(String::isNotEmpty) ?: "debug-current-account"
    val selfName = currentDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: DebugCurrentName
    val selfParticipant = PelvaniaContractParticipant(accountId = selfId, displayName = selfName)
    val partnerName = counterpartyDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: "TA"
    // Every dual task shares this partner, with the fixed counterparty id and the relationship id
    // "debug-relationship".
    val partnerParticipant = PelvaniaContractParticipant(
        accountId = "debug-counterparty-account",
        displayName = partnerName,
    )
    // minutesAgo is converted to seconds before subtracting. For example, 45 gives now minus 2,700
    // seconds, printed in Instant's ISO-8601 UTC form.
    val createdAt: (Long) -> String = { minutesAgo -> now.minusSeconds(minutesAgo * 60L).toString() }
    // hoursAhead works the same way forward. For example, 24 gives now plus 86,400 seconds.
    val deadlineAt: (Long) -> String = { hoursAhead -> now.plusSeconds(hoursAhead * 3_600L).toString() }
    return listOf(
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-one-off-single",
            title = "调试 · 完成一次共读",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "co-reading-once-solo-v1",
            participants = listOf(selfParticipant),
            minutesAgo = 45L,
            hoursAhead = 24L,
            stage = 2,
            target = 1,
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-check-in-single",
            title = "调试 · 连续早起 7 天",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "early-wake-consecutive-7-days-solo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 90L,
            hoursAhead = 120L,
            stage = 1,
            progress = 3,
            target = 7,
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-one-off-dual",
            title = "调试 · 触发一次生活同屏",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "life-screen-once-duo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
                partnerParticipant,
            ),
            minutesAgo = 120L,
            hoursAhead = 36L,
            stage = 3,
            progress = 1,
            target = 2,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-check-in-dual",
            title = "调试 · 双人聊天每天累计 100 字",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "dual-chat-visible-100-consecutive-duo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.DATA_PENDING),
                partnerParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 180L,
            hoursAhead = 18L,
            stage = 4,
            progress = 5,
            target = 14,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
            progressMode = "fraction",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-goal-satisfied",
            title = "调试 · 连续说爱你 30 天",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "dual-chat-love-consecutive-30-days-duo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 240L,
            hoursAhead = 12L,
            stage = 4,
            progress = 1,
            target = 1,
            status = PelvaniaContractTaskStatus.GOAL_SATISFIED,
            resolvedAfter = 15L,
            rewardId = "debug-reward-claim",
            rewardType = "draw",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-send-membership",
            title = "调试 · 送会员给对方",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "membership-partner-grant-duo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
                partnerParticipant,
            ),
            minutesAgo = 300L,
            hoursAhead = 24L,
            stage = 3,
            progress = 1,
            target = 2,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-open-membership",
            title = "调试 · 开通会员",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "membership-purchase-once-solo-v1",
            participants = listOf(selfParticipant),
            minutesAgo = 360L,
            hoursAhead = 48L,
            stage = 3,
            target = 1,
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-membership-days",
            title = "调试 · 连续会员 30 天",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.SINGLE,
            templateKey = "membership-continuous-30-days-solo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 420L,
            hoursAhead = 120L,
            stage = 2,
            progress = 12,
            target = 30,
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-today-topic",
            title = "调试 · 今日话题",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "today-topic-once-duo-v1",
            participants = listOf(
                selfParticipant,
                partnerParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
            ),
            minutesAgo = 480L,
            hoursAhead = 18L,
            stage = 2,
            progress = 1,
            target = 2,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-tacit-quiz",
            title = "调试 · 默契问答",
            kind = PelvaniaContractPlanKind.ONE_OFF,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "tacit-quiz-once-duo-v1",
            participants = listOf(selfParticipant, partnerParticipant),
            minutesAgo = 540L,
            hoursAhead = 30L,
            stage = 3,
            target = 2,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-say-goodnight",
            title = "调试 · 连续说晚安 7 天",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "dual-chat-goodnight-consecutive-7-days-duo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
                partnerParticipant,
            ),
            minutesAgo = 600L,
            hoursAhead = 96L,
            stage = 2,
            progress = 2,
            target = 7,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-tongpai",
            title = "调试 · 连续同拍 7 天",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "setlog-active-consecutive-7-days-duo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.COMPLETED),
                partnerParticipant.copy(todayState = PelvaniaContractDayState.DATA_PENDING),
            ),
            minutesAgo = 660L,
            hoursAhead = 72L,
            stage = 3,
            progress = 4,
            target = 7,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
        debugTask(
            createdAtFormat = createdAt,
            deadlineFormat = deadlineAt,
            id = "debug-contract-private-chat",
            title = "调试 · 聆伴私聊每天 10 分钟",
            kind = PelvaniaContractPlanKind.CHECK_IN,
            mode = PelvaniaContractParticipantMode.DUAL,
            templateKey = "companion-chat-consecutive-7-days-duo-v1",
            participants = listOf(
                selfParticipant.copy(todayState = PelvaniaContractDayState.DATA_PENDING),
                partnerParticipant,
            ),
            minutesAgo = 720L,
            hoursAhead = 72L,
            stage = 2,
            progress = 3,
            target = 7,
            relationshipId = "debug-relationship",
            initiatorRole = "initiator",
        ),
    )
}

/**
 * Maps relative offsets onto one PelvaniaContractTask. Defaults: progress 0, target null, status
 * ACTIVE, and no reward, relationship, initiator role or progress mode.
 */
private fun debugTask(
    createdAtFormat: (Long) -> String,
    deadlineFormat: (Long) -> String,
    id: String,
    title: String,
    kind: PelvaniaContractPlanKind,
    mode: PelvaniaContractParticipantMode,
    templateKey: String,
    participants: List<PelvaniaContractParticipant>,
    minutesAgo: Long,
    hoursAhead: Long,
    stage: Int,
    progress: Int = 0,
    target: Int? = null,
    status: PelvaniaContractTaskStatus = PelvaniaContractTaskStatus.ACTIVE,
    resolvedAfter: Long? = null,
    rewardId: String? = null,
    rewardType: String? = null,
    relationshipId: String? = null,
    initiatorRole: String? = null,
    progressMode: String? = null,
): PelvaniaContractTask {
    // resolvedAfter also goes through createdAtFormat, so it counts minutes before now. The
    // goal-satisfied task is created 240 minutes ago and resolved 15 minutes ago.
    val createdAt = createdAtFormat(minutesAgo)
    val resolvedAt = resolvedAfter?.let(createdAtFormat)
    val deadline = deadlineFormat(hoursAhead)
    // Several arguments are stored under other field names: stage becomes difficulty, templateKey
    // becomes sourceTaskId, rewardType becomes actorAction, initiatorRole becomes actorRole and
    // progressMode becomes displayKind.
    return PelvaniaContractTask(
        id = id,
        title = title,
        planKind = kind,
        participantMode = mode,
        status = status,
        participants = participants,
        completedUnits = progress,
        totalUnits = target,
        sourceTaskId = templateKey,
        createdAtLabel = createdAt,
        completedAtLabel = resolvedAt,
        difficulty = stage,
        deadlineAt = deadline,
        rewardClaimId = rewardId,
        actorAction = rewardType,
        relationshipId = relationshipId,
        actorRole = initiatorRole,
        displayKind = progressMode,
    )
}

/**
 * Display name given to the current account in debug tasks when none is passed in.
 */
private const val DebugCurrentName = "我"
