/*
 * Turns comfort voucher push events into durable pointer invalidations, resolves each one into a
 * response prompt once the inventory has refreshed, and tracks the message and call actions taken
 * on those prompts. handleEvent checks an event against the current scope and commits it through
 * the response store. For new or still unresolved pointers it launches resolvePointer, which
 * refreshes the inventory, finds the matching coupon and commits a resolved prompt. Message and
 * call actions run as leases that the mark and record methods accept only while the scope still
 * matches. Native call updates are matched against the single durable call binding, and
 * refreshState republishes the current scope's pending prompts after store changes.
 */
package com.pelvania.mobile.coupon

import com.pelvania.mobile.call.NativeCallState
import com.pelvania.mobile.push.PelvaniaComfortVoucherEvent
import com.pelvania.mobile.push.PelvaniaComfortVoucherEventType
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Connects the coupon inventory snapshot and durable pointers to the response
 * prompt state.
 */
class ComfortVoucherResponseCoordinator(
    private val responseStore: ComfortVoucherResponseStore,
    private val inventoryCoordinator: ComfortVoucherInventoryCoordinator,
    private val callBindingStore: ComfortVoucherCallBindingStore,
    private val scopeProvider: () -> ComfortVoucherResponseScope?,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Kotlin runs initialisers in declaration order, so this runs before the scope, job map and
     * state fields below exist, and code added here must not touch them. Interrupted actions are
     * recovered in the store before any event or restore can read it.
     */
    init {
        responseStore.recoverInterruptedActions()
    }

    /**
     * SupervisorJob keeps one failed resolution or restore coroutine from cancelling the others
     * launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Holds active resolution jobs keyed by pointer identity and scope generation, so one pointer
     * is not resolved twice at once within a generation. Entries remove themselves when their job
     * completes.
     */
    private val resolutionJobs = ConcurrentHashMap<String, Job>()
    private val _state = MutableStateFlow(ComfortVoucherResponseUiState())
    val state: StateFlow<ComfortVoucherResponseUiState> = _state.asStateFlow()

    /**
     * Returns NOT_APPLICABLE when no scope is current. Events that cannot become a pointer, or
     * that name another account or space, are quarantined without touching the store.
     */
    fun handleEvent(event: PelvaniaComfortVoucherEvent): ComfortVoucherEventHandlingResult {
        val currentScope = scopeProvider() ?: return ComfortVoucherEventHandlingResult.NOT_APPLICABLE
        val pointer = event.toPointer() ?: return ComfortVoucherEventHandlingResult.DURABLE_QUARANTINED
        if (!pointer.accountId.equals(currentScope.accountId, ignoreCase = true) ||
            !pointer.addresses(currentScope.accountId)
        ) {
            return ComfortVoucherEventHandlingResult.DURABLE_QUARANTINED
        }
        if (pointer.spaceId != currentScope.spaceId) return ComfortVoucherEventHandlingResult.DURABLE_QUARANTINED
        // Only events that pass the scope checks reach the durable write. Its result decides
        // whether resolution starts and which handling result is returned.
        val result = responseStore.commitInvalidation(pointer)
        when (result) {
            ComfortVoucherDurableWriteResult.COMMITTED -> resolvePointer(pointer, currentScope)
            ComfortVoucherDurableWriteResult.DUPLICATE -> {
                // A duplicate is resolved again only while the store still lists its identity as
                // unresolved, so an event redelivered after its prompt was committed starts no new
                // resolution.
                if (responseStore.readUnresolvedPointers(currentScope).any { it.identity == pointer.identity }) {
                    resolvePointer(pointer, currentScope)
                }
            }
            // Quarantined and retryable writes return early, so the UI state is not refreshed for
            // them.
            ComfortVoucherDurableWriteResult.QUARANTINED -> {
                return ComfortVoucherEventHandlingResult.DURABLE_QUARANTINED
            }
            ComfortVoucherDurableWriteResult.RETRYABLE_FAILURE -> {
                return ComfortVoucherEventHandlingResult.RETRYABLE_FAILURE
            }
        }
        // resolvePointer has only launched its job at this point, so this refresh shows the store
        // before that resolution finishes. The resolution refreshes the state again itself.
        refreshState()
        return when (result) {
            ComfortVoucherDurableWriteResult.COMMITTED -> ComfortVoucherEventHandlingResult.DURABLE_COMMITTED
            ComfortVoucherDurableWriteResult.DUPLICATE -> ComfortVoucherEventHandlingResult.DURABLE_DUPLICATE
            ComfortVoucherDurableWriteResult.QUARANTINED -> ComfortVoucherEventHandlingResult.DURABLE_QUARANTINED
            ComfortVoucherDurableWriteResult.RETRYABLE_FAILURE -> ComfortVoucherEventHandlingResult.RETRYABLE_FAILURE
        }
    }

    /** Refreshes the inventory first, then resolves unresolved pointers if the scope is still current. */
    fun restore(scopeForResume: ComfortVoucherResponseScope? = scopeProvider()): Job {
        // With no scope, an already completed job is returned so callers can join it without
        // waiting.
        val resumeScope = scopeForResume ?: return completedJob()
        return scope.launch {
            // Waits for the inventory refresh to finish so that resolution reads the refreshed
            // snapshot.
            inventoryCoordinator.refresh(ComfortVoucherRefreshReason.FOREGROUND_RESTORE).join()
            val currentScope = scopeProvider()
            // The inventory counts as ready only when the refresh left no error message. Otherwise
            // no pointer is resolved by this restore.
            val inventoryReady = inventoryCoordinator.state.value.errorMessage == null
            // Pointers are resolved only if the scope still has the identity it had when restore
            // was called. A scope change during the refresh skips them.
            if (currentScope?.matchesIdentity(resumeScope) == true && inventoryReady) {
                responseStore.readUnresolvedPointers(resumeScope).forEach { resolvePointer(it, resumeScope) }
            }
            // The resolutions launched above are not awaited, so this refresh may come before
            // their prompts are committed.
            refreshState()
        }
    }

    fun onUserEnteredSurface(): Job = restore(scopeProvider())

    /**
     * Publishes an empty state when there is no scope, so prompts of a previous scope are not
     * shown.
     */
    fun refreshState() {
        val currentScope = scopeProvider()
        _state.value = if (currentScope == null) {
            ComfortVoucherResponseUiState()
        } else {
            ComfortVoucherResponseUiState(responseStore.readPending(currentScope))
        }
    }

    fun defer(responseToken: String): Boolean {
        val currentScope = scopeProvider() ?: return false
        // The state is refreshed only when the store reports that the defer took effect.
        return responseStore.defer(responseToken, currentScope).also { if (it) refreshState() }
    }

    fun startMessage(responseToken: String, text: String): ComfortVoucherActionLease? {
        // A non-null validation result means the text was rejected, so no lease is opened.
        if (ComfortVoucherValidation.validateResponseMessage(text) != null) return null
        val currentScope = scopeProvider() ?: return null
        // The state is refreshed even when beginAction returns null.
        return responseStore.beginAction(
            responseToken,
            currentScope,
            ComfortVoucherResponseAction.MESSAGE,
            text,
        ).also { refreshState() }
    }

    fun startResponseCall(responseToken: String, mediaMode: String): ComfortVoucherCallStart? {
        // The media mode is trimmed and lowercased, so for example " Video " becomes video. Any
        // other mode returns null before a lease is taken.
        val mode = mediaMode.trim().lowercase(Locale.ROOT)
        if (mode != "voice" && mode != "video") return null
        val currentScope = scopeProvider() ?: return null
        val lease = responseStore.beginAction(
            responseToken,
            currentScope,
            ComfortVoucherResponseAction.RESPONSE_CALL,
        ) ?: return null
        // If the binding cannot be created, the lease is consumed as a
        // retryable failure instead of staying pending.
        val binding = callBindingStore.begin(
            responseToken = responseToken,
            actionAttemptId = lease.actionAttemptId,
            callKind = ComfortVoucherResponseCallKind.RESPONSE,
            scope = currentScope,
            mediaMode = mode,
        ) ?: run {
            responseStore.recordActionFailure(
                lease,
                "call_binding_failed",
                "通话暂时无法发起，请稍后再试。",
                retryable = true,
            )
            refreshState()
            return null
        }
        refreshState()
        // The caller gets the lease together with the binding, and both are needed later to report
        // a permission denial for this exact attempt.
        return ComfortVoucherCallStart(lease, binding)
    }

    fun markCallPermissionDenied(start: ComfortVoucherCallStart): Boolean {
        // Rejects a start whose lease does not match the current scope, before anything is
        // recorded.
        if (!leaseMatchesCurrentScope(start.lease)) return false
        val changed = responseStore.recordActionFailure(
            start.lease,
            "permission_denied",
            if (start.binding.mediaMode.contains("video", ignoreCase = true)) {
                "需要相机和麦克风权限后才能接通视频通话。"
            } else {
                "需要麦克风权限后才能接通语音通话。"
            },
            retryable = true,
        )
        // The binding is cleared only if it still belongs to this exact attempt.
        callBindingStore.clearIfMatches(
            start.binding.responseToken,
            start.binding.actionAttemptId,
            start.binding.nativeCallAttemptId,
        )
        // The binding clear above runs whether or not the failure was recorded; only the refresh
        // depends on it.
        if (changed) refreshState()
        return changed
    }

    /**
     * Ignores the update when no binding is stored, no scope is current, or the binding's scope no
     * longer matches the current action scope.
     */
    fun onNativeCallState(state: NativeCallState?) {
        val binding = callBindingStore.read() ?: return
        val current = scopeProvider() ?: return
        if (!current.matchesActionScope(
                ComfortVoucherResponseScope(
                    accountId = binding.accountId,
                    spaceId = binding.spaceId,
                    lifecycleEpoch = binding.lifecycleEpoch,
                    capabilitySnapshotId = binding.capabilitySnapshotId,
                ),
            )
        ) {
            return
        }
        if (state != null) {
            // Native UI state is only trusted for the exact attempt allocated
            // with this durable binding.
            if (state.nativeCallAttemptId != binding.nativeCallAttemptId) return
            // An update stamped before the binding was created belongs to an earlier call and is
            // dropped. A zero or negative stamp skips this check.
            if (state.updatedAtEpochMs > 0L && state.updatedAtEpochMs < binding.createdAtEpochMs) return
            val stateSessionId = state.callSessionId?.trim()?.takeIf { it.isNotEmpty() }
            // Once a session is attached to the binding, updates for another session or with no
            // session are dropped.
            if (binding.nativeCallSessionId != null && binding.nativeCallSessionId != stateSessionId) return
            // Before a session is attached, only the four call lifecycle statuses are accepted.
            if (binding.nativeCallSessionId == null && state.status !in setOf("outgoing", "connecting", "joined", "left")) {
                return
            }
        }
        if (state == null) return
        // The trimmed account must equal the binding's account ignoring case, and the trimmed
        // space must equal the binding's space exactly.
        if (!state.accountId?.trim().equals(binding.accountId, ignoreCase = true) ||
            state.spaceId?.trim() != binding.spaceId
        ) {
            return
        }
        val stateSessionId = state.callSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // The first reported session id is attached to the binding, and from then on the session
        // check above pins later updates to it.
        if (stateSessionId != null && binding.nativeCallSessionId == null) {
            callBindingStore.attachNativeCallSession(
                binding.responseToken,
                binding.actionAttemptId,
                binding.nativeCallAttemptId,
                stateSessionId,
            )
        }
        when {
            // A "left" call only counts as ended after connect if a connection
            // was observed before.
            state.status == "left" -> {
                // The binding is read again because the session attach or an earlier connect may
                // have changed it, and the outcome depends on its latest connectedObserved flag.
                // For example, a call whose counterpart connected earlier and then reports left
                // ends as ENDED_AFTER_CONNECT. One that never connected ends as
                // FAILED_BEFORE_CONNECT.
                val latest = callBindingStore.read() ?: return
                if (latest.nativeCallAttemptId != state.nativeCallAttemptId) return
                markCallTerminal(
                    latest,
                    if (latest.connectedObserved) {
                        ComfortVoucherResponseCallTerminalOutcome.ENDED_AFTER_CONNECT
                    } else {
                        ComfortVoucherResponseCallTerminalOutcome.FAILED_BEFORE_CONNECT
                    },
                )
            }
            // Only a connection time reported for the counterpart marks the call connected.
            state.counterpartConnectedAtEpochMs > 0L -> {
                // Because left is tested first, a left update that also carries a connect time is
                // treated as terminal, not as a connect.
                val latest = callBindingStore.read() ?: return
                if (latest.nativeCallAttemptId != state.nativeCallAttemptId) return
                markCallConnected(latest)
            }
            // Any other lifecycle status only records the call as started. The lease is rebuilt
            // from the binding with the current capability key.
            state.status == "outgoing" || state.status == "connecting" || state.status == "joined" -> {
                responseStore.markCallStarted(
                    ComfortVoucherActionLease(
                        binding.responseToken,
                        if (binding.callKind == ComfortVoucherResponseCallKind.REPAIR) {
                            ComfortVoucherResponseAction.REPAIR_CALL
                        } else {
                            ComfortVoucherResponseAction.RESPONSE_CALL
                        },
                        binding.actionAttemptId,
                        current.capabilityKey,
                    ),
                )
                refreshState()
            }
        }
    }

    /**
     * Null or blank messages are ignored. The binding and scope checks that follow mirror those in
     * onNativeCallState.
     */
    fun onNativeCallUiFailure(message: String?) {
        val failure = message?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val binding = callBindingStore.read() ?: return
        val current = scopeProvider() ?: return
        if (!current.matchesActionScope(
                ComfortVoucherResponseScope(
                    accountId = binding.accountId,
                    spaceId = binding.spaceId,
                    lifecycleEpoch = binding.lifecycleEpoch,
                    capabilitySnapshotId = binding.capabilitySnapshotId,
                ),
            )
        ) {
            return
        }
        if (responseStore.recordActionFailure(
                ComfortVoucherActionLease(
                    binding.responseToken,
                    if (binding.callKind == ComfortVoucherResponseCallKind.REPAIR) {
                        ComfortVoucherResponseAction.REPAIR_CALL
                    } else {
                        ComfortVoucherResponseAction.RESPONSE_CALL
                    },
                    binding.actionAttemptId,
                    current.capabilityKey,
                ),
                "native_call_start_failed",
                failure,
                retryable = true,
            )
        ) {
            // The binding is cleared and the state refreshed only when the store recorded the
            // failure.
            callBindingStore.clearIfMatches(
                binding.responseToken,
                binding.actionAttemptId,
                binding.nativeCallAttemptId,
            )
            refreshState()
        }
    }

    fun markMessageOutcomeUnknown(lease: ComfortVoucherActionLease): Boolean {
        // Rejects a lease that does not match the current scope, like the other lease-based
        // methods.
        if (!leaseMatchesCurrentScope(lease)) return false
        return responseStore.markMessageOutcomeUnknown(lease).also { if (it) refreshState() }
    }

    /**
     * Records success together with a navigation target to the prompt's thread
     * and the server message.
     */
    fun markMessageSucceeded(
        lease: ComfortVoucherActionLease,
        serverMessageId: String?,
    ): Boolean {
        if (!leaseMatchesCurrentScope(lease)) return false
        val currentScope = scopeProvider() ?: return false
        val prompt =
            responseStore.readPending(currentScope).firstOrNull { it.responseToken == lease.responseToken } ?: return false
        val target = ComfortVoucherNavigationTarget(
            threadId = prompt.threadId,
            messageId = serverMessageId,
        )
        return responseStore.markMessageSucceeded(lease, serverMessageId, target).also {
            if (it) refreshState()
        }
    }

    fun markCallStarted(lease: ComfortVoucherActionLease): Boolean {
        if (!leaseMatchesCurrentScope(lease)) return false
        return responseStore.markCallStarted(lease).also { if (it) refreshState() }
    }

    /**
     * Unlike the lease-based methods, this rebuilds the lease from the binding and checks the
     * binding's action scope instead of a lease generation.
     */
    fun markCallConnected(binding: ComfortVoucherCallBinding): Boolean {
        val currentScope = scopeProvider() ?: return false
        if (!currentScope.matchesActionScope(
                ComfortVoucherResponseScope(
                    accountId = binding.accountId,
                    spaceId = binding.spaceId,
                    lifecycleEpoch = binding.lifecycleEpoch,
                    capabilitySnapshotId = binding.capabilitySnapshotId,
                ),
            )
        ) {
            return false
        }
        val lease = ComfortVoucherActionLease(
            binding.responseToken,
            if (binding.callKind == ComfortVoucherResponseCallKind.REPAIR) {
                ComfortVoucherResponseAction.REPAIR_CALL
            } else {
                ComfortVoucherResponseAction.RESPONSE_CALL
            },
            binding.actionAttemptId,
            currentScope.capabilityKey,
        )
        val changed = responseStore.markCallConnected(lease)
        if (changed) {
            // The binding's connected flag is set only after the store accepts the change.
            // onNativeCallState later reads this flag to tell a call that ended after connecting
            // from one that failed before.
            callBindingStore.markConnected(binding.responseToken, binding.actionAttemptId, binding.nativeCallAttemptId)
            refreshState()
        }
        return changed
    }

    /**
     * The state is refreshed after every recorded outcome; the binding is
     * cleared for every outcome except UNMATCHED.
     */
    fun markCallTerminal(binding: ComfortVoucherCallBinding, outcome: ComfortVoucherResponseCallTerminalOutcome): Boolean {
        // Returns false without recording anything when no scope is current or the binding's scope
        // differs.
        val currentScope = scopeProvider() ?: return false
        if (!currentScope.matchesActionScope(
                ComfortVoucherResponseScope(
                    accountId = binding.accountId,
                    spaceId = binding.spaceId,
                    lifecycleEpoch = binding.lifecycleEpoch,
                    capabilitySnapshotId = binding.capabilitySnapshotId,
                ),
            )
        ) {
            return false
        }
        val lease = ComfortVoucherActionLease(
            binding.responseToken,
            if (binding.callKind == ComfortVoucherResponseCallKind.REPAIR) {
                ComfortVoucherResponseAction.REPAIR_CALL
            } else {
                ComfortVoucherResponseAction.RESPONSE_CALL
            },
            binding.actionAttemptId,
            currentScope.capabilityKey,
        )
        val changed = responseStore.markCallTerminal(lease, outcome)
        // Every recorded outcome refreshes the state here.
        if (changed) {
            refreshState()
        }
        if (changed && outcome != ComfortVoucherResponseCallTerminalOutcome.UNMATCHED) {
            callBindingStore.clearIfMatches(binding.responseToken, binding.actionAttemptId, binding.nativeCallAttemptId)
        }
        return changed
    }

    fun recordFailure(
        lease: ComfortVoucherActionLease,
        code: String,
        message: String,
        retryable: Boolean,
    ): Boolean {
        // Leases that do not match the current scope are rejected before the store is touched.
        if (!leaseMatchesCurrentScope(lease)) return false
        return responseStore.recordActionFailure(lease, code, message, retryable).also {
            if (it) refreshState()
        }
    }

    fun markNavigationAttempt(responseToken: String, succeeded: Boolean): Boolean {
        // Keyed by response token instead of a lease, so only a current scope is required.
        val currentScope = scopeProvider() ?: return false
        return responseStore.markNavigationAttempt(responseToken, currentScope, succeeded).also {
            if (it) refreshState()
        }
    }

    private fun resolvePointer(invalidation: ComfortVoucherPointerInvalidation, currentScope: ComfortVoucherResponseScope) {
        // Repair-item pointers never become prompts here.
        if (invalidation.resourceType == ComfortVoucherPointerResourceType.REPAIR_ITEM) return
        // For example, identity abc with generation 7 gives the key abc|7, so the same pointer can
        // be resolved again after a generation change.
        val key = listOf(invalidation.identity, currentScope.generation).joinToString("|")
        val previous = resolutionJobs[key]
        // A finished earlier job does not block a new resolution; only an active one does.
        if (previous?.isActive == true) return
        val job = scope.launch {
            inventoryCoordinator.refresh(
                ComfortVoucherRefreshReason.POINTER_INVALIDATION,
                invalidation.resourceId,
            ).join()
            // The result is dropped when the scope changed identity during the refresh or the
            // refresh ended with an error.
            val stillCurrent = scopeProvider()?.matchesIdentity(currentScope) == true
            val inventoryReady = inventoryCoordinator.state.value.errorMessage == null
            if (!stillCurrent || !inventoryReady) return@launch
            val snapshot = inventoryCoordinator.state.value.snapshot
            // An available coupon in the current space that has a thread is preferred. Otherwise a
            // history entry owned by the current account, granted by another account and carrying
            // a grant time is turned into an item, with its thread taken from the event.
            val item = snapshot.availableCoupons.firstOrNull {
                it.couponId == invalidation.resourceId &&
                    it.spaceId == currentScope.spaceId &&
                    !it.threadId.isNullOrBlank()
            } ?: snapshot.history.firstOrNull {
                it.couponId == invalidation.resourceId &&
                    it.inventoryOwnerAccountId.equals(currentScope.accountId, ignoreCase = true) &&
                    !it.grantorAccountId.isNullOrBlank() &&
                    !it.grantorAccountId.equals(currentScope.accountId, ignoreCase = true) &&
                    !it.grantedAt.isNullOrBlank()
            }?.let { historyItem ->
                ComfortVoucherItem(
                    couponId = historyItem.couponId,
                    spaceId = currentScope.spaceId,
                    threadId = invalidation.threadId,
                    title = historyItem.title,
                    reason = historyItem.reason,
                    grantedAt = historyItem.grantedAt.orEmpty(),
                    grantorAccountId = historyItem.grantorAccountId,
                )
            } ?: return@launch
            // Coupons granted by the current account itself never produce a prompt.
            if (item.grantorAccountId.equals(currentScope.accountId, ignoreCase = true)) return@launch
            // Without a non-blank thread or grant time, no prompt is committed.
            val promptThreadId = item.threadId?.trim()?.takeIf { it.isNotEmpty() } ?: return@launch
            val grantedAt = item.grantedAt?.trim()?.takeIf { it.isNotEmpty() } ?: return@launch
            responseStore.commitResolvedPrompt(
                ComfortVoucherResolvedPrompt(
                    responseToken = "comfort-voucher-response:${item.couponId}:${currentScope.generation}",
                    pointerIdentity = invalidation.identity,
                    couponId = item.couponId,
                    spaceId = item.spaceId,
                    threadId = promptThreadId,
                    title = item.title,
                    reason = item.reason,
                    counterpartAccountId = item.grantorAccountId,
                    counterpartDisplayName = item.grantorDisplayName,
                    grantedAt = grantedAt,
                    scope = currentScope,
                ),
            )
            refreshState()
        }
        // Stored after launch. If the job has already finished, the completion handler runs as
        // soon as it is registered and removes the entry.
        resolutionJobs[key] = job
        // The two-argument remove clears the entry only while it still maps to this job, so a
        // newer job under the same key is kept.
        job.invokeOnCompletion { resolutionJobs.remove(key, job) }
    }

    /**
     * A null result makes handleEvent quarantine the event.
     */
    private fun PelvaniaComfortVoucherEvent.toPointer(): ComfortVoucherPointerInvalidation? =
        run {
            val normalizedResourceType = resourceType?.trim()?.lowercase(Locale.ROOT)
            // An explicit type takes precedence. With no type, USED events are treated as coupon
            // pointers.
            val inferredResourceType = when {
                normalizedResourceType == "coupon" -> ComfortVoucherPointerResourceType.COUPON
                normalizedResourceType == "repair_item" -> ComfortVoucherPointerResourceType.REPAIR_ITEM
                // Without a known resource type only USED events count as coupon
                // pointers; anything else is rejected and ends up quarantined.
                eventType == PelvaniaComfortVoucherEventType.USED -> ComfortVoucherPointerResourceType.COUPON
                else -> return@run null
            }
            // The id comes from resourceId and falls back to couponId. The change time likewise
            // comes from changedAt and falls back to occurredAt.
            val id = resourceId?.trim()?.takeIf { it.isNotEmpty() }
                ?: couponId?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@run null
            val occurredText = changedAt?.trim()?.takeIf { it.isNotEmpty() }
                ?: occurredAt?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@run null
            val pointerSpaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() } ?: return@run null
            val targetIds = targetAccountIds.map { it.trim() }.filter { it.isNotEmpty() }
            // Typed events must name at least one target account. An untyped USED event with no
            // targets is addressed to its own account, so an empty target list becomes a list
            // holding just accountId.
            if (normalizedResourceType != null && targetIds.isEmpty()) return@run null
            ComfortVoucherPointerInvalidation(
                eventId = eventId,
                accountId = accountId,
                spaceId = pointerSpaceId,
                resourceType = inferredResourceType,
                resourceId = id,
                targetAccountIds = targetIds.ifEmpty { listOf(accountId) },
                changedAt = occurredText,
                threadId = threadId,
            )
        }

    private fun completedJob(): Job = Job().apply { complete() }

    /**
     * A lease is accepted only while the current scope's capability key equals the lease's scope
     * generation, so a changed key rejects every earlier lease.
     */
    private fun leaseMatchesCurrentScope(lease: ComfortVoucherActionLease): Boolean =
        scopeProvider()?.capabilityKey == lease.scopeGeneration
}
