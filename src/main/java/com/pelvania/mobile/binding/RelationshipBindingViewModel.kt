/*
 * Holds the relationship-binding screen state as a StateFlow and runs each step of pairing two
 * accounts: invitation codes or phone invitations, claiming a previewed code, the inviter's accept
 * or reject, the binding-setup proposal steps, and unpairing after two confirmations. A typical
 * suspend action calls beginBusy, awaits a RelationshipBindingRepository call, then rebuilds state
 * through applyMirrorState, applyPendingInvitation or applyBindingSetup. Failures go to fail,
 * which rethrows cancellation and otherwise turns the error into a user message. applyMirrorState
 * rebuilds the whole UI state from the repository's mirror and reports it through
 * onMirrorStateChanged, so any local field it does not carry over is lost. In debug mode many
 * actions are answered by DebugRelationshipBindingFlow instead of the repository, and top-level
 * helpers pick user-facing messages and decide when a silent auto-refresh is worthwhile.
 */
package com.pelvania.mobile.binding

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionExpiredException
import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Built through the companion factory or RelationshipBindingViewModelFactory.
 * onEndedRelationshipBoundaryResolved is called only from recoverAlreadyEndedRelationship after an
 * unpair fails, and its default returns null, which makes that recovery give up.
 */
class RelationshipBindingViewModel(
    private val repository: RelationshipBindingRepository,
    private val onMirrorStateChanged: (RelationshipBindingMirrorState) -> Unit = {},
    private val debugMode: Boolean = false,
    private val onEndedRelationshipBoundaryResolved: suspend (String) -> RelationshipClosureIdentity? = { null },
) : ViewModel() {
    // Non-null exactly when debugMode is true, so the requireNotNull calls in debug branches
    // cannot fail, while startDebugBinding and applyDebugState do nothing outside debug mode.
    private val debugFlow = if (debugMode) DebugRelationshipBindingFlow() else null
    // Seeded by initialState from data the repository already holds, with no suspend call. Every
    // later change assigns a new value through copy or a fresh constructor call rather than
    // mutating it.
    private val _state = MutableStateFlow(initialState())
    // Gate that lets only one refreshTrackedPendingInvitationSilently run at a time; a second
    // caller returns at once instead of waiting.
    private val silentRefreshInFlight = AtomicBoolean(false)
    // Read-only view for the UI; only this class writes _state.
    val state: StateFlow<RelationshipBindingUiState> = _state.asStateFlow()

    // Re-applies the repository's current mirror through a non-suspending read and keeps any
    // in-progress invite inputs; does nothing in debug mode.
    fun refreshFromMirror() {
        if (debugMode) return
        applyMirrorState(nextNoticeMessage = null, clearRelationshipFlow = false)
    }

    // Loads the binding-setup proposal state only while there is no valid active relationship. A
    // null response clears bindingSetupId, bindingSetupStatus and bindingSetup through
    // applyBindingSetup.
    suspend fun refreshBindingSetup() {
        if (debugMode || _state.value.hasValidActiveRelationship) return
        beginBusy()
        try {
            val response = repository.loadCurrentBindingSetup()
            applyBindingSetup(response = response, nextNoticeMessage = null)
        } catch (error: Exception) {
            fail(error)
        }
    }

    // requireBindingSetupId runs before beginBusy and outside the try, so a missing setup id
    // throws to the caller instead of becoming errorMessage. After a successful save the setup is
    // reloaded, so the shown proposal is the server's.
    suspend fun createBindingProposal(input: RelationshipBindingSetupProposalInput) {
        val setupId = requireBindingSetupId()
        beginBusy()
        try {
            repository.createBindingProposal(setupId, input)
            refreshBindingSetupAfterMutation("关系宠物方案已保存，等待双方确认。")
        } catch (error: Exception) {
            fail(error)
        }
    }

    // The loaded setup and its proposal are checked first and throw IllegalArgumentException to
    // the caller. The proposal version sent is the one in the last loaded snapshot.
    suspend fun confirmBindingProposal() {
        val snapshot = _state.value
        val setup = snapshot.bindingSetup ?: throw IllegalArgumentException("请先加载当前关系准备状态。")
        val proposal = setup.proposal ?: throw IllegalArgumentException("请先保存关系宠物方案。")
        val setupId = requireBindingSetupId()
        beginBusy()
        try {
            repository.confirmBindingProposal(setupId, proposal.proposalVersion)
            refreshBindingSetupAfterMutation("已确认当前关系宠物方案。")
        } catch (error: Exception) {
            fail(error)
        }
    }

    // action is passed to the repository unchanged; its allowed values are not checked here.
    suspend fun setBindingSourceDisposition(action: String) {
        val setupId = requireBindingSetupId()
        beginBusy()
        try {
            repository.setBindingSourceDisposition(setupId, action)
            refreshBindingSetupAfterMutation("关系宠物来源处置已保存。")
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Activation is refused locally unless canActivateBindingSetup passes. On success
    // clearRelationshipFlow is true, so every invite and setup field is reset, and the mirror is
    // read only after the repository call returns.
    suspend fun activateBindingSetup() {
        val setup = _state.value.bindingSetup ?: throw IllegalArgumentException("请先加载当前关系准备状态。")
        if (!canActivateBindingSetup(setup)) {
            throw IllegalArgumentException("双方确认同一关系宠物方案后才能激活关系。")
        }
        val setupId = requireBindingSetupId()
        beginBusy()
        try {
            repository.activateBindingSetup(setupId)
            applyMirrorState(nextNoticeMessage = "关系已建立。", clearRelationshipFlow = true)
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Unlike activation, cancelling fetches a fresh mirror from the server and hands it to
    // applyMirrorState, so the cleared state follows the server rather than the stored mirror.
    suspend fun cancelBindingSetup() {
        val setupId = requireBindingSetupId()
        beginBusy()
        try {
            repository.cancelBindingSetup(setupId)
            val mirror = repository.refreshMirrorFromServer()
            applyMirrorState("关系准备流程已取消。", clearRelationshipFlow = true, mirrorState = mirror)
        } catch (error: Exception) {
            fail(error)
        }
    }

    // In debug mode the remark is trimmed and blank becomes null, e.g. "  " gives null and " Al "
    // gives "Al". Otherwise the raw remark goes to the repository and state is rebuilt from the
    // mirror afterwards.
    fun updateCounterpartyRemark(remark: String?) {
        if (debugMode) {
            val current = _state.value
            val nextRemark = remark?.trim()?.takeIf { it.isNotEmpty() }
            applyDebugState(
                current.copy(
                    counterpartyRemark = nextRemark,
                ),
            )
            return
        }
        repository.updateCounterpartyRemark(remark)
        applyMirrorState(nextNoticeMessage = null, clearRelationshipFlow = false)
    }

    // Hands the current state to DebugRelationshipBindingFlow.start and applies what it returns;
    // outside debug mode this returns without any change.
    fun startDebugBinding() {
        val debugFlow = debugFlow ?: return
        applyDebugState(debugFlow.start(_state.value))
    }

    // With a message argument the notice is cleared only if it still equals that text, so a
    // delayed dismissal of an old notice does not erase a newer one. With null it clears whatever
    // notice is shown.
    fun clearNoticeMessage(message: String? = null) {
        val current = _state.value
        if (message != null && current.noticeMessage != message) return
        _state.value = current.copy(noticeMessage = null)
    }

    // With an active relationship this refreshes the mirror from the server and reports an unpair
    // if one happened. Otherwise it re-fetches the invitation currently tracked as inviter or
    // claimant.
    suspend fun resumePendingInvitation() {
        if (debugMode) return
        if (_state.value.hasValidActiveRelationship) {
            refreshBoundRelationshipState(
                nextNoticeMessage = null,
                unpairedNoticeMessage = "关系已解除。",
                silent = false,
            )
            return
        }

        // Captured before the request, so notice selection and clearing use the role that was
        // tracked when the refresh began.
        val pendingActorRole = currentTrackedPendingActorRole()
        val pending = try {
            repository.refreshPendingInvitation(currentTrackedPendingInvitation())
        } catch (error: Exception) {
            // Server errors (status 500 or above) are swallowed only when nothing was tracked,
            // e.g. a 503 with no generated code and no claimed preview just re-applies the mirror.
            // Any other failure becomes errorMessage.
            if (shouldSuppressRelationshipBindingResumeFailure(error, pendingActorRole)) {
                applyMirrorState(nextNoticeMessage = null, clearRelationshipFlow = false)
                clearTrackedPendingState(pendingActorRole)
                return
            }
            fail(error)
            return
        }
        // Null means no open invitation remains: the mirror is applied with a terminal-invitation
        // notice if one applies, then the fields of the tracked role are reset.
        if (pending == null) {
            applyMirrorState(
                nextNoticeMessage = consumeTerminalPendingInvitationNotice(pendingActorRole),
                clearRelationshipFlow = false,
            )
            clearTrackedPendingState(pendingActorRole)
            return
        }
        applyPendingInvitation(pending, nextNoticeMessage = null)
    }

    // User-triggered refresh that shows a notice even when nothing changed. In the bound branch
    // beginBusy is called here, and refreshBoundRelationshipState clears busy again through
    // applyMirrorState or fail.
    suspend fun refreshPendingInvitationStatus() {
        if (debugMode) return
        if (_state.value.hasValidActiveRelationship) {
            beginBusy()
            refreshBoundRelationshipState(
                nextNoticeMessage = "绑定状态已刷新。",
                unpairedNoticeMessage = "关系已解除。",
                silent = false,
            )
            return
        }
        beginBusy()
        try {
            val pendingActorRole = currentTrackedPendingActorRole()
            val pending = repository.refreshPendingInvitation(currentTrackedPendingInvitation())
            if (pending == null) {
                // Read after refreshPendingInvitation, so relationshipBound reflects whatever the
                // repository stored during that refresh.
                val mirrorState = repository.mirrorState()
                val terminalNotice = consumeTerminalPendingInvitationNotice(pendingActorRole)
                // Notice priority: a newly bound relationship wins over a terminal-invitation
                // notice, which wins over the generic refreshed text.
                applyMirrorState(
                    nextNoticeMessage = when {
                        mirrorState.relationshipBound -> "关系已建立。"
                        terminalNotice != null -> terminalNotice
                        else -> "绑定状态已刷新。"
                    },
                    clearRelationshipFlow = false,
                )
                clearTrackedPendingState(pendingActorRole)
                return
            }

            applyPendingInvitation(pending, nextNoticeMessage = "绑定状态已刷新。")
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Keeps the loaded preview only while the trimmed input still equals its code. For example,
    // preview code AB12 with input " AB12 " keeps it, but AB1 drops both the preview and the
    // chosen relationship type. The untrimmed text is stored as typed.
    fun updatePreviewCodeInput(value: String) {
        val nextCode = value.trim()
        val existingPreview = _state.value.preview?.takeIf { nextCode.isNotEmpty() && it.code == nextCode }
        _state.value = _state.value.copy(
            errorMessage = null,
            noticeMessage = null,
            previewCodeInput = value,
            preview = existingPreview,
            selectedRelationshipType = if (existingPreview != null) _state.value.selectedRelationshipType else null,
        )
    }

    // Values that RelationshipBindingType.fromWire cannot parse are ignored; a parsed one is
    // stored as that type's wireValue.
    fun selectRelationshipType(value: String) {
        val type = RelationshipBindingType.fromWire(value) ?: return
        _state.value = _state.value.copy(
            errorMessage = null,
            noticeMessage = null,
            selectedRelationshipType = type.wireValue,
        )
    }

    fun updateRecipientPhoneInput(value: String) {
        _state.value = _state.value.copy(
            errorMessage = null,
            noticeMessage = null,
            recipientPhoneInput = value,
        )
    }

    // Same parsing as selectRelationshipType, but for the type sent with a phone invitation.
    fun selectOutgoingRelationshipType(value: String) {
        val type = RelationshipBindingType.fromWire(value) ?: return
        _state.value = _state.value.copy(
            errorMessage = null,
            noticeMessage = null,
            selectedOutgoingRelationshipType = type.wireValue,
        )
    }

    // Returns the new code and also stores it; clearing generatedPreview drops any preview left
    // from an earlier invitation. A failure is shown and also rethrown so the caller can react. In
    // debug mode the code comes from the debug flow, and requireNotNull throws if start left none.
    suspend fun createInvitation(): RelationshipBindingGeneratedCode {
        if (debugMode) {
            startDebugBinding()
            return requireNotNull(_state.value.generatedCode)
        }
        beginBusy()
        try {
            val invitation = repository.createInvitation()
            _state.value = _state.value.copy(
                busy = false,
                errorMessage = null,
                noticeMessage = "绑定码已生成，让对方输入后发起请求。",
                generatedCode = invitation,
                generatedPreview = null,
            )
            return invitation
        } catch (error: Exception) {
            fail(error)
            throw error
        }
    }

    // In debug mode the debug flow's generatedPreview is returned, started on first use. Otherwise
    // the current input is previewed through the server.
    suspend fun previewEnteredCode(): RelationshipBindingPreview {
        if (debugMode) {
            if (_state.value.generatedPreview == null) {
                startDebugBinding()
            }
            return requireNotNull(_state.value.generatedPreview)
        }
        return previewCode(_state.value.previewCodeInput)
    }

    // Requires an existing code or preview, then runs the full refreshPendingInvitationStatus with
    // its busy flag and notices. It returns whatever generatedPreview is afterwards, which is null
    // if the invitation ended.
    suspend fun refreshGeneratedCodePreview(): RelationshipBindingPreview? {
        if (debugMode) {
            if (_state.value.generatedPreview == null) {
                startDebugBinding()
            }
            return _state.value.generatedPreview
        }
        if (_state.value.generatedCode == null && _state.value.generatedPreview == null) {
            throw IllegalArgumentException("Create a binding code first.")
        }
        refreshPendingInvitationStatus()
        return _state.value.generatedPreview
    }

    // Background poll: skips states that shouldAutoRefreshRelationshipBinding rejects and never
    // shows errors from the status request. The finally block releases the gate on every exit from
    // the try, including early returns and cancellation.
    suspend fun refreshTrackedPendingInvitationSilently() {
        if (debugMode) return
        if (!silentRefreshInFlight.compareAndSet(false, true)) return
        try {
            val current = _state.value
            if (!shouldAutoRefreshRelationshipBinding(current)) return
            if (current.hasValidActiveRelationship) {
                refreshBoundRelationshipState(
                    nextNoticeMessage = null,
                    unpairedNoticeMessage = "关系已解除。",
                    silent = true,
                )
                return
            }

            // Status before the refresh, taken from the inviter's preview, then its code, then a
            // claimant preview. It is used only to detect the pending-to-claimed change below.
            val previousInvitationStatus = current.generatedPreview?.invitationStatus
                ?: current.generatedCode?.status
                ?: current.preview?.invitationStatus
            val pendingActorRole = currentTrackedPendingActorRole()
            val pending = try {
                repository.refreshPendingInvitation(currentTrackedPendingInvitation())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A silent refresh ignores failures of the status request.
                return
            }
            if (pending == null) {
                // Unlike the user-triggered refresh there is no generic notice: the result is the
                // bound message, the terminal notice, or null.
                val mirrorState = repository.mirrorState()
                val terminalNotice = consumeTerminalPendingInvitationNotice(pendingActorRole)
                applyMirrorState(
                    nextNoticeMessage = if (mirrorState.relationshipBound) "关系已建立。" else terminalNotice,
                    clearRelationshipFlow = false,
                )
                clearTrackedPendingState(pendingActorRole)
                return
            }
            // Only the inviter gets a notice, and only when this poll saw the status change. For
            // example, previous pending and now claimed gives the request-received notice, while
            // claimed and still claimed gives none.
            val silentNoticeMessage = when {
                pendingActorRole == "inviter" && previousInvitationStatus == "pending" &&
                    pending.invitationStatus == "claimed" -> "对方已发来绑定申请。"
                else -> null
            }
            applyPendingInvitation(pending, nextNoticeMessage = silentNoticeMessage)
        } finally {
            silentRefreshInFlight.set(false)
        }
    }

    // Validates the code, reuses or fetches a claimable preview, requires a selected relationship
    // type, then sends the claim with that type attached. Non-null values returned by the server
    // replace the local selection.
    suspend fun claimPreviewedInvitation() {
        if (debugMode) {
            _state.value = _state.value.copy(
                errorMessage = null,
                noticeMessage = "调试绑定请求已经在等待确认。",
            )
            return
        }
        try {
            // Null means resolveClaimPreview has already written an error or recovery notice into
            // state.
            val preview = resolveClaimPreview() ?: return
            val selectedType = RelationshipBindingType.fromWire(_state.value.selectedRelationshipType)
            if (selectedType == null) {
                _state.value = _state.value.copy(errorMessage = "请选择绑定关系类别。", noticeMessage = null)
                return
            }
            val resolvedPreview = preview.copy(
                relationshipType = selectedType.wireValue,
                relationshipLabel = selectedType.displayLabel,
            )
            // beginBusy comes after validation, so the early returns above leave busy as it was;
            // previewCode inside resolveClaimPreview may already have set and cleared it.
            beginBusy()
            val claimed = repository.claimInvitation(resolvedPreview)
            _state.value = _state.value.copy(
                busy = false,
                errorMessage = null,
                preview = resolvedPreview.copy(
                    invitationStatus = claimed.invitation.status,
                    relationshipType = claimed.invitation.relationshipType ?: selectedType.wireValue,
                    relationshipLabel = claimed.invitation.relationshipLabel ?: selectedType.displayLabel,
                    claimedAt = claimed.invitation.claimedAt,
                    confirmedAt = claimed.invitation.confirmedAt,
                    decision = claimed.invitation.decision,
                    spaceId = claimed.invitation.spaceId,
                ),
                selectedRelationshipType = claimed.invitation.relationshipType ?: selectedType.wireValue,
                noticeMessage = "已发出绑定请求，等待对方确认。",
            )
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Accept and reject act on generatedPreview, so they are the inviter's answer to a claim; both
    // go through confirmPreviewedInvitation.
    suspend fun acceptPreviewedInvitation() {
        if (debugMode) {
            val flow = requireNotNull(debugFlow)
            applyDebugState(flow.accept(_state.value))
            return
        }
        confirmPreviewedInvitation(
            decision = "accept",
            nextNoticeMessage = "关系已建立。",
        )
    }

    suspend fun rejectPreviewedInvitation() {
        if (debugMode) {
            val flow = requireNotNull(debugFlow)
            applyDebugState(flow.reject(_state.value))
            return
        }
        confirmPreviewedInvitation(
            decision = "reject",
            nextNoticeMessage = "已拒绝本次绑定请求。",
        )
    }

    // The id is taken from the generated code first, then from generatedPreview, which is all a
    // phone invitation stores. A missing id throws before busy is set.
    suspend fun revokePendingInvitation() {
        if (debugMode) {
            val flow = requireNotNull(debugFlow)
            applyDebugState(
                flow.reject(_state.value).copy(
                    noticeMessage = "调试绑定请求已撤销。",
                ),
            )
            return
        }
        val invitationId = _state.value.generatedCode?.invitationId ?: _state.value.generatedPreview?.invitationId ?: error("There is no pending binding code to revoke.")
        beginBusy()
        try {
            repository.revokePendingInvitation(
                invitationId = invitationId,
                fallbackPendingInvitation = currentTrackedPendingInvitation(),
            )
            applyMirrorState(nextNoticeMessage = "绑定码已撤销。", clearRelationshipFlow = false)
            // applyMirrorState kept the generated fields because clearRelationshipFlow is false,
            // so they are dropped here.
            _state.value = _state.value.copy(generatedCode = null, generatedPreview = null)
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Claimant-side cancel: the id comes only from preview, and a missing one throws before busy
    // is set.
    suspend fun cancelPendingInvitation() {
        if (debugMode) {
            val flow = requireNotNull(debugFlow)
            applyDebugState(
                flow.reject(_state.value).copy(
                    noticeMessage = "调试绑定请求已取消。",
                ),
            )
            return
        }
        val invitationId = _state.value.preview?.invitationId ?: error("There is no pending binding request to cancel.")
        beginBusy()
        try {
            repository.cancelPendingInvitation(
                invitationId = invitationId,
                fallbackPendingInvitation = currentTrackedPendingInvitation(),
            )
            applyMirrorState(nextNoticeMessage = "已取消绑定请求。", clearRelationshipFlow = false)
            // Clears the typed code, the preview and any generated code; recipientPhoneInput and
            // the selected types stay.
            _state.value = _state.value.copy(generatedCode = null, previewCodeInput = "", preview = null)
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Unpair needs two UI confirmations: step 1 here and step 2 through advanceUnpairConfirmation.
    // Outside debug mode confirmUnpairRelationship refuses to run below step 2, and step 0 means
    // no confirmation is open.
    fun requestUnpairConfirmation() {
        val current = _state.value
        if (!current.hasValidActiveRelationship) return
        _state.value = current.copy(
            errorMessage = null,
            noticeMessage = null,
            awaitingUnpairConfirmation = true,
            unpairConfirmationStep = 1,
        )
    }

    fun dismissUnpairConfirmation() {
        _state.value = _state.value.copy(
            awaitingUnpairConfirmation = false,
            unpairConfirmationStep = 0,
        )
    }

    // Moves only from step 1 to step 2; calls in any other state are ignored, so repeated taps
    // cannot skip ahead.
    fun advanceUnpairConfirmation() {
        val current = _state.value
        if (!current.awaitingUnpairConfirmation || current.unpairConfirmationStep != 1) return
        _state.value = current.copy(unpairConfirmationStep = 2)
    }

    // Outside debug mode this needs confirmation step 2 and no busy action, while debug mode skips
    // both checks. On failure it first asks the repository to recover a pending unpair, then
    // checks for an already-ended relationship, and shows the error only if both give nothing.
    suspend fun confirmUnpairRelationship() {
        val current = _state.value
        if (!debugMode && (!current.awaitingUnpairConfirmation || current.unpairConfirmationStep < 2)) return
        if (current.busy) return
        if (debugMode) {
            val flow = requireNotNull(debugFlow)
            applyDebugState(
                flow.reject(current).copy(
                    noticeMessage = "调试关系已解除。",
                ),
            )
            return
        }
        beginBusy()
        try {
            // A missing space id throws inside the try, so it takes the same recovery path as a
            // server failure.
            val relationshipSpaceId = current.activeSpaceId
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: error("关系已建立，但共享空间仍在同步，请稍后再试。")
            repository.unpairRelationship(relationshipSpaceId)
            applyMirrorState(nextNoticeMessage = "关系已解除。", clearRelationshipFlow = true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // If an earlier unpair attempt can be recovered, the repository returns the resulting
            // mirror. Errors from this attempt other than cancellation are ignored.
            try {
                val recoveredState = repository.recoverPendingUnpairAttempt()
                if (recoveredState != null) {
                    applyMirrorState(
                        nextNoticeMessage = "关系已解除。",
                        clearRelationshipFlow = true,
                        mirrorState = recoveredState,
                    )
                    return
                }
            } catch (recoverError: CancellationException) {
                throw recoverError
            } catch (recoverError: Exception) {
                // Falls through to the ended-relationship recovery below.
            }
            if (!recoverAlreadyEndedRelationship(error)) fail(error)
        }
    }

    // Alias for confirmUnpairRelationship, with the same confirmation-step requirement.
    suspend fun unpairRelationship() {
        confirmUnpairRelationship()
    }

    // Stores the server's form of the code as the input, and an invitation that already carries a
    // relationship type replaces the user's choice. An already-open invitation is not an error
    // here: the existing request is restored and returned in place of the requested preview.
    private suspend fun previewCode(code: String): RelationshipBindingPreview {
        beginBusy()
        try {
            val preview = repository.previewInvitation(code)
            _state.value = _state.value.copy(
                busy = false,
                errorMessage = null,
                noticeMessage = null,
                previewCodeInput = preview.code,
                preview = preview,
                selectedRelationshipType = preview.relationshipType ?: _state.value.selectedRelationshipType,
            )
            return preview
        } catch (error: Exception) {
            val recovered = recoverPendingInvitationConflict(error)
            if (recovered == null) {
                fail(error)
                throw error
            }
            return recovered
        }
    }

    // Returns a claimable preview, or null after writing the reason into state. It rejects an
    // empty input and the user's own generated code, reuses the loaded preview when
    // canClaimPreview allows, and otherwise fetches one, which can throw to the caller.
    private suspend fun resolveClaimPreview(): RelationshipBindingPreview? {
        val current = _state.value
        val submittedCode = current.previewCodeInput.trim()
        if (submittedCode.isEmpty()) {
            _state.value = current.copy(errorMessage = "请输入绑定码。", noticeMessage = null)
            return null
        }
        if (submittedCode == current.generatedCode?.code) {
            _state.value = current.copy(errorMessage = "不能输入自己的绑定码。", noticeMessage = null)
            return null
        }
        val reusablePreview = current.preview?.takeIf { current.canClaimPreview }
        val preview = reusablePreview ?: previewCode(submittedCode)
        val nextState = _state.value
        // Detects that previewCode took the already-open recovery path. This text must stay
        // identical to the notice set in recoverPendingInvitationConflict for the check to match.
        if (nextState.noticeMessage == "你还有未完成的绑定请求，已为你恢复到当前请求。") {
            return null
        }
        // Checked on the state after any fetch, so a freshly loaded preview in a status that
        // cannot be claimed gets its message from relationshipBindingPreviewUnavailableMessage.
        if (!nextState.canClaimPreview) {
            _state.value = nextState.copy(
                errorMessage = relationshipBindingPreviewUnavailableMessage(preview),
                noticeMessage = null,
            )
            return null
        }
        return preview
    }

    // Sends the inviter's decision for generatedPreview's invitation, re-applies the stored
    // mirror, then clears the code, generatedPreview and preview. A missing generatedPreview
    // throws before busy is set.
    private suspend fun confirmPreviewedInvitation(
        decision: String,
        nextNoticeMessage: String,
    ) {
        val preview = _state.value.generatedPreview ?: error("Load the binding request before confirming it.")
        beginBusy()
        try {
            repository.confirmInvitation(invitationId = preview.invitationId, decision = decision)
            applyMirrorState(
                nextNoticeMessage = nextNoticeMessage,
                clearRelationshipFlow = false,
            )
            _state.value = _state.value.copy(generatedCode = null, generatedPreview = null, preview = null)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Debug mode reads only the mirror. Otherwise a stored pending invitation fills either the
    // inviter fields or the claimant fields according to actorRole, but only while it has no
    // bindingSetupStatus, and the setup id and status prefer the invitation's values over the
    // mirror's.
    private fun initialState(): RelationshipBindingUiState {
        if (debugMode) {
            val mirrorState = repository.mirrorState()
            return RelationshipBindingUiState(
                relationshipBound = mirrorState.relationshipBound,
                activeSpaceId = mirrorState.activeSpaceId,
                activeSpaceType = mirrorState.activeSpaceType,
                relationshipBoundAt = mirrorState.relationshipBoundAt,
                counterpartyAccountId = mirrorState.counterpartyAccountId,
                counterpartyDisplayName = mirrorState.counterpartyDisplayName,
                counterpartyRemark = mirrorState.counterpartyRemark,
                counterpartyAvatarUrl = mirrorState.counterpartyAvatarUrl,
                counterpartyGender = mirrorState.counterpartyGender,
                relationshipType = mirrorState.relationshipType,
                relationshipLabel = mirrorState.relationshipLabel,
                relationshipMode = mirrorState.relationshipMode,
                relationshipLifecycleEpoch = mirrorState.relationshipLifecycleEpoch,
                relationshipCapabilitySnapshotId = mirrorState.relationshipCapabilitySnapshotId,
                relationshipPetId = mirrorState.relationshipPetId,
                privatePetId = mirrorState.privatePetId,
                endedRelationshipSpaceId = mirrorState.endedRelationshipSpaceId,
                endedRelationshipEpoch = mirrorState.endedRelationshipEpoch,
                endedRelationshipAt = mirrorState.endedRelationshipAt,
                bindingSetupId = mirrorState.bindingSetupId,
                bindingSetupStatus = mirrorState.bindingSetupStatus,
                currentAccountId = repository.currentSession()?.accountId,
            )
        }

        val mirrorState = repository.mirrorState()
        val pending = repository.pendingInvitation()
        // An invitation that has moved into a binding setup shows up only through setupId and
        // setupStatus, not as an inviter or claimant in progress.
        val pendingInviter = pending
            ?.takeIf { it.actorRole == "inviter" && it.bindingSetupStatus == null }
        val pendingClaimant = pending
            ?.takeIf { it.actorRole == "claimant" && it.bindingSetupStatus == null }
        val setupId = pending?.bindingSetupId ?: mirrorState.bindingSetupId
        val setupStatus = pending?.bindingSetupStatus ?: mirrorState.bindingSetupStatus
        return RelationshipBindingUiState(
            relationshipBound = mirrorState.relationshipBound,
            activeSpaceId = mirrorState.activeSpaceId,
            activeSpaceType = mirrorState.activeSpaceType,
            relationshipBoundAt = mirrorState.relationshipBoundAt,
            counterpartyAccountId = mirrorState.counterpartyAccountId,
            counterpartyDisplayName = mirrorState.counterpartyDisplayName,
            counterpartyRemark = mirrorState.counterpartyRemark,
            counterpartyAvatarUrl = mirrorState.counterpartyAvatarUrl,
            counterpartyGender = mirrorState.counterpartyGender,
            relationshipType = mirrorState.relationshipType,
            relationshipLabel = mirrorState.relationshipLabel,
            relationshipMode = mirrorState.relationshipMode,
            relationshipLifecycleEpoch = mirrorState.relationshipLifecycleEpoch,
            relationshipCapabilitySnapshotId = mirrorState.relationshipCapabilitySnapshotId,
            relationshipPetId = mirrorState.relationshipPetId,
            privatePetId = mirrorState.privatePetId,
            endedRelationshipSpaceId = mirrorState.endedRelationshipSpaceId,
            endedRelationshipEpoch = mirrorState.endedRelationshipEpoch,
            endedRelationshipAt = mirrorState.endedRelationshipAt,
            bindingSetupId = setupId,
            bindingSetupStatus = setupStatus,
            currentAccountId = repository.currentSession()?.accountId,
            generatedCode = pendingInviter?.toGeneratedCode(),
            generatedPreview = pendingInviter?.toPreview(),
            recipientPhoneInput = "",
            selectedOutgoingRelationshipType = pendingInviter?.relationshipType,
            previewCodeInput = pendingClaimant?.code ?: "",
            preview = pendingClaimant?.toPreview(),
            selectedRelationshipType = pendingClaimant?.relationshipType,
        )
    }

    // Fetches the mirror from the server; in silent mode a fetch error returns without touching
    // busy or errorMessage. A mirror that is no longer bound clears the whole flow and shows
    // unpairedNoticeMessage.
    private suspend fun refreshBoundRelationshipState(
        nextNoticeMessage: String?,
        unpairedNoticeMessage: String?,
        silent: Boolean,
    ) {
        val mirrorState = try {
            repository.refreshMirrorFromServer()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!silent) fail(error)
            return
        }
        if (!mirrorState.relationshipBound) {
            applyMirrorState(
                nextNoticeMessage = unpairedNoticeMessage,
                clearRelationshipFlow = true,
                mirrorState = mirrorState,
            )
            return
        }
        applyMirrorState(
            nextNoticeMessage = nextNoticeMessage,
            clearRelationshipFlow = false,
            mirrorState = mirrorState,
        )
    }

    // Treats an unpair failure as success when the relationship had already ended. It needs one of
    // four error codes, a non-blank space id, a closure identity for that same space and a
    // compatible lifecycle epoch, and returns false at the first missing piece so the caller shows
    // the error.
    private suspend fun recoverAlreadyEndedRelationship(error: Exception): Boolean {
        val apiError = error as? NativeAuthApiException ?: return false
        if (
            apiError.code !in setOf(
                "relationship_already_ended",
                "relationship_missing_active_participant",
                "relationship_unpair_forbidden",
                "not_found",
            )
        ) {
            return false
        }
        // The state's space id comes first, then the stored mirror's; both are trimmed and blank
        // counts as missing.
        val relationshipSpaceId = _state.value.activeSpaceId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: repository.mirrorState().activeSpaceId
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            ?: return false
        val identity = try {
            onEndedRelationshipBoundaryResolved(relationshipSpaceId)
        } catch (resolveError: CancellationException) {
            throw resolveError
        } catch (resolveError: Exception) {
            return false
        }
        if (identity == null) return false
        if (identity.relationshipSpaceId.trim() != relationshipSpaceId) return false
        // Without a normalized local epoch the recovery gives up. A remote identity with no epoch
        // is accepted and recorded with the local epoch, while a remote epoch that differs stops
        // it.
        val currentEpoch = normalizeRelationshipLifecycleEpoch(
            _state.value.relationshipLifecycleEpoch ?: repository.mirrorState().relationshipLifecycleEpoch,
        ) ?: return false
        val remoteEpoch = normalizeRelationshipLifecycleEpoch(identity.relationshipLifecycleEpoch)
        if (remoteEpoch != null && remoteEpoch != currentEpoch) return false
        // Only IllegalArgumentException from recording becomes false; other exceptions propagate
        // out of this method.
        val mirrorState = try {
            repository.recordEndedRelationshipBoundary(
                identity.copy(relationshipLifecycleEpoch = currentEpoch),
            )
        } catch (recordError: IllegalArgumentException) {
            return false
        }
        applyMirrorState(
            nextNoticeMessage = "关系已解除。",
            clearRelationshipFlow = true,
            mirrorState = mirrorState,
        )
        return true
    }

    // Prefers the id stored in state, then the loaded setup's id; blank counts as missing, and
    // error() throws IllegalStateException.
    private fun requireBindingSetupId(): String {
        val candidate = _state.value.bindingSetupId ?: _state.value.bindingSetup?.setup?.id
        return candidate?.trim()?.takeIf { it.isNotEmpty() }
            ?: error("当前没有可操作的关系准备流程。")
    }

    // Activation needs status final_setup, the loaded proposal on the setup's current version, at
    // least one participant, every trimmed participant id among the proposal's confirmed ids, and
    // no final confirmation blockers. For example, participants a and b with confirmed ids " a"
    // and b pass, while only a confirmed fails.
    private fun canActivateBindingSetup(setupResponse: NativeRelationshipBindingSetupResponse): Boolean {
        val proposal = setupResponse.proposal ?: return false
        if (setupResponse.setup.status != "final_setup") return false
        if (setupResponse.setup.currentProposalVersion != proposal.proposalVersion) return false
        if (setupResponse.setup.participantAccountIds.isEmpty()) return false
        return setupResponse.setup.participantAccountIds.all { participantId ->
            proposal.confirmedAccountIds.any { it.trim() == participantId.trim() }
        } && setupResponse.finalConfirmationBlockers.isEmpty()
    }

    // Reloads the setup after a change so state shows the server's version together with the given
    // success notice.
    private suspend fun refreshBindingSetupAfterMutation(successNoticeMessage: String?) {
        val response = repository.loadCurrentBindingSetup()
        applyBindingSetup(
            response = response,
            nextNoticeMessage = successNoticeMessage,
        )
    }

    // Replaces only the setup fields, the messages and busy; a null response clears the setup
    // fields, and relationship and invitation fields stay as they are.
    private fun applyBindingSetup(
        response: NativeRelationshipBindingSetupResponse?,
        nextNoticeMessage: String?,
    ) {
        val current = _state.value
        _state.value = current.copy(
            bindingSetupId = response?.setup?.id,
            bindingSetupStatus = response?.setup?.status,
            bindingSetup = response,
            busy = false,
            errorMessage = null,
            noticeMessage = nextNoticeMessage,
        )
    }

    // Uses the supplied mirror or the repository's stored one and constructs a fresh UiState, so
    // any constructor parameter not passed here takes its default. In-progress invite inputs are
    // carried over unless clearRelationshipFlow is set, and onMirrorStateChanged runs after state
    // is assigned.
    private fun applyMirrorState(
        nextNoticeMessage: String?,
        clearRelationshipFlow: Boolean,
        mirrorState: RelationshipBindingMirrorState? = null,
    ) {
        val resolvedMirrorState = mirrorState ?: repository.mirrorState()
        val current = _state.value
        // The loaded setup survives only when the flow is not being cleared, the relationship is
        // not bound, the mirror still names a setup, and the ids agree or the mirror has no id.
        // For example, a mirror on setup s1 with loaded setup s2 drops it.
        val preserveBindingSetup = if (clearRelationshipFlow || resolvedMirrorState.relationshipBound) {
            null
        } else if (resolvedMirrorState.bindingSetupId != null || resolvedMirrorState.bindingSetupStatus != null) {
            current.bindingSetup?.takeIf {
                resolvedMirrorState.bindingSetupId == null || it.setup.id == resolvedMirrorState.bindingSetupId
            }
        } else {
            null
        }
        _state.value = RelationshipBindingUiState(
            relationshipBound = resolvedMirrorState.relationshipBound,
            activeSpaceId = resolvedMirrorState.activeSpaceId,
            activeSpaceType = resolvedMirrorState.activeSpaceType,
            relationshipBoundAt = resolvedMirrorState.relationshipBoundAt,
            counterpartyAccountId = resolvedMirrorState.counterpartyAccountId,
            counterpartyDisplayName = resolvedMirrorState.counterpartyDisplayName,
            counterpartyRemark = resolvedMirrorState.counterpartyRemark,
            counterpartyAvatarUrl = resolvedMirrorState.counterpartyAvatarUrl,
            counterpartyGender = resolvedMirrorState.counterpartyGender,
            relationshipType = resolvedMirrorState.relationshipType,
            relationshipLabel = resolvedMirrorState.relationshipLabel,
            relationshipMode = resolvedMirrorState.relationshipMode,
            relationshipLifecycleEpoch = resolvedMirrorState.relationshipLifecycleEpoch,
            relationshipCapabilitySnapshotId = resolvedMirrorState.relationshipCapabilitySnapshotId,
            relationshipPetId = resolvedMirrorState.relationshipPetId,
            privatePetId = resolvedMirrorState.privatePetId,
            endedRelationshipSpaceId = resolvedMirrorState.endedRelationshipSpaceId,
            endedRelationshipEpoch = resolvedMirrorState.endedRelationshipEpoch,
            endedRelationshipAt = resolvedMirrorState.endedRelationshipAt,
            bindingSetupId = resolvedMirrorState.bindingSetupId,
            bindingSetupStatus = resolvedMirrorState.bindingSetupStatus,
            bindingSetup = preserveBindingSetup,
            currentAccountId = repository.currentSession()?.accountId,
            busy = false,
            errorMessage = null,
            noticeMessage = nextNoticeMessage,
            generatedCode = if (clearRelationshipFlow) null else current.generatedCode,
            generatedPreview = if (clearRelationshipFlow) null else current.generatedPreview,
            recipientPhoneInput = if (clearRelationshipFlow) "" else current.recipientPhoneInput,
            selectedOutgoingRelationshipType = if (clearRelationshipFlow) null else current.selectedOutgoingRelationshipType,
            previewCodeInput = if (clearRelationshipFlow) "" else current.previewCodeInput,
            preview = if (clearRelationshipFlow) null else current.preview,
            selectedRelationshipType = if (clearRelationshipFlow) null else current.selectedRelationshipType,
            awaitingUnpairConfirmation = if (clearRelationshipFlow || !resolvedMirrorState.relationshipBound) false else current.awaitingUnpairConfirmation,
            unpairConfirmationStep = if (clearRelationshipFlow || !resolvedMirrorState.relationshipBound) 0 else current.unpairConfirmationStep,
        )
        onMirrorStateChanged(resolvedMirrorState)
    }

    // Debug-only state write that also reports the derived debug mirror; it is ignored when
    // debugFlow is null.
    private fun applyDebugState(nextState: RelationshipBindingUiState) {
        val debugFlow = debugFlow ?: return
        _state.value = nextState
        onMirrorStateChanged(debugFlow.mirrorState(nextState))
    }

    // Clears earlier messages at the start of an action, so an old error or notice does not stay
    // beside the new busy state.
    private fun beginBusy() {
        _state.value = _state.value.copy(busy = true, errorMessage = null, noticeMessage = null)
    }

    // Rethrows cancellation so a cancelled coroutine is not shown as an error. Otherwise it ends
    // busy and sets a user-facing message while leaving noticeMessage untouched.
    private fun fail(error: Exception) {
        if (error is CancellationException) {
            throw error
        }
        _state.value = _state.value.copy(
            busy = false,
            errorMessage = releaseRelationshipBindingFailureMessage(error),
        )
    }

    // Handles only the trimmed server code relationship_invitation_already_open: it re-fetches the
    // tracked invitation and restores it with the recovered notice. It returns the inviter preview
    // if present, else the claimant preview, or null when any step fails so the caller reports the
    // original error.
    private suspend fun recoverPendingInvitationConflict(error: Exception): RelationshipBindingPreview? {
        val apiError = error as? NativeAuthApiException ?: return null
        if (apiError.code?.trim() != "relationship_invitation_already_open") return null

        val pending = try {
            repository.refreshPendingInvitation(currentTrackedPendingInvitation())
        } catch (refreshError: CancellationException) {
            throw refreshError
        } catch (refreshError: Exception) {
            return null
        } ?: return null

        applyPendingInvitation(
            pendingInvitation = pending,
            nextNoticeMessage = "你还有未完成的绑定请求，已为你恢复到当前请求。",
        )

        return _state.value.generatedPreview ?: _state.value.preview
    }

    // Normalizes and validates the phone number and requires a type before any request. On success
    // the pending invitation is shown as generatedPreview with no generatedCode, and the
    // normalized number replaces the typed one.
    suspend fun createPhoneInvitation() {
        if (debugMode) { startDebugBinding(); return }
        val current = _state.value
        val phone = normalizeRelationshipBindingPhoneNumber(current.recipientPhoneInput)
        val type = RelationshipBindingType.fromWire(current.selectedOutgoingRelationshipType)
        if (!isValidRelationshipBindingPhoneNumber(phone)) {
            _state.value = current.copy(errorMessage = "请输入有效的手机号。", noticeMessage = null); return
        }
        if (type == null) {
            _state.value = current.copy(errorMessage = "请选择绑定关系类型。", noticeMessage = null); return
        }
        beginBusy()
        try {
            val pending = repository.createInvitationByPhone(phone, type.wireValue)
            _state.value = _state.value.copy(
                busy = false,
                errorMessage = null,
                noticeMessage = "绑定请求已发出，等待对方确认。",
                generatedCode = null,
                generatedPreview = pending.toPreview(),
                recipientPhoneInput = phone,
                selectedOutgoingRelationshipType = type.wireValue,
            )
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Re-applies the stored mirror, then lays the invitation on top. Once the invitation's setup
    // status is awaiting_inviter_confirmation or final_setup, all invite fields are cleared and
    // only the setup id and status are kept; otherwise the inviter or claimant fields are filled
    // according to actorRole.
    private fun applyPendingInvitation(
        pendingInvitation: RelationshipBindingPendingInvitation,
        nextNoticeMessage: String?,
    ) {
        applyMirrorState(
            nextNoticeMessage = nextNoticeMessage,
            clearRelationshipFlow = false,
        )
        if (
            pendingInvitation.bindingSetupStatus == "awaiting_inviter_confirmation" ||
            pendingInvitation.bindingSetupStatus == "final_setup"
        ) {
            _state.value = _state.value.copy(
                bindingSetupId = pendingInvitation.bindingSetupId,
                bindingSetupStatus = pendingInvitation.bindingSetupStatus,
                generatedCode = null,
                generatedPreview = null,
                recipientPhoneInput = "",
                selectedOutgoingRelationshipType = null,
                previewCodeInput = "",
                preview = null,
                selectedRelationshipType = null,
            )
            return
        }

        // An inviter invitation with a blank code yields only a preview and no generatedCode; any
        // role other than inviter is treated as claimant.
        _state.value = if (pendingInvitation.actorRole == "inviter") {
            _state.value.copy(
                generatedCode = pendingInvitation.takeIf { it.code.isNotBlank() }?.toGeneratedCode(),
                generatedPreview = pendingInvitation.toPreview(),
                selectedOutgoingRelationshipType = pendingInvitation.relationshipType,
                selectedRelationshipType = null,
            )
        } else {
            _state.value.copy(
                previewCodeInput = pendingInvitation.code,
                preview = pendingInvitation.toPreview(),
                selectedRelationshipType = pendingInvitation.relationshipType,
            )
        }
    }

    // Resets only the fields of the tracked role, and both roles also drop the setup id and
    // status; a null or unknown role leaves state unchanged.
    private fun clearTrackedPendingState(actorRole: String?) {
        _state.value = when (actorRole) {
            "inviter" -> _state.value.copy(
                bindingSetupId = null,
                bindingSetupStatus = null,
                generatedCode = null,
                generatedPreview = null,
                recipientPhoneInput = "",
                selectedOutgoingRelationshipType = null,
                selectedRelationshipType = null,
            )

            "claimant" -> _state.value.copy(
                bindingSetupId = null,
                bindingSetupStatus = null,
                previewCodeInput = "",
                preview = null,
                selectedRelationshipType = null,
            )

            else -> _state.value
        }
    }

    // An inviter's code or preview takes precedence. A claimant is tracked only after its claim,
    // while preview status is claimed, so an unclaimed preview tracks nothing.
    private fun currentTrackedPendingActorRole(): String? {
        val current = _state.value
        return when {
            current.generatedCode != null || current.generatedPreview != null -> "inviter"
            current.preview?.invitationStatus == "claimed" -> "claimant"
            else -> null
        }
    }

    // Uses the same conditions as currentTrackedPendingActorRole, so both agree when read from the
    // same state. The claimant copy uses the typed code when it is not blank.
    private fun currentTrackedPendingInvitation(): RelationshipBindingPendingInvitation? {
        val current = _state.value
        return when {
            current.generatedCode != null || current.generatedPreview != null ->
                currentInviterPendingInvitation()

            current.preview?.invitationStatus == "claimed" ->
                current.preview?.toPendingInvitation(
                    actorRole = "claimant",
                    codeOverride = _state.value.previewCodeInput,
                )

            else -> null
        }
    }

    // The repository's last resolved terminal invitation is read before deciding, so the read
    // happens even when the result is discarded. A notice is returned only if the tracked role or
    // the terminal invitation's role is claimant, and only for rejected, expired, cancelled or
    // revoked.
    private fun consumeTerminalPendingInvitationNotice(actorRole: String?): String? {
        val terminalInvitation = repository.consumeLastResolvedTerminalInvitation()
            ?: return null

        return when {
            actorRole != "claimant" && terminalInvitation.actorRole != "claimant" -> null
            terminalInvitation.invitationStatus == "rejected" -> {
                "对方拒绝了你的绑定申请，请重新输入绑定码后再发起。"
            }

            terminalInvitation.invitationStatus == "expired" -> {
                "这个绑定码已经过期，请让对方重新生成。"
            }

            terminalInvitation.invitationStatus == "cancelled" -> {
                "这次绑定请求已取消，请重新输入绑定码后再发起。"
            }

            terminalInvitation.invitationStatus == "revoked" -> {
                "对方已撤销这个绑定码，请让对方重新生成。"
            }

            else -> null
        }
    }

    // Merges the inviter's code and preview into one pending invitation. Status prefers the
    // preview, then the code, and defaults to pending, while timestamps prefer the code; the
    // result is null if neither carries an invitation id.
    private fun currentInviterPendingInvitation(): RelationshipBindingPendingInvitation? {
        val generatedCode = _state.value.generatedCode
        val generatedPreview = _state.value.generatedPreview
        val invitationId = generatedCode?.invitationId ?: generatedPreview?.invitationId ?: return null
        return RelationshipBindingPendingInvitation(
            invitationId = invitationId,
            code = generatedCode?.code ?: generatedPreview?.code ?: "",
            actorRole = "inviter",
            invitationStatus = generatedPreview?.invitationStatus ?: generatedCode?.status ?: "pending",
            counterpartyAccountId = generatedPreview?.candidateAccountId?.takeIf { it.isNotBlank() },
            counterpartyDisplayName = generatedPreview?.candidateDisplayName,
            counterpartyAvatarUrl = generatedPreview?.candidateAvatarUrl,
            relationshipType = generatedPreview?.relationshipType,
            relationshipLabel = generatedPreview?.relationshipLabel,
            issuedAt = generatedCode?.issuedAt ?: generatedPreview?.issuedAt ?: "",
            expiresAt = generatedCode?.expiresAt ?: generatedPreview?.expiresAt ?: "",
            claimedAt = generatedPreview?.claimedAt,
            confirmedAt = generatedPreview?.confirmedAt,
            decision = generatedPreview?.decision,
            spaceId = generatedPreview?.spaceId,
        )
    }

    // Arguments are positional, so their order must match the RelationshipBindingGeneratedCode
    // constructor.
    private fun RelationshipBindingPendingInvitation.toGeneratedCode(): RelationshipBindingGeneratedCode =
        RelationshipBindingGeneratedCode(
            invitationId,
            code,
            issuedAt,
            expiresAt,
            invitationStatus,
        )

    // Also positional: the current account id, or an empty string without a session, comes before
    // the counterparty fields, and a missing counterparty name becomes a fixed placeholder.
    private fun RelationshipBindingPendingInvitation.toPreview(): RelationshipBindingPreview =
        RelationshipBindingPreview(
            code,
            invitationId,
            invitationStatus,
            repository.currentSession()?.accountId ?: "",
            counterpartyAccountId ?: "",
            counterpartyDisplayName ?: "对方",
            counterpartyAvatarUrl,
            relationshipType,
            relationshipLabel,
            actorRole,
            issuedAt,
            expiresAt,
            claimedAt,
            confirmedAt,
            decision,
            spaceId,
        )

    // Converts a preview back into a pending invitation with the given role; a blank candidate
    // account id becomes null.
    private fun RelationshipBindingPreview.toPendingInvitation(
        actorRole: String,
        codeOverride: String? = null,
    ): RelationshipBindingPendingInvitation {
        // A non-blank override replaces the preview's own code.
        val resolvedCode = codeOverride?.trim()?.takeIf { it.isNotEmpty() } ?: code
        return RelationshipBindingPendingInvitation(
            invitationId = invitationId,
            code = resolvedCode,
            actorRole = actorRole,
            invitationStatus = invitationStatus,
            counterpartyAccountId = candidateAccountId.takeIf { it.isNotBlank() },
            counterpartyDisplayName = candidateDisplayName,
            counterpartyAvatarUrl = candidateAvatarUrl,
            relationshipType = relationshipType,
            relationshipLabel = relationshipLabel,
            issuedAt = issuedAt,
            expiresAt = expiresAt,
            claimedAt = claimedAt,
            confirmedAt = confirmedAt,
            decision = decision,
            spaceId = spaceId,
        )
    }

    // The Context overload builds the repository with onSessionInvalidated and then delegates to
    // the repository overload.
    companion object {
        fun factory(
            context: Context,
            onMirrorStateChanged: (RelationshipBindingMirrorState) -> Unit = {},
            onSessionInvalidated: (String) -> Unit = {},
            debugMode: Boolean = false,
            onEndedRelationshipBoundaryResolved: suspend (
                relationshipSpaceId: String,
            ) -> RelationshipClosureIdentity? = { null },
        ): ViewModelProvider.Factory = factory(
            repository = RelationshipBindingRepository.fromContext(
                context = context,
                onSessionInvalidated = onSessionInvalidated,
            ),
            onMirrorStateChanged = onMirrorStateChanged,
            debugMode = debugMode,
            onEndedRelationshipBoundaryResolved = onEndedRelationshipBoundaryResolved,
        )

        /**
         * Each create call builds a new view model from the same repository and callbacks,
         * whatever modelClass is requested.
         */
        fun factory(
            repository: RelationshipBindingRepository,
            onMirrorStateChanged: (RelationshipBindingMirrorState) -> Unit = {},
            debugMode: Boolean = false,
            onEndedRelationshipBoundaryResolved: suspend (
                relationshipSpaceId: String,
            ) -> RelationshipClosureIdentity? = { null },
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = RelationshipBindingViewModel(
                repository = repository,
                onMirrorStateChanged = onMirrorStateChanged,
                debugMode = debugMode,
                onEndedRelationshipBoundaryResolved = onEndedRelationshipBoundaryResolved,
            ) as T
        }
    }

}

private const val RELATIONSHIP_BINDING_PENDING_RECOVERED_NOTICE =
    "你还有未完成的绑定请求，已为你恢复到当前请求。"
/**
 * Same text as the rejected case in consumeTerminalPendingInvitationNotice, which writes its own
 * literal.
 */
const val RELATIONSHIP_BINDING_REJECTED_BY_COUNTERPART_NOTICE =
    "对方拒绝了你的绑定申请，请重新输入绑定码后再发起。"

/**
 * Chooses the message for a preview that cannot be claimed by its invitation status; unknown
 * statuses get a generic check-the-code message.
 */
internal fun relationshipBindingPreviewUnavailableMessage(preview: RelationshipBindingPreview): String {
    return when (preview.invitationStatus) {
        "accepted" -> "这个绑定码已经完成绑定。"
        "expired" -> "这个绑定码已经过期，请让对方重新生成。"
        "revoked" -> "这个绑定码已被撤销，请让对方重新生成。"
        "rejected" -> "这个绑定请求已经被拒绝。"
        "claimed" -> "这个绑定码已经在等待对方确认。"
        else -> "当前无法发起这次绑定，请检查绑定码状态。"
    }
}

/**
 * Picks the text for errorMessage. A session-expiry exception supplies its own notice, API errors
 * go through the mapped and status-based rules, and other exceptions show their message only if it
 * contains Han characters, otherwise a generic one.
 */
fun releaseRelationshipBindingFailureMessage(error: Exception): String {
    return when (error) {
        is NativeAuthSessionExpiredException -> error.noticeMessage
        is NativeAuthApiException -> releaseRelationshipBindingApiFailureMessage(error)
        else -> error.message?.trim()?.takeIf { it.containsHanText() } ?: "当前无法更新关系状态，请稍后再试。"
    }
}

/**
 * Order matters: mapped codes first, then 401, then a server message with Han text, then status
 * ranges. The 429 test must sit between the 500 test and the 400..499 test because 429 lies inside
 * 400..499; e.g. 429 with an English message gives the too-frequent text, and 404 gives the
 * check-the-code text.
 */
private fun releaseRelationshipBindingApiFailureMessage(error: NativeAuthApiException): String {
    releaseMappedRelationshipBindingApiFailureMessage(error)?.let { return it }
    if (error.statusCode == 401) {
        return "登录状态正在恢复，请稍后再试。"
    }
    return error.message?.trim()
        ?.takeIf { it.containsHanText() }
        ?: when {
            error.statusCode >= 500 -> "关系服务暂时不可用，请稍后再试。"
            error.statusCode == 429 -> "尝试过于频繁，请稍后再试。"
            error.statusCode in 400..499 -> "当前无法处理这次关系绑定，请检查绑定码后重试。"
            else -> "当前无法更新关系状态，请稍后再试。"
        }
}

/**
 * Matches on the trimmed code, and for expiry and not-found also on the exact message ignoring
 * case; anything unmapped returns null.
 */
private fun releaseMappedRelationshipBindingApiFailureMessage(error: NativeAuthApiException): String? {
    val normalizedCode = error.code?.trim().orEmpty()
    val normalizedMessage = error.message?.trim().orEmpty()
    return when {
        normalizedCode == "relationship_invitation_expired" ||
            normalizedMessage.equals("relationship invitation has expired", ignoreCase = true) ->
            "这个绑定码已经过期，请让对方重新生成。"
        normalizedCode == "relationship_invitation_not_found" ||
            normalizedMessage.equals("relationship invitation not found", ignoreCase = true) ->
            "这个绑定码不存在，请检查后重试。"
        normalizedCode == "relationship_invitation_self_claim_not_allowed" ->
            "不能输入自己的绑定码。"
        normalizedCode == "relationship_invitation_claim_rate_limited" ||
            normalizedCode == "relationship_invitation_attempts_exhausted" ->
            "尝试过于频繁，请稍后再试。"
        normalizedCode == "relationship_invitation_already_open" ->
            "你还有未完成的绑定请求，请先处理当前请求。"
        normalizedCode == "relationship_invitation_claim_locked" ->
            "这个绑定请求已经在等待对方确认。"
        normalizedCode == "relationship_type_required" ->
            "请选择绑定关系类型。"
        normalizedCode == "relationship_already_active" ->
            "你或对方已经绑定了其他关系，请先解除现有关系。"
        normalizedCode == "relationship_invitation_terminal" ->
            "这个绑定码已经失效，请让对方重新生成。"
        else -> null
    }
}

// True when the text contains a character from the CJK Unified Ideographs block.
private fun String.containsHanText(): Boolean {
    return any { character -> character.code in 0x4E00..0x9FFF }
}

/**
 * True only for server errors (status 500 and above) when no inviter or claimant is tracked. For
 * example, 502 with role null is suppressed, while 502 with role claimant, or any 4xx, is not.
 */
internal fun shouldSuppressRelationshipBindingResumeFailure(
    error: Exception,
    trackedActorRole: String?
): Boolean {
    return trackedActorRole == null &&
        error is NativeAuthApiException &&
        error.statusCode >= 500
}

/**
 * Polling is worthwhile while bound, while a setup awaits inviter confirmation or is in final
 * setup, while any generated code exists, or while an inviter preview is pending or claimed or a
 * claimant preview is claimed.
 */
fun shouldAutoRefreshRelationshipBinding(state: RelationshipBindingUiState): Boolean {
    return state.relationshipBound ||
        state.bindingSetupStatus == "awaiting_inviter_confirmation" ||
        state.bindingSetupStatus == "final_setup" ||
        state.generatedCode != null ||
        state.generatedPreview?.invitationStatus == "pending" ||
        state.generatedPreview?.invitationStatus == "claimed" ||
        state.preview?.invitationStatus == "claimed"
}
