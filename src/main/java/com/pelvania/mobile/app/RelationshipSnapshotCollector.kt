/*
 * Each upstream value is copied field by field into a new MobileAppShellRelationshipSnapshot and
 * emitted downstream, suspending until that collector accepts it.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.binding.RelationshipBindingUiState
import kotlinx.coroutines.flow.FlowCollector

// Maps each binding UI state to the shell's relationship snapshot.
private class RelationshipSnapshotCollector<T>(
    private val collector: FlowCollector<MobileAppShellRelationshipSnapshot>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The type parameter T is not checked, so any value that is not a
        // RelationshipBindingUiState makes this cast throw ClassCastException, and upstream must
        // emit only that type.
        val uiState = value as RelationshipBindingUiState
        // Arguments are positional, so their order must match the snapshot constructor's
        // parameters; a missing generatedCode, generatedPreview or preview yields null for its
        // invitation id and, for the two previews, for its status too.
        collector.emit(
            MobileAppShellRelationshipSnapshot(
                uiState.relationshipBound,
                uiState.relationshipType,
                uiState.activeSpaceId,
                uiState.activeSpaceType,
                uiState.generatedCode?.invitationId,
                uiState.generatedPreview?.invitationId,
                uiState.generatedPreview?.invitationStatus,
                uiState.preview?.invitationId,
                uiState.preview?.invitationStatus,
                uiState.canConfirmPreview,
                uiState.counterpartyAccountId,
                uiState.counterpartyDisplayName,
                uiState.counterpartyRemark,
                uiState.counterpartyAvatarUrl,
                uiState.counterpartyGender,
                uiState.relationshipMode,
                uiState.relationshipLifecycleEpoch,
                uiState.relationshipCapabilitySnapshotId,
                uiState.relationshipPetId,
                uiState.privatePetId,
                uiState.endedRelationshipSpaceId,
                uiState.endedRelationshipAt,
            ),
        )
    }
}
