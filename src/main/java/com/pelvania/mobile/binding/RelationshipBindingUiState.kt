/*
 * Holds the relationship-binding screen's state as one immutable value and derives from it which
 * actions the screen may offer. The action flags share common gates: no valid active relationship,
 * no binding setup in an awaiting-confirmation or final stage, and, for most flags, no pending
 * inviter draft. Each flag then adds its own checks on invitation status, role and input. Text
 * inputs are stored as typed and are trimmed or normalized only when compared.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse
import com.pelvania.mobile.mirror.AppMirrorSnapshot

data class RelationshipBindingUiState(
    val relationshipBound: Boolean = false,
    val activeSpaceId: String? = null,
    val activeSpaceType: String? = null,
    val relationshipBoundAt: String? = null,
    val counterpartyAccountId: String? = null,
    val counterpartyDisplayName: String? = null,
    val counterpartyRemark: String? = null,
    val counterpartyAvatarUrl: String? = null,
    val counterpartyGender: String? = null,
    val relationshipType: String? = null,
    val relationshipLabel: String? = null,
    val relationshipMode: String? = null,
    val relationshipLifecycleEpoch: String? = null,
    val relationshipCapabilitySnapshotId: String? = null,
    val relationshipPetId: String? = null,
    val privatePetId: String? = null,
    val endedRelationshipSpaceId: String? = null,
    val endedRelationshipEpoch: String? = null,
    val endedRelationshipAt: String? = null,
    val bindingSetupId: String? = null,
    val bindingSetupStatus: String? = null,
    val bindingSetup: NativeRelationshipBindingSetupResponse? = null,
    val currentAccountId: String? = null,
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val noticeMessage: String? = null,
    val generatedCode: RelationshipBindingGeneratedCode? = null,
    val generatedPreview: RelationshipBindingPreview? = null,
    val recipientPhoneInput: String = "",
    val selectedOutgoingRelationshipType: String? = null,
    val previewCodeInput: String = "",
    val preview: RelationshipBindingPreview? = null,
    val selectedRelationshipType: String? = null,
    val awaitingUnpairConfirmation: Boolean = false,
    val unpairConfirmationStep: Int = 0,
) {
    // Null without a preview; a preview without a role hint is treated as the claimant's.
    val previewActorRole: String?
        get() = preview?.let { it.actorRoleHint?.takeIf(String::isNotBlank) ?: "claimant" }

    private val normalizedPreviewCodeInput: String
        get() = previewCodeInput.trim()

    private val normalizedRecipientPhoneInput: String
        get() = normalizeRelationshipBindingPhoneNumber(recipientPhoneInput)

    val isPreviewingGeneratedCode: Boolean
        get() = generatedPreview != null

    // A preview counts for the current input only when its code equals the trimmed input exactly,
    // so editing the field after previewing disables claiming until the input matches again.
    private val previewMatchesInput: Boolean
        get() = preview != null && normalizedPreviewCodeInput.isNotEmpty() && preview.code == normalizedPreviewCodeInput

    // A selection counts only if fromWire maps it to a known type, so null or an unrecognized wire
    // string gives false.
    private val hasRelationshipTypeSelection: Boolean
        get() = RelationshipBindingType.fromWire(selectedRelationshipType) != null

    private val hasOutgoingRelationshipTypeSelection: Boolean
        get() = RelationshipBindingType.fromWire(selectedOutgoingRelationshipType) != null

    // An inviter draft exists once a code was generated or the generated preview names the inviter
    // role, and it blocks starting any other binding flow.
    private val hasInviterPendingDraft: Boolean
        get() = generatedCode != null || generatedPreview?.actorRoleHint == "inviter"

    // Claiming your own invitation is refused: with generatedCode "ABC123" and a previewed code
    // "ABC123", the last check fails.
    val canClaimPreview: Boolean
        get() = !hasValidActiveRelationship &&
            !hasActiveBindingSetup &&
            preview?.invitationStatus == "pending" &&
            previewActorRole == "claimant" &&
            previewMatchesInput &&
            hasRelationshipTypeSelection &&
            preview.code != generatedCode?.code

    val canConfirmPreview: Boolean
        get() = !hasValidActiveRelationship &&
            !hasActiveBindingSetup &&
            generatedPreview?.invitationStatus == "claimed"

    // The status comes from generatedPreview when present, else from generatedCode, so a null
    // preview with a code whose status is "pending" still enables revoking.
    val canRevokePreview: Boolean
        get() = !hasValidActiveRelationship &&
            !hasActiveBindingSetup &&
            hasInviterPendingDraft &&
            (generatedPreview?.invitationStatus ?: generatedCode?.status) == "pending"

    val canCancelPreview: Boolean
        get() = !hasValidActiveRelationship &&
            !hasActiveBindingSetup &&
            previewActorRole == "claimant" &&
            preview?.invitationStatus == "claimed"

    // Hidden while the claimant has a claimed preview to cancel, and an input of only spaces trims
    // to empty and gives false.
    val canPreviewEnteredCode: Boolean
        get() = !hasValidActiveRelationship &&
            !hasActiveBindingSetup &&
            !hasInviterPendingDraft &&
            !canCancelPreview &&
            normalizedPreviewCodeInput.isNotEmpty()

    val canSubmitBindingRequest: Boolean
        get() = !hasValidActiveRelationship &&
            !hasActiveBindingSetup &&
            !hasInviterPendingDraft &&
            !canCancelPreview &&
            normalizedPreviewCodeInput.isNotEmpty() &&
            hasRelationshipTypeSelection &&
            normalizedPreviewCodeInput != generatedCode?.code

    // The phone number is normalized before validation, so the stored input may keep the user's
    // own formatting.
    val canSubmitPhoneInvitation: Boolean
        get() = !hasValidActiveRelationship &&
            !hasActiveBindingSetup &&
            !hasInviterPendingDraft &&
            !canCancelPreview &&
            isValidRelationshipBindingPhoneNumber(normalizedRecipientPhoneInput) &&
            hasOutgoingRelationshipTypeSelection

    val canSubmitCodeInvitation: Boolean
        get() = !hasValidActiveRelationship &&
            !hasActiveBindingSetup &&
            !hasInviterPendingDraft &&
            !canCancelPreview

    // relationshipBound alone is not enough; the relationship fields are fed into a mirror
    // snapshot, and only a non-null active space id from it makes the relationship count as valid.
    val hasValidActiveRelationship: Boolean
        get() = AppMirrorSnapshot(
            relationshipBound = relationshipBound,
            activeSpaceId = activeSpaceId,
            activeSpaceType = activeSpaceType,
            relationshipMode = relationshipMode,
            relationshipLifecycleEpoch = relationshipLifecycleEpoch,
            relationshipCapabilitySnapshotId = relationshipCapabilitySnapshotId,
            endedRelationshipSpaceId = endedRelationshipSpaceId,
        ).activeRelationshipSpaceIdOrNull() != null

    // Only these two status strings block the flows; null or any other status leaves them open.
    private val hasActiveBindingSetup: Boolean
        get() = bindingSetupStatus == "awaiting_inviter_confirmation" ||
            bindingSetupStatus == "final_setup"
}
