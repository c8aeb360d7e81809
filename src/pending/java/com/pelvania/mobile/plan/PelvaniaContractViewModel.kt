package com.pelvania.mobile.plan

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PelvaniaContractViewModel(
    internal val dataSource: PelvaniaContractDataSource,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val fallbackCardFaceCatalog: List<PelvaniaContractCardFace> = standardPelvaniaContractCardFaceCatalog(),
) : ViewModel() {
    /**
     * SupervisorJob keeps one failing child from cancelling the rest. This scope is private and
     * cancelled in onCleared.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(PelvaniaContractUiState())
    val state: StateFlow<PelvaniaContractUiState> = _state.asStateFlow()

    private var loadJob: Job? = null
    private var latestRelationshipBound = false
    private var latestRelationshipScopeIdentity: String? = null
    private var latestAccountId: String? = null
    private var latestDisplayName: String? = null
    private var latestCounterpartyDisplayName: String? = null
    internal var previousTrackFingerprint: String? = null
        private set
    internal var previousTrackBatchFingerprint: String? = null
        private set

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
        latestRelationshipBound = relationshipBound
        // A blank or whitespace-only scope identity is stored as null, so refresh passes null
        // rather than an empty string.
        latestRelationshipScopeIdentity = relationshipScopeIdentity
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        latestAccountId = currentAccountId
        latestDisplayName = currentDisplayName
        latestCounterpartyDisplayName = counterpartyDisplayName
        // Only one load runs at a time; cancelling the older one stops a slow stale snapshot from
        // overwriting a newer one.
        loadJob?.cancel()
        _state.value = _state.value.copy(loading = true)
        lateinit var job: Job
        job = launchSafely {
            val snapshot = dataSource.load(
                relationshipBound = relationshipBound,
                currentAccountId = currentAccountId,
                currentDisplayName = currentDisplayName,
                counterpartyDisplayName = counterpartyDisplayName,
            )
                .withDebugInventory(
                    currentAccountId = currentAccountId,
                    currentDisplayName = currentDisplayName,
                    counterpartyDisplayName = counterpartyDisplayName,
                )
            // A successful load also clears any earlier feedback message.
            _state.value = _state.value.copy(snapshot = snapshot, loading = false, message = null)
        }
        loadJob = job
        // Clear the field only if no later load has replaced this job in the meantime.
        job.invokeOnCompletion { if (loadJob === job) loadJob = null }
        return job
    }

    fun refresh(): Job = load(
        relationshipBound = latestRelationshipBound,
        currentAccountId = latestAccountId,
        currentDisplayName = latestDisplayName,
        counterpartyDisplayName = latestCounterpartyDisplayName,
        relationshipScopeIdentity = latestRelationshipScopeIdentity,
    )

    fun clearFeedback() {
        _state.value = _state.value.copy(message = null)
    }

    fun prepareDebugDraw(): Job {
        // This build never prepares a debug draw; it only reports that one is unavailable.
        publishFeedback("调试抽奖仅在 Debug 版本可用")
        return completedJob()
    }

    fun prepareDraw(taskId: String, participantMode: PelvaniaContractParticipantMode? = null): Job {
        val normalizedTaskId = taskId.trim()
        if (normalizedTaskId.isEmpty()) {
            publishFeedback("没有找到需要抽卡的契约")
            return completedJob()
        }
        // An explicit mode wins. Otherwise it is looked up among active and completed tasks, and
        // null means the task is in neither.
        val resolvedParticipantMode = participantMode
            ?: (_state.value.snapshot.activeTasks + _state.value.snapshot.completedTasks)
                .firstOrNull { it.id == normalizedTaskId }
                ?.participantMode
        if (resolvedParticipantMode == null) {
            _state.value = _state.value.copy(
                message = "无法确认任务参与范围，请刷新后重试",
                drawState = PelvaniaContractDrawState.Error(
                    "无法确认任务参与范围，请刷新后重试",
                ),
            )
            return completedJob()
        }
        val cardFaces = _state.value.snapshot.cardFaces
        _state.value = _state.value.copy(
            drawState = PelvaniaContractDrawState.Preparing(
                taskId = normalizedTaskId,
                availableFaces = cardFaces,
            ),
        )
        val job = launchSafely {
            dataSource.prepareDraw(normalizedTaskId, resolvedParticipantMode)
        }
        job.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException) {
                _state.value = _state.value.copy(
                    message = cause.userFacingMessage(),
                    drawState = PelvaniaContractDrawState.Error(cause.userFacingMessage()),
                )
            }
        }
        return job
    }

    fun startDrawAnimation() {
        // Has no effect unless the draw is Ready.
        val current = _state.value.drawState as? PelvaniaContractDrawState.Ready ?: return
        _state.value = _state.value.copy(
            drawState = PelvaniaContractDrawState.Animating(current.preparation),
        )
    }

    fun chooseDrawCard(cardBackSlot: Int): Job {
        val currentState = _state.value.drawState
        // Taps outside ReadyToChoose are ignored before the slot check, so the require only throws
        // for a bad slot in the choosing state.
        val ready = currentState as? PelvaniaContractDrawState.ReadyToChoose ?: return completedJob()
        require(cardBackSlot in 1..6) { "cardBackSlot must be between 1 and 6" }
        val debugPreparation = ready.debugPreparation
        // A debug preparation skips the server commit and goes straight to the animation with the
        // chosen slot.
        if (debugPreparation != null) {
            _state.value = _state.value.copy(
                message = null,
                drawState = PelvaniaContractDrawState.Animating(
                    preparation = debugPreparation,
                    selectedCardBackSlot = cardBackSlot,
                ),
            )
            return completedJob()
        }
        // Committing is published before the request starts so the UI blocks a second choice while
        // it runs.
        _state.value = _state.value.copy(
            message = null,
            drawState = PelvaniaContractDrawState.Committing(
                taskId = ready.taskId,
                rewardClaimId = ready.rewardClaimId,
                selectedCardBackSlot = cardBackSlot,
                participantMode = ready.participantMode,
            ),
        )
        val job = launchSafely {
            dataSource.completeDraw(
                taskId = ready.taskId,
                rewardClaimId = ready.rewardClaimId,
                selectedCardBackSlot = cardBackSlot,
                participantMode = ready.participantMode,
            )
        }
        job.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException) {
                _state.value = _state.value.copy(
                    message = cause.userFacingMessage(),
                    drawState = PelvaniaContractDrawState.Error(cause.userFacingMessage()),
                )
            }
        }
        return job
    }

    /** Reveals the already committed result. */
    fun finishDrawAnimation(preparation: PelvaniaContractDrawPreparation): Job {
        // The debug path reveals from the local catalog. revealedCard is null when no card matches
        // targetCardFaceId, and no refresh follows.
        if (preparation.isDebugOnly) {
            val debugCard = debugPelvaniaContractAssetCards().firstOrNull {
                it.cardFaceId == preparation.targetCardFaceId
            }
            _state.value = _state.value.copy(
                message = null,
                drawState = PelvaniaContractDrawState.Revealed(
                    preparation = preparation,
                    revealedCard = debugCard,
                ),
            )
            return completedJob()
        }
        // The reveal needs an Animating state that already holds the committed result; anything
        // else becomes Error asking for a new card back.
        val result = ((_state.value.drawState as? PelvaniaContractDrawState.Animating)?.committedResult)
            ?: run {
                _state.value = _state.value.copy(
                    drawState = PelvaniaContractDrawState.Error("抽卡结果还没准备好，请重新选择卡背"),
                )
                return completedJob()
            }
        _state.value = _state.value.copy(
            message = null,
            drawState = PelvaniaContractDrawState.Revealed(
                preparation = preparation,
                revealedCard = result.asset,
                result = result,
            ),
        )
        // Reloads the snapshot after the reveal. The returned job is that load.
        return refresh()
    }

    fun closeDraw() {
        _state.value = _state.value.copy(drawState = PelvaniaContractDrawState.Idle)
    }

    fun participantModeForTask(taskId: String): PelvaniaContractParticipantMode? {
        val normalizedTaskId = taskId.trim()
        if (normalizedTaskId.isEmpty()) return null
        return (_state.value.snapshot.activeTasks + _state.value.snapshot.completedTasks)
            .firstOrNull { it.id == normalizedTaskId }
            ?.participantMode
    }

    fun loadCardDetail(cardDesignId: String): Job {
        val normalizedCardId = cardDesignId.trim()
        if (normalizedCardId.isEmpty()) {
            _state.value = _state.value.copy(
                message = "没有找到需要查看的资产卡",
                cardDetailError = "没有找到需要查看的资产卡",
            )
            return completedJob()
        }
        // Cards with a bundled copy fallback need no network detail; the detail state is just
        // cleared.
        val localCard = _state.value.snapshot.assets
            .firstOrNull { it.cardFaceId == normalizedCardId && it.useBundledCopyFallback }
        if (localCard != null) {
            _state.value = _state.value.copy(
                message = null,
                cardDetailLoading = false,
                selectedCardDetail = null,
                cardDetailError = null,
            )
            return completedJob()
        }
        _state.value = _state.value.copy(
            message = null,
            cardDetailLoading = true,
            selectedCardDetail = null,
            cardDetailError = null,
        )
        return launchSafely {
            val detail = dataSource.getCard(normalizedCardId)
            _state.value = _state.value.copy(
                selectedCardDetail = detail,
                cardDetailLoading = false,
                cardDetailError = null,
            )
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause != null && cause !is CancellationException) {
                    _state.value = _state.value.copy(
                        cardDetailLoading = false,
                        cardDetailError = cause.userFacingMessage(),
                        message = cause.userFacingMessage(),
                    )
                }
            }
        }
    }

    fun createTask(template: PelvaniaContractTaskTemplate): Job {
        val snapshot = _state.value.snapshot
        // The limit comes from the snapshot, not from the number in the message.
        if (snapshot.activeSlotCount >= snapshot.activeSlotLimit) {
            publishFeedback("已经有 5 个进行中的任务，请先完成现有任务，或放弃单人任务/申请终止双人任务，再领取新任务")
            return completedJob()
        }
        // A null availability counts as claimable.
        if (template.availability != null && template.availability != "claimable") {
            publishFeedback("这份任务暂时无法领取")
            return completedJob()
        }
        // Uses the bound flag from the last load, not a fresh check.
        if (template.participantMode == PelvaniaContractParticipantMode.DUAL && !latestRelationshipBound) {
            publishFeedback("双人契约需要先绑定关系")
            return completedJob()
        }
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
        // When the action names an invitation or termination, taskId is used as that request's id
        // if no explicit id was given.
        val action = request.contractAction.orEmpty().trim().lowercase()
        val invitationId = request.invitationId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: request.taskId?.trim()?.takeIf { action.contains("invitation") }
        val terminationRequestId = request.terminationRequestId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: request.taskId?.trim()?.takeIf { action.contains("termination") }
        val taskId = request.taskId?.trim()?.takeIf { it.isNotEmpty() }
        if (invitationId == null && terminationRequestId == null && taskId == null) return completedJob()
        return launchSafely {
            // An invitation takes precedence, so at most one of the two requests is fetched.
            when {
                invitationId != null -> rememberInvitation(dataSource.getDuoInvitation(invitationId))
                terminationRequestId != null ->
                    rememberTermination(dataSource.getDuoTermination(terminationRequestId))
            }
            // The refresh is started, not awaited; this job can finish before the new snapshot
            // arrives.
            if (taskId != null) refresh()
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause != null && cause !is CancellationException) {
                    _state.value = _state.value.copy(message = cause.userFacingMessage())
                }
            }
        }
    }

    fun requestDuoTermination(taskId: String): Job {
        return executeCommand("终止请求已发送，等待对方确认") {
            // The blank check runs inside the command, so a blank id is reported through
            // publishFailure instead of being thrown to the caller.
            val response = dataSource.requestDuoTermination(taskId.requireNotBlank("taskId"))
            rememberTermination(response)
            PelvaniaContractCommandResult(
                task = response.task,
                terminationRequest = response.terminationRequest,
            )
        }
    }

    fun abandonTask(taskId: String): Job {
        return executeCommand("任务已放弃") {
            val response = dataSource.abandonTask(taskId.requireNotBlank("taskId"))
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
        _state.value = _state.value.copy(message = null, operating = true)
        return launchSafely {
            val acknowledged = dataSource.acknowledgeResults(normalizedBatchId)
            // The server must echo this exact batch id and a non-null acknowledgedAt. Otherwise
            // the thrown error goes to publishFailure and pendingResultBatch stays in the
            // snapshot.
            if (acknowledged.resultBatchId != normalizedBatchId || acknowledged.acknowledgedAt == null) {
                throw IllegalArgumentException("服务端尚未确认这批契约结果，请稍后重试")
            }
            _state.value = _state.value.copy(
                snapshot = _state.value.snapshot.copy(pendingResultBatch = null),
                operating = false,
                message = null,
            )
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause != null && cause !is CancellationException) {
                    _state.value = _state.value.copy(
                        operating = false,
                        message = cause.userFacingMessage(),
                    )
                }
            }
        }
    }

    private fun executeCommand(
        successMessage: String,
        command: suspend () -> PelvaniaContractCommandResult,
    ): Job {
        // operating stays true until the command succeeds or publishFailure clears it.
        _state.value = _state.value.copy(message = null, operating = true)
        return launchSafely {
            val result = command()
            _state.value = _state.value.copy(
                snapshot = _state.value.snapshot.withCommandResult(result),
                message = successMessage,
                operating = false,
            )
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause != null && cause !is CancellationException) {
                    _state.value = _state.value.copy(
                        operating = false,
                        message = cause.userFacingMessage(),
                    )
                }
            }
        }
    }

    private fun publishFeedback(message: String) {
        _state.value = _state.value.copy(message = message)
    }

    /**
     * Resets both busy flags. drawState moves to Error only from the in-flight states (Preparing,
     * Committing, RewardPreparing), and cardDetailError is set only when a detail request was
     * loading.
     */
    internal fun publishFailure(error: Throwable) {
        val message = error.userFacingMessage()
        val currentState = _state.value
        _state.value = currentState.copy(
            loading = false,
            operating = false,
            message = message,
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

    private fun launchSafely(block: suspend () -> Unit): Job {
        return scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Any other failure is reported through publishFailure instead of being rethrown,
                // so one failed call never reaches the scope and never cancels sibling work.
                publishFailure(error)
            }
        }
    }

    /**
     * Gives early exits the same Job return type. The empty body runs when the dispatcher
     * schedules it, so the job may still be active when it is returned.
     */
    private fun completedJob(): Job = scope.launch { }

    internal fun rememberInvitation(response: PelvaniaContractDuoInvitationResponse) {
        _state.value = _state.value.copy(pendingInvitation = response.invitation)
    }

    internal fun rememberTermination(response: PelvaniaContractDuoTerminationResponse) {
        _state.value = _state.value.copy(pendingTermination = response.terminationRequest)
    }

    companion object {
        /**
         * Builds the repository from the given context and returns the same factory as for an
         * explicit data source.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            return factory(PelvaniaContractRepository.fromContext(context))
        }

        fun factory(dataSource: PelvaniaContractDataSource): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // modelClass is ignored, so this factory must only be asked for
                    // PelvaniaContractViewModel.
                    return PelvaniaContractViewModel(dataSource) as T
                }
            }
        }
    }

    override fun onCleared() {
        // Cancels every load and command still running, so none of them updates state after the
        // ViewModel is cleared.
        scope.cancel()
        super.onCleared()
    }
}
