package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject

// Turns raw JSON strings into native auth, call, co-reading, device and relationship response objects.
class NativeAuthResponseParser {
    /**
     * Each field accepts both camelCase and snake_case keys, tried in the order listed. For
     * example, "accountId" is used only when "id" yields nothing.
     */
    fun parseAccountProfile(rawJson: String): NativeAccountProfile {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeAccountProfile(
            id = requireFirstString(json, arrayOf("id", "accountId", "account_id")),
            displayName = requireFirstString(json, arrayOf("displayName", "display_name")),
            phoneNumber = firstNonBlank(json.string("phoneNumber"), json.string("phone_number")),
            avatarUrl = firstNonBlank(json.string("avatarUrl"), json.string("avatar_url")),
            gender = firstNonBlank(json.string("gender")),
            birthDate = firstNonBlank(json.string("birthDate"), json.string("birth_date")),
            locale = firstNonBlank(json.string("locale")),
            timezone = firstNonBlank(json.string("timezone")),
            status = firstNonBlank(json.string("status")),
            onboardingStatus = firstNonBlank(json.string("onboardingStatus"), json.string("onboarding_status")),
            activeSpaceId = firstNonBlank(json.string("activeSpaceId"), json.string("active_space_id")),
            createdAt = firstNonBlank(json.string("createdAt"), json.string("created_at")),
            updatedAt = firstNonBlank(json.string("updatedAt"), json.string("updated_at"))
        )
    }

    /**
     * Unlike the profile, only camelCase keys are read here, and every field is required.
     * callRingingTimeoutSec goes through requirePositiveInt, as proposalVersion does.
     */
    fun parseAccountPreferences(rawJson: String): NativeAccountPreferences {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeAccountPreferences(
            accountId = requireString(json, "accountId"),
            notificationsEnabled = requireBoolean(json, "notificationsEnabled"),
            callsEnabled = requireBoolean(json, "callsEnabled"),
            callRingingTimeoutSec = requirePositiveInt(json, "callRingingTimeoutSec"),
            updatedAt = requireString(json, "updatedAt")
        )
    }

    /**
     * Ids, mode, status, room and the created/updated stamps are required. Lifecycle fields such
     * as startedAt, endedAt and handledByEndpointId may be absent.
     */
    fun parseCallSession(rawJson: String): NativeCallSession {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCallSession(
            id = requireString(json, "id"),
            spaceId = requireString(json, "spaceId"),
            initiatorAccountId = requireString(json, "initiatorAccountId"),
            mediaMode = requireString(json, "mediaMode"),
            status = requireString(json, "status"),
            rtcRoomId = requireString(json, "rtcRoomId"),
            rtcContext = json.obj("rtcContext")?.let(::readRtcContext),
            activitySessionId = json.string("activitySessionId"),
            ringTargets = json.stringList("ringTargets"),
            participants = json.objectList("participants").map(::readCallParticipant),
            handledByEndpointId = json.string("handledByEndpointId"),
            startedAt = json.string("startedAt"),
            createdAt = requireString(json, "createdAt"),
            updatedAt = requireString(json, "updatedAt"),
            endedAt = json.string("endedAt")
        )
    }

    fun parseCoReadingSnapshot(rawJson: String): NativeCoReadingSnapshot {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCoReadingSnapshot(
            spaceId = requireString(json, "spaceId"),
            draftCard = json.obj("draftCard")?.let(::readCoReadingDraftCard)
        )
    }

    /**
     * This delegates to the shared session reader, so standalone and embedded sessions follow the
     * same rules.
     */
    fun parseCoReadingSession(rawJson: String): NativeCoReadingSession {
        return readCoReadingSession(SimpleJsonObject.parse(rawJson))
    }

