package com.pelvania.mobile.binding

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.auth.NativeActiveSpaceSelection
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSpace
import com.pelvania.mobile.auth.NativeAuthSpaceMember
import com.pelvania.mobile.auth.NativeRelationshipBindingActivationResponse
import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse
import com.pelvania.mobile.auth.NativeRelationshipCapabilitySnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationActionResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationConfirmResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationCreateResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationDetail
import com.pelvania.mobile.auth.NativeRelationshipInvitationParticipant
import com.pelvania.mobile.auth.NativeRelationshipInvitationPreviewResponse
import com.pelvania.mobile.auth.NativeRelationshipPetProposalVersion
import com.pelvania.mobile.auth.NativeRelationshipPetSourceDisposition
import com.pelvania.mobile.auth.NativeRelationshipUnpairResponse
import com.pelvania.mobile.mirror.AppMirrorSnapshot

// Holds the session, mirror and network callbacks the binding flow is built on.
class RelationshipBindingRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val sessionInvalidated: (String) -> Unit,
    private val mirrorReader: () -> AppMirrorSnapshot,
    private val mirrorSaver: (AppMirrorSnapshot) -> Unit,
    private val chatMirrorClearer: () -> Unit,
    private val homeMirrorClearer: () -> Unit,
    private val callStateClearer: () -> Unit,
    private val worldFeedMirrorClearer: (String) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val refreshServerMirrorCall: suspend (NativeAuthSessionSnapshot) -> NativeActiveSpaceSelection?,
    private val loadCurrentCapabilitiesCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipCapabilitySnapshot,
    private val loadCurrentSpaceCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSpace,
    private val createInvitationCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipInvitationCreateResponse,
    private val createInvitationWithIdempotencyCall: (suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationCreateResponse)?,
    private val createPhoneInvitationCall: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> NativeRelationshipInvitationClaimResponse,
    private val listInvitationsCall: suspend (NativeAuthSessionSnapshot, String?, String?, Int) -> List<NativeRelationshipInvitationParticipant>,
    private val listSpaceMembersCall: suspend (NativeAuthSessionSnapshot, String) -> List<NativeAuthSpaceMember>,
    private val previewInvitationCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationPreviewResponse,
    private val claimInvitationCall: suspend (NativeAuthSessionSnapshot, RelationshipBindingPreview, String) -> NativeRelationshipInvitationClaimResponse,
    private val getInvitationDetailCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationDetail,
    private val loadBindingSetupCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipBindingSetupResponse,
    private val loadCurrentBindingSetupCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipBindingSetupResponse,
    private val createBindingProposalCall: suspend (NativeAuthSessionSnapshot, String, RelationshipBindingSetupProposalInput, String) -> NativeRelationshipPetProposalVersion,
    private val confirmBindingProposalCall: suspend (NativeAuthSessionSnapshot, String, Int, String) -> NativeRelationshipPetProposalVersion,
    private val setSourceDispositionCall: suspend (NativeAuthSessionSnapshot, String, String, String) -> NativeRelationshipPetSourceDisposition,
    private val activateBindingCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipBindingActivationResponse,
    private val cancelBindingSetupCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipBindingSetupResponse,
    private val confirmInvitationCall: suspend (NativeAuthSessionSnapshot, String, String, String) -> NativeRelationshipInvitationConfirmResponse,
    private val revokeInvitationCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipInvitationActionResponse,
    private val cancelInvitationCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipInvitationActionResponse,
    private val unpairRelationshipCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipUnpairResponse,
    private val unpairRelationshipWithHeadersCall: suspend (NativeAuthSessionSnapshot, String, String, Map<String, String>) -> NativeRelationshipUnpairResponse,
    private val relationshipLifecycleContractAvailable: Boolean,
    private val endedRelationshipBoundaryResolver: suspend (NativeAuthSessionSnapshot, String) -> RelationshipClosureIdentity,
    private val unpairAttemptStore: RelationshipUnpairAttemptStore,
) {
    // Starts null and belongs to this repository instance, so a newly built repository begins
    // without a value here.
    private var lastResolvedTerminalInvitation: RelationshipBindingPendingInvitation? = null
}
