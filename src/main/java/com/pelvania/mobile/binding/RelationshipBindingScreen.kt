/*
 * Shows the relationship binding screen from the view model's state. When bound, it shows the
 * counterparty, a remark editor and the two-step unpair dialog, and stops there. Otherwise a local
 * tab picks between inviting by phone or code and entering someone else's code, and an incoming
 * request shows on either tab. Suspending actions go through launchBindingAction or action objects
 * built with the screen's coroutine scope, mostly remembered per view model.
 */
package com.pelvania.mobile.binding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.listenBondTextFieldColors
import com.pelvania.mobile.profile.AdvanceUnpairConfirmationAction
import com.pelvania.mobile.profile.RequestUnpairConfirmationReference
import com.pelvania.mobile.profile.UpdateCounterpartyRemarkReference
import com.pelvania.mobile.profile.profileRelationshipSectionModel
import com.pelvania.mobile.profile.unboundRelationshipBindLabel
import com.pelvania.mobile.profile.unboundRelationshipCancelLabel
import com.pelvania.mobile.profile.unboundRelationshipGenerateLabel
import com.pelvania.mobile.profile.unboundRelationshipPhoneBindLabel
import com.pelvania.mobile.profile.unboundRelationshipPreviewLabel
import com.pelvania.mobile.profile.unboundRelationshipRevokeLabel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs one binding action; its failures are already turned into the view model's error state,
// which the screen shows, so what the action rethrows ends here.
internal fun launchBindingAction(scope: CoroutineScope, action: suspend () -> Unit) {
    scope.launch {
        try {
            action()
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so the coroutine still ends when the screen's scope is
            // cancelled.
            throw error
        } catch (error: Exception) {
        }
    }
}

// Confirming a previewed invitation accepts it.
internal fun confirmPreviewBlock(viewModel: RelationshipBindingViewModel): suspend () -> Unit =
    { viewModel.acceptPreviewedInvitation() }