    /**
     * The card is the whole payload, so its absence throws IllegalArgumentException instead of
     * yielding an empty response.
     */
    fun parseCoReadingCanonicalCardMutationResponse(rawJson: String): NativeCoReadingCanonicalCardMutationResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCoReadingCanonicalCardMutationResponse(
            card = (json.obj("card") ?: throw IllegalArgumentException("card is required"))
                .let(::readCoReadingCanonicalCard)
        )
    }

    /**
     * Only the session is mandatory. The card is read when present and otherwise left null.
     */
    fun parseCoReadingCanonicalSessionMutationResponse(
        rawJson: String
    ): NativeCoReadingCanonicalSessionMutationResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCoReadingCanonicalSessionMutationResponse(
            session = (json.obj("session") ?: throw IllegalArgumentException("session is required"))
                .let(::readCoReadingCanonicalSession),
            card = json.obj("card")?.let(::readCoReadingCanonicalCard)
        )
    }

    fun parseCoReadingCanonicalSessionContentResponse(
        rawJson: String
    ): NativeCoReadingCanonicalSessionContentResponse {
        val json = SimpleJsonObject.parse(rawJson)
        // The session is read before the content because its contentVersionRef and effectiveAt are
        // the fallbacks for the content's version ref and timestamp. Reordering would leave
        // nothing to fall back on.
        val session = json.obj("session")?.let(::readCoReadingCanonicalSession)
            ?: throw IllegalArgumentException("session is required")
        // A missing session has already thrown, so the fallbacks here are never taken from a null
        // session.
        return NativeCoReadingCanonicalSessionContentResponse(
            session = session,
            content = readCoReadingCanonicalFullContent(
                json,
                fallbackVersionRef = session.contentVersionRef,
                fallbackTimestamp = session.effectiveAt
            )
        )
    }

    fun parseCoReadingCanonicalTakeMutationResponse(
        rawJson: String
    ): NativeCoReadingCanonicalTakeMutationResponse {
        val json = SimpleJsonObject.parse(rawJson)
        // Both take and session are checked before either is read, so a response missing either
        // one fails before any reader runs.
        val takeJson = json.obj("take") ?: throw IllegalArgumentException("take is required")
        val sessionJson = json.obj("session") ?: throw IllegalArgumentException("session is required")
        return NativeCoReadingCanonicalTakeMutationResponse(
            take = readCoReadingCanonicalTake(takeJson),
            session = readCoReadingCanonicalSession(sessionJson)
        )
    }

    /**
     * The session is required, while card and work are optional. Note that the work reference
     * comes from the "work" key.
     */
    fun parseCoReadingCanonicalCompleteResponse(
        rawJson: String
    ): NativeCoReadingCanonicalCompleteResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCoReadingCanonicalCompleteResponse(
            session = (json.obj("session") ?: throw IllegalArgumentException("session is required"))
                .let(::readCoReadingCanonicalSession),
            card = json.obj("card")?.let(::readCoReadingCanonicalCard),
            workReference = json.obj("work")?.let(::readCoReadingWorkReference)
        )
    }

    /**
     * The device object is checked first, so a response missing both device and challengeId
     * reports the device.
     */
    fun parseDevicePairingPreview(rawJson: String): NativeDevicePairingPreview {
        val json = SimpleJsonObject.parse(rawJson)
        val deviceJson = json.obj("device") ?: throw IllegalArgumentException("device is required")
        return NativeDevicePairingPreview(
            challengeId = requireString(json, "challengeId"),
            endpointId = requireString(json, "endpointId"),
            device = readDeviceDescriptor(deviceJson),
            expiresAt = requireString(json, "expiresAt")
        )
    }

    /**
     * Only id is required. Every other device field, including binding and idempotency, stays null
     * when absent.
     */
    fun parseDevicePairingResponse(rawJson: String): NativeDevicePairingResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeDevicePairingResponse(
            id = requireString(json, "id"),
            accountId = json.string("accountId"),
            type = json.string("type"),
            platform = json.string("platform"),
            displayName = json.string("displayName"),
            websocketStatus = json.string("websocketStatus"),
            createdAt = json.string("createdAt"),
            updatedAt = json.string("updatedAt"),
            hardwareModel = json.string("hardwareModel"),
            firmwareVersion = json.string("firmwareVersion"),
            resourceBundleVersion = json.string("resourceBundleVersion"),
            lastSeenAt = json.string("lastSeenAt"),
            connectionModes = json.stringList("connectionModes"),
            binding = json.obj("binding")?.let(::readDeviceBinding),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * The has check keeps an absent "accepted" key as null, so absence is not confused with false.
     */
    fun parseRelationshipInvitationCreateResponse(
        rawJson: String
    ): NativeRelationshipInvitationCreateResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationCreateResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            code = json.string("code"),
            accepted = if (json.has("accepted")) json.boolean("accepted") else null,
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * A preview needs both invitation and candidate; either one missing throws.
     */
    fun parseRelationshipInvitationPreviewResponse(
        rawJson: String
    ): NativeRelationshipInvitationPreviewResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        val candidateJson = json.obj("candidate") ?: throw IllegalArgumentException("candidate is required")
        return NativeRelationshipInvitationPreviewResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            candidate = readRelationshipInvitationPreviewCandidate(candidateJson)
        )
    }

    fun parseRelationshipInvitationClaimResponse(
        rawJson: String
    ): NativeRelationshipInvitationClaimResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationClaimResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            notificationDeliveries = json.objectList("notificationDeliveries")
                .map(::readRelationshipNotificationDelivery),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * The array body is spliced into an object literal, so rawJson must be a JSON array.
     */
    fun parseDeviceEndpointList(rawJson: String): List<NativeDeviceEndpoint> {
        // The response is a bare array, so it is wrapped in an object to reuse objectList.
        val json = SimpleJsonObject.parse("""{"devices":$rawJson}""")
        return json.objectList("devices").map(::readDeviceEndpoint)
    }

    /**
     * Unlike the device list, this response is an object, and the entries sit under "invitations".
     */
    fun parseRelationshipInvitationListResponse(rawJson: String): List<NativeRelationshipInvitationParticipant> {
        val json = SimpleJsonObject.parse(rawJson)
        return json.objectList("invitations").map(::readRelationshipInvitationParticipant)
    }

    /**
     * The setup object is optional and is passed through as null when absent.
     */
    fun parseRelationshipInvitationDetailResponse(rawJson: String): NativeRelationshipInvitationDetail {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return readRelationshipInvitationDetail(invitationJson, json.obj("setup"))
    }

    fun parseRelationshipInvitationConfirmResponse(
        rawJson: String
    ): NativeRelationshipInvitationConfirmResponse {
        val json = SimpleJsonObject.parse(rawJson)
        // Only the invitation is required. Setup and space may be null, and the members,
        // activeSpaceUpdates and notificationDeliveries lists are read as given.
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationConfirmResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            setup = json.obj("setup")?.let(::readRelationshipBindingSetup),
            space = json.obj("space")?.let(::readAuthSpace),
            members = json.objectList("members").map(::readAuthSpaceMember),
            activeSpaceUpdates = json.objectList("activeSpaceUpdates")
                .map(::readRelationshipActiveSpaceUpdate),
            notificationDeliveries = json.objectList("notificationDeliveries")
                .map(::readRelationshipNotificationDelivery),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    fun parseRelationshipInvitationDecisionResponse(
        rawJson: String
    ): NativeRelationshipInvitationDecisionResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationDecisionResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            setup = json.obj("setup")?.let(::readRelationshipBindingSetup),
            notificationDeliveries = json.objectList("notificationDeliveries")
                .map(::readRelationshipNotificationDelivery),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * Setup is the one required object. Proposal, ownSourceDisposition and idempotency are
     * optional.
     */
    fun parseRelationshipBindingSetupResponse(
        rawJson: String
    ): NativeRelationshipBindingSetupResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val setupJson = json.obj("setup") ?: throw IllegalArgumentException("setup is required")
        return NativeRelationshipBindingSetupResponse(
            schemaVersion = json.string("schemaVersion"),
            setup = readRelationshipBindingSetup(setupJson),
            participantReadiness = json.objectList("participantReadiness")
                .map(::readRelationshipBindingParticipantReadiness),
            finalConfirmationBlockers = json.stringList("finalConfirmationBlockers"),
            proposal = json.obj("proposal")?.let(::readRelationshipPetProposalVersion),
            ownSourceDisposition = json.obj("ownSourceDisposition")
                ?.let(::readRelationshipPetSourceDisposition),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * This is a thin entry point over the same reader used for the embedded "proposal" object, so
     * both paths parse identically.
     */
    fun parseRelationshipPetProposalVersion(rawJson: String): NativeRelationshipPetProposalVersion {
        return readRelationshipPetProposalVersion(SimpleJsonObject.parse(rawJson))
    }

    /**
     * This shares its reader with the embedded "ownSourceDisposition" object of the setup
     * response.
     */
    fun parseRelationshipPetSourceDisposition(
        rawJson: String
    ): NativeRelationshipPetSourceDisposition {
        return readRelationshipPetSourceDisposition(SimpleJsonObject.parse(rawJson))
    }

    /**
     * Unlike the other relationship responses, activation treats idempotency as required and
     * throws when it is absent.
     */
    fun parseRelationshipBindingActivationResponse(
        rawJson: String
    ): NativeRelationshipBindingActivationResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeRelationshipBindingActivationResponse(
            schemaVersion = json.string("schemaVersion"),
            setupId = requireString(json, "setupId"),
            proposalVersion = requirePositiveInt(json, "proposalVersion"),
            newRelationshipSpaceId = requireString(json, "newRelationshipSpaceId"),
            relationshipPetId = requireString(json, "relationshipPetId"),
            activatedAt = requireString(json, "activatedAt"),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
                ?: throw IllegalArgumentException("idempotency is required")
        )
    }

    /**
     * This delegates to the shared snapshot reader. Any missing required field is reported by that
     * reader.
     */
    fun parseRelationshipCapabilitySnapshot(rawJson: String): NativeRelationshipCapabilitySnapshot {
        return readRelationshipCapabilitySnapshot(SimpleJsonObject.parse(rawJson))
    }
}