@Composable
fun RelationshipBindingScreen(
    viewModel: RelationshipBindingViewModel,
    modifier: Modifier = Modifier,
) {
    // Collected with lifecycle awareness, so updates pause while the lifecycle is below started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Runs once per view model, when it enters composition.
    LaunchedEffect(viewModel) { viewModel.resumePendingInvitation() }
    // The summary, notice and the unpair action's enablement come from this section model, rebuilt
    // from state on each recomposition. A view-model error replaces the notice.
    val section = profileRelationshipSectionModel(state)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(section.summary)
        (state.errorMessage ?: section.noticeMessage)?.let { Text(it) }
        // The return at the end of this branch skips everything below, so no invitation controls
        // show while bound.
        if (state.relationshipBound) {
            // The remark, when set, replaces the counterparty's name. The type label is appended
            // in full-width brackets only when relationshipBindingDisplayLabel returns one.
            Text("已与 ${state.counterpartyRemark ?: state.counterpartyDisplayName.orEmpty()} 绑定" +
                (relationshipBindingDisplayLabel(state.relationshipType, state.relationshipLabel)?.let { "（$it）" } ?: ""))
            // The draft resets to the saved remark whenever that remark changes.
            var remark by remember(state.counterpartyRemark) { mutableStateOf(state.counterpartyRemark.orEmpty()) }
            OutlinedTextField(remark, { remark = it }, label = { Text("对方备注") }, singleLine = true, colors = listenBondTextFieldColors())
            // Sends whatever is typed, even an empty draft.
            ListenBondSecondaryButton(onClick = { UpdateCounterpartyRemarkReference(viewModel)(remark) }) { Text("保存备注") }
            // Enabled only when both the section's action is enabled and the active relationship
            // is valid.
            ListenBondTextAction(onClick = remember(viewModel) { RequestUnpairConfirmationReference(viewModel) }, enabled = section.action.enabled && state.hasValidActiveRelationship, danger = true) {
                BoundRelationshipCardLabel(state)
            }
            if (state.awaitingUnpairConfirmation) UnpairConfirmationDialog(viewModel, state, scope)
            return@Column
        }
        // The tab lives only in this composition; leaving and returning starts from
        // SelectedTabInitializer again.
        val selectedTab = remember { SelectedTabInitializer() }
        TabRow(selectedTab.value.ordinal, indicator = { RelationshipBindingTabIndicator(it, selectedTab.value) }) {
            RelationshipTabs(selectedTab)
        }
        if (selectedTab.value == RelationshipBindingTab.GENERATE) {
            // Invite by phone: number, relationship type, send; or hand out a code.
            OutlinedTextField(state.recipientPhoneInput, remember(viewModel) { UpdateRecipientPhoneInputRef(viewModel) }, label = { Text("对方手机号") }, colors = listenBondTextFieldColors())
            RelationshipTypeChips(state.selectedOutgoingRelationshipType, remember(viewModel) { SelectOutgoingRelationshipTypeRef(viewModel) })
            // Phone and code invitations are both disabled while busy.
            ListenBondSecondaryButton(onClick = remember(viewModel, scope) { CreatePhoneInvitationAction(viewModel, scope) }, enabled = !state.busy, content = unboundRelationshipPhoneBindLabel(state))
            ListenBondPrimaryButton(onClick = rememberCreateInvitationAction(viewModel, scope, ::launchBindingAction), enabled = !state.busy, content = unboundRelationshipGenerateLabel(state))
            // The generated code stays visible until the state drops it.
            state.generatedCode?.let { Text("我的绑定码：${it.code}") }
            if (state.canRevokePreview) {
                ListenBondTextAction(onClick = remember(viewModel, scope) { RevokePendingAction(viewModel, scope) }, enabled = !state.busy, content = unboundRelationshipRevokeLabel(state))
            }
        }
        // An incoming request waits for this side's answer on either tab.
        if (state.canConfirmPreview) {
            // The name line shows only when the generated preview carries a candidate name.
            state.generatedPreview?.candidateDisplayName?.let { Text("$it 请求与你绑定") }
            Row {
                // Unlike the other actions, confirm and reject stay enabled while busy; only their
                // labels take the busy flag.
                ListenBondPrimaryButton(onClick = remember(viewModel, scope) { ConfirmPreviewAction(viewModel, scope) }) { IncomingConfirmLabel(state.busy) }
                ListenBondTextAction(onClick = remember(viewModel, scope) { RejectPreviewAction(viewModel, scope) }) { IncomingRejectLabel(state.busy) }
            }
        }
        // The two tabs split here: GENERATE ends, and the other tab continues to code entry.
        if (selectedTab.value == RelationshipBindingTab.GENERATE) return@Column
        // Accept someone's code: enter, preview, choose the type, claim.
        OutlinedTextField(state.previewCodeInput, remember(viewModel) { UpdatePreviewCodeInputAction(viewModel) }, label = { Text("输入对方的绑定码") }, colors = listenBondTextFieldColors())
        ListenBondSecondaryButton(onClick = rememberPreviewEnteredCodeAction(viewModel, scope, ::launchBindingAction), enabled = !state.busy, content = unboundRelationshipPreviewLabel(state))
        // Once a preview exists, the type chips and claim appear. Claim is enabled by
        // canClaimPreview rather than by busy alone.
        state.preview?.let { preview ->
            Text("${preview.candidateDisplayName} 邀请你绑定")
            RelationshipTypeChips(state.selectedRelationshipType, remember(viewModel) { SelectRelationshipTypeRef(viewModel) })
            ListenBondPrimaryButton(onClick = remember(viewModel, scope) { ClaimPreviewedInvitationAction(viewModel, scope) }, enabled = state.canClaimPreview, content = unboundRelationshipBindLabel(state))
        }
        // Cancel is offered whenever canCancelPreview holds, outside the preview block.
        if (state.canCancelPreview) {
            ListenBondTextAction(onClick = remember(viewModel, scope) { CancelPendingInvitationAction(viewModel, scope) }, enabled = !state.busy, content = unboundRelationshipCancelLabel(state))
        }
    }
}

// Two taps unpair: the first moves to the final step, the second sends the unpair.
@Composable
private fun UnpairConfirmationDialog(viewModel: RelationshipBindingViewModel, state: RelationshipBindingUiState, scope: CoroutineScope) {
    // Holds the latest state, which SideEffect writes after each applied composition. This lets
    // the advance action, remembered only per view model and scope, read the current step instead
    // of the state it was built with.
    val relationshipState = remember { mutableStateOf(state) }
    SideEffect { relationshipState.value = state }
    AlertDialog(
        onDismissRequest = viewModel::dismissUnpairConfirmation,
        text = { Text(if (state.unpairConfirmationStep >= 2) "解绑后双方的关系空间将关闭，确定立即解绑吗？" else "确定要解除与对方的绑定吗？") },
        confirmButton = {
            ListenBondTextAction(enabled = !state.busy, danger = true, onClick = remember(viewModel, scope) { AdvanceUnpairConfirmationAction(viewModel, relationshipState, scope) }) {
                // The label follows the step and the busy flag; from step 2 on, the text warns
                // that the shared space will close.
                UnpairConfirmationActionText(state.busy, state.unpairConfirmationStep)
            }
        },
        dismissButton = { ListenBondTextAction(viewModel::dismissUnpairConfirmation) { UnpairConfirmationCancelText(state.unpairConfirmationStep) } },
    )
}

/**
 * Chips compare wire values, so a null selection leaves every chip unselected.
 */
@Composable
private fun RelationshipTypeChips(selected: String?, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RelationshipBindingType.entries.forEach { type ->
            FilterChip(selected = selected == type.wireValue, onClick = { onSelect(type.wireValue) }, label = { Text(type.displayLabel) })
        }
    }
}
