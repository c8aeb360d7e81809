package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject

internal object NativeAuthResponseParser {
    private fun readPetDiaryAuthorSnapshot(json: SimpleJsonObject): NativePetDiaryAuthorSnapshot {
        // Keys outside the allowed set are rejected. avatarUrl is the only optional key and reads
        // as null when absent.
        requirePetDiaryKeys(
            json = json,
            required = setOf("petId", "petKind", "displayName", "petTag"),
            allowed = setOf("petId", "petKind", "displayName", "petTag", "avatarUrl"),
            label = "PetDiaryAuthorSnapshot"
        )
        val petKind = requirePetDiaryPetKind(json.requiredString("petKind"))
        val tag = json.requiredString("petTag")
        // petTag must be the fixed tag paired with its petKind. A valid tag sent with the other
        // kind is rejected, so the two fields cannot disagree.
        require((petKind == "relationship" && tag == "\u5173\u7cfb\u5ba0\u7269") || (petKind == "private" && tag == "\u4e2a\u4eba\u5ba0\u7269")) { "PetDiaryAuthorSnapshot.petTag does not match petKind" }
        return NativePetDiaryAuthorSnapshot(
            petId = requirePetDiaryIdentifier(json.requiredString("petId"), "petId"),
            petKind = petKind,
            displayName = json.requiredString("displayName"),
            petTag = tag,
            avatarUrl = json.string("avatarUrl")
        )
    }

    private fun readPetDiarySection(json: SimpleJsonObject): NativePetDiarySection {
        requirePetDiaryKeys(
            json = json,
            required = setOf("kind", "body"),
            allowed = setOf("kind", "body"),
            label = "PetDiarySection"
        )
        val kind = json.requiredString("kind")
        require(kind in setOf("shared", "private_addendum", "owner_private")) { "PetDiarySection.kind is unsupported" }
        return NativePetDiarySection(kind = kind, body = json.requiredString("body"))
    }

    /**
     * This is a separate check from readPetDiarySection, which only limits each section to the
     * three known kinds. Here the allowed kinds depend on petKind, and any petKind other than
     * relationship or private fails.
     */
    private fun requirePetDiarySectionVisibility(petKind: String, sections: List<NativePetDiarySection>) {
        when (petKind) {
            "relationship" -> {
                require(sections.all { it.kind == "shared" || it.kind == "private_addendum" }) { "Relationship diary sections must be shared or caller-private addendum" }
                require(sections.count { it.kind == "shared" } <= 1) { "Relationship diary may contain at most one shared section" }
                require(sections.count { it.kind == "private_addendum" } <= 1) { "Relationship diary may contain at most one private addendum" }
                // Each adjacent pair is checked so that a private_addendum is never followed by a
                // shared section. With the two counts above capped at 1, the only accepted lists
                // are [], [shared], [private_addendum] and [shared, private_addendum].
                require(sections.zipWithNext().none { (section, next) -> section.kind == "private_addendum" && next.kind != "private_addendum" }) { "Relationship diary sections must order shared before private addendum" }
            }

            "private" -> require(sections.size == 1 && sections.single().kind == "owner_private") { "Private diary must contain exactly one owner-private section" }
            else -> error("PetDiaryDetail.petKind is unsupported")
        }
    }

    private fun readAgentToolConfirmationProjection(json: SimpleJsonObject): NativeAgentToolConfirmationProjection {
        // Both actor lists are read with requiredUniqueStringList.
        val requiredActorAccountIds = requiredUniqueStringList(json, "requiredActorAccountIds")
        val acceptedActorAccountIds = requiredUniqueStringList(json, "acceptedActorAccountIds")
        return NativeAgentToolConfirmationProjection(
            confirmationRef = json.requiredString("confirmationRef"),
            safeActionProjection = json.requiredString("safeActionProjection"),
            confirmationPolicy = json.requiredString("confirmationPolicy"),
            status = json.requiredString("status"),
            relationshipSpaceId = json.requiredNullableString("relationshipSpaceId"),
            threadId = json.requiredNullableString("threadId"),
            originatingActorAccountId = json.requiredString("originatingActorAccountId"),
            requiredActorAccountIds = requiredActorAccountIds,
            acceptedActorAccountIds = acceptedActorAccountIds,
            deadlineAt = json.requiredString("deadlineAt"),
            decidedAt = json.requiredNullableString("decidedAt"),
            decisionActorAccountId = json.requiredNullableString("decisionActorAccountId")
        )
    }

    private fun readAgentToolConfirmationDecisionReceipt(json: SimpleJsonObject): NativeAgentToolConfirmationDecisionReceipt =
        NativeAgentToolConfirmationDecisionReceipt(
            decisionId = json.requiredString("decisionId"),
            confirmationRef = json.requiredString("confirmationRef"),
            actorAccountId = json.requiredString("actorAccountId"),
            decision = json.requiredString("decision"),
            idempotencyKey = json.requiredString("idempotencyKey"),
            observedStatus = json.requiredString("observedStatus"),
            acceptedActorAccountIds = requiredUniqueStringList(
                json,
                "acceptedActorAccountIds"
            ),
            response = json.obj("response")?.toJsonString() ?: "{}"
        )

    private fun readAgentToolConfirmationResolution(
        json: SimpleJsonObject
    ): NativeAgentToolConfirmationResolution = NativeAgentToolConfirmationResolution(
        state = json.requiredString("state"),
        retryAt = json.string("retryAt"),
        errorCode = json.string("errorCode"),
        deferred = json.takeIf { it.has("deferred") }?.boolean("deferred")
    )

    private fun readRtcContext(json: SimpleJsonObject): NativeRtcContext {
        // scope is mandatory, and each of its four ids must be present as well.
        val scope = json.obj("scope") ?: throw IllegalArgumentException("rtcContext.scope is required")
        return NativeRtcContext(
            provider = requireString(json, "provider"),
            serverUrl = requireString(json, "serverUrl"),
            roomId = requireString(json, "roomId"),
            roomName = requireString(json, "roomName"),
            participantIdentity = requireString(json, "participantIdentity"),
            accessToken = requireString(json, "accessToken"),
            tokenExpiresAt = requireString(json, "tokenExpiresAt"),
            scope = NativeRtcScope(
                accountId = requireString(scope, "accountId"),
                endpointId = requireString(scope, "endpointId"),
                spaceId = requireString(scope, "spaceId"),
                callSessionId = requireString(scope, "callSessionId")
            )
        )
    }

    /**
     * Every participant field is optional. However, a mediaState that is present must carry all
     * three booleans, or the read throws.
     */
    private fun readCallParticipant(json: SimpleJsonObject): NativeCallParticipant = NativeCallParticipant(
        accountId = json.string("accountId"),
        endpointId = json.string("endpointId"),
        joinedAt = json.string("joinedAt"),
        leftAt = json.string("leftAt"),
        mediaState = json.obj("mediaState")?.let(::readCallParticipantMediaState)
    )

    private fun readCallParticipantMediaState(json: SimpleJsonObject): NativeCallParticipantMediaState =
        NativeCallParticipantMediaState(
            microphoneEnabled = requireBoolean(json, "microphoneEnabled"),
            cameraEnabled = requireBoolean(json, "cameraEnabled"),
            speakerEnabled = requireBoolean(json, "speakerEnabled")
        )

    private fun readCoReadingDraftCard(json: SimpleJsonObject): NativeCoReadingDraftCard = NativeCoReadingDraftCard(
        draftId = requireString(json, "draftId"),
        spaceId = requireString(json, "spaceId"),
        visibleToAccountId = requireString(json, "visibleToAccountId"),
        poemId = requireString(json, "poemId"),
        poemIndex = requireNonNegativeInt(json, "poemIndex"),
        poemTitle = requireString(json, "poemTitle"),
        poemAuthor = requireString(json, "poemAuthor"),
        poemLines = json.stringList("poemLines"),
        status = requireString(json, "status"),
        createdAt = requireString(json, "createdAt"),
        updatedAt = requireString(json, "updatedAt"),
        startedAt = json.string("startedAt"),
        refreshedAt = json.string("refreshedAt"),
        lastSessionId = json.string("lastSessionId"),
        revision = optionalNonNegativeInt(json, "revision") ?: 0,
        effectiveAt = json.string("effectiveAt"),
        contentVersionRef = readCoReadingContentVersionRef(json.obj("contentVersionRef"))
    )

    private fun readCoReadingSession(json: SimpleJsonObject): NativeCoReadingSession = NativeCoReadingSession(
        id = requireString(json, "id"),
        spaceId = requireString(json, "spaceId"),
        initiatorAccountId = requireString(json, "initiatorAccountId"),
        mode = requireString(json, "mode"),
        status = requireString(json, "status"),
        poemId = requireString(json, "poemId"),
        poemIndex = requireNonNegativeInt(json, "poemIndex"),
        poemTitle = requireString(json, "poemTitle"),
        poemAuthor = requireString(json, "poemAuthor"),
        poemLines = json.stringList("poemLines"),
        cursorLineIndex = requireNonNegativeInt(json, "cursorLineIndex"),
        callSessionId = json.string("callSessionId"),
        callSession = json.obj("callSession")?.let { readCoReadingCallLink(it) },
        counterpart = json.obj("counterpart")?.let { readCoReadingCounterpart(it) },
        segments = json.objectList("segments").map { readCoReadingSegment(it) },
        controlState = firstNonBlank(json.string("controlState"), json.string("state")),
        // Falls back to "revision" when "controlRevision" is absent.
        controlRevision = optionalNonNegativeInt(json, "controlRevision") ?: optionalNonNegativeInt(
            json,
            "revision"
        ),
        controlUpdatedAt = json.string("controlUpdatedAt"),
        createdAt = requireString(json, "createdAt"),
        updatedAt = requireString(json, "updatedAt"),
        endedAt = json.string("endedAt"),
        scrollSpeed = json.double("scrollSpeed", 1.0),
        cursorSegmentId = json.string("cursorSegmentId"),
        previewOffsetMs = optionalNonNegativeInt(json, "previewOffsetMs") ?: 0,
        previewPlaybackState = json.string("previewPlaybackState") ?: "stopped"
    )

    private fun readCoReadingCanonicalContentPreview(
        json: SimpleJsonObject
    ): NativeCoReadingCanonicalContentPreview {
        val contentVersionRef = readCoReadingContentVersionRef(json.obj("contentVersionRef"))
        return NativeCoReadingCanonicalContentPreview(
            id = firstNonBlank(json.string("id"), contentVersionRef?.contentId).orEmpty(),
            title = requireString(json, "title"),
            author = json.string("author").orEmpty(),
            sourceType = json.string("sourceType").orEmpty(),
            copyrightStatus = json.string("copyrightStatus").orEmpty(),
            previewText = requireString(json, "previewText"),
            language = requireString(json, "language"),
            summary = json.string("summary"),
            metadata = json.stringMap("metadata"),
            createdAt = json.string("createdAt").orEmpty(),
            updatedAt = json.string("updatedAt").orEmpty(),
            contentVersionRef = contentVersionRef
        )
    }

    private fun readCoReadingCanonicalSegment(json: SimpleJsonObject): NativeCoReadingCanonicalSegment =
        NativeCoReadingCanonicalSegment(
            id = firstNonBlank(json.string("id"), json.string("segmentId"))
                ?: throw IllegalArgumentException("id is required"),
            order = requireNonNegativeInt(json, "order"),
            text = requireString(json, "text")
        )

    private fun readCoReadingCanonicalTimelineItem(
        json: SimpleJsonObject
    ): NativeCoReadingCanonicalTimelineItem = NativeCoReadingCanonicalTimelineItem(
        segmentId = requireString(json, "segmentId"),
        offsetMs = requireNonNegativeInt(json, "offsetMs")
    )

    private fun readCoReadingCanonicalFullContent(
        json: SimpleJsonObject,
        fallbackVersionRef: NativeCoReadingContentVersionRef? = null,
        fallbackTimestamp: String? = null
    ): NativeCoReadingCanonicalFullContent {
        // The caller's fallback ref is used only when the payload has no contentVersionRef.
        // Likewise, the timestamps fall back to fallbackTimestamp and then to an empty string.
        val contentVersionRef = readCoReadingContentVersionRef(json.obj("contentVersionRef"))
            ?: fallbackVersionRef
        val fullText = requireString(json, "fullText")
        val segments = json.objectList("segments").map { readCoReadingCanonicalSegment(it) }
        // previewText is built from segments when absent. For example, segments s1 "a" and s2 "b"
        // give "s1: a\ns2: b".
        return NativeCoReadingCanonicalFullContent(
            id = firstNonBlank(json.string("id"), contentVersionRef?.contentId).orEmpty(),
            title = requireString(json, "title"),
            author = json.string("author").orEmpty(),
            sourceType = json.string("sourceType").orEmpty(),
            copyrightStatus = json.string("copyrightStatus").orEmpty(),
            previewText = json.string("previewText")
                ?: segments.joinToString("\n") { "${it.id}: ${it.text}" },
            language = json.string("language").orEmpty(),
            summary = json.string("summary"),
            metadata = json.stringMap("metadata"),
            createdAt = json.string("createdAt") ?: fallbackTimestamp.orEmpty(),
            updatedAt = json.string("updatedAt") ?: fallbackTimestamp.orEmpty(),
            fullText = fullText,
            segments = segments,
            timeline = json.objectList("timeline").map { readCoReadingCanonicalTimelineItem(it) },
            contentVersionRef = contentVersionRef
        )
    }

    private fun readCoReadingCanonicalCard(json: SimpleJsonObject): NativeCoReadingCanonicalCard {
        val contentPreview = json.obj("contentPreview")
            ?: throw IllegalArgumentException("contentPreview is required")
        val entrySource = requireCanonicalCoReadingEntrySource(json, "entrySource")
        // The version ref is read from inside contentPreview, not from the card itself. contentId
        // falls back to its contentId when the card has none.
        val contentVersionRef = readCoReadingContentVersionRef(contentPreview.obj("contentVersionRef"))
        val state = requireCanonicalCoReadingCardState(json, "state")
        val revision = requireCanonicalNonNegativeInt(json, "revision")
        val effectiveAt = requireString(json, "effectiveAt")
        // effectiveAt is checked as an instant before it is used as the fallback for createdAt and
        // updatedAt below.
        requireCoReadingInstant(effectiveAt)
        return NativeCoReadingCanonicalCard(
            cardId = requireString(json, "cardId"),
            spaceId = requireString(json, "spaceId"),
            actorAccountId = json.string("actorAccountId").orEmpty(),
            actorEndpointId = json.string("actorEndpointId"),
            contentId = firstNonBlank(json.string("contentId"), contentVersionRef?.contentId).orEmpty(),
            entrySource = entrySource,
            visibility = json.string("visibility").orEmpty(),
            state = state,
            excludeContentIds = json.stringList("excludeContentIds"),
            contentPreview = readCoReadingCanonicalContentPreview(contentPreview),
            availableActions = json.stringList("availableActions"),
            idempotencyKey = json.string("idempotencyKey"),
            createdAt = json.string("createdAt") ?: effectiveAt,
            updatedAt = json.string("updatedAt") ?: effectiveAt,
            startedAt = json.string("startedAt"),
            completedAt = json.string("completedAt"),
            revision = revision,
            effectiveAt = effectiveAt,
            contentVersionRef = contentVersionRef
        )
    }

    private fun readCoReadingCanonicalSession(
        json: SimpleJsonObject
    ): NativeCoReadingCanonicalSession {
        val sessionId = requireString(json, "sessionId")
        val cardId = requireString(json, "cardId")
        val spaceId = requireString(json, "spaceId")
        val mode = requireCanonicalCoReadingMode(json, "mode")
        val state = requireCanonicalCoReadingSessionState(json, "state")
        val revision = requireCanonicalNonNegativeInt(json, "revision")
        val effectiveAt = requireString(json, "effectiveAt")
        requireCoReadingInstant(effectiveAt)
        // Unlike the card, a canonical session requires both contentVersionRef and captureLease. A
        // missing one throws instead of defaulting.
        val contentVersionRef = readCoReadingContentVersionRef(json.obj("contentVersionRef"))
            ?: throw IllegalArgumentException("contentVersionRef is required")
        val captureLease = json.obj("captureLease")?.let { readCoReadingCaptureLease(it) }
            ?: throw IllegalArgumentException("captureLease is required")
        val scrollSpeed = requireCoReadingScrollSpeed(json)
        // cursorSegmentId is read with requiredNullableString, unlike the optional string reads
        // elsewhere in this session.
        val cursorSegmentId = json.requiredNullableString("cursorSegmentId")
        val previewOffsetMs = requireCanonicalNonNegativeInt(json, "previewOffsetMs")
        val previewPlaybackState = requireCanonicalCoReadingPreviewState(json, "previewPlaybackState")
        val callSessionId = json.stringValue("callSessionId")
        // A together_read session needs a callSessionId that is non-blank and has no leading or
        // trailing whitespace. For example, " c1" or "c1 " is rejected rather than trimmed.
        if (mode == "together_read" && (callSessionId == null || callSessionId.isBlank() || callSessionId != callSessionId.trim())) {
            throw IllegalArgumentException("callSessionId must be a non-blank identifier for together_read sessions")
        }
        // Any other mode fails if the callSessionId key is present at all, whatever its value. So
        // a session cannot carry a call link that its mode does not use.
        if (mode != "together_read" && json.has("callSessionId")) {
            throw IllegalArgumentException("callSessionId is only valid for together_read sessions")
        }
        // The canonical session is mapped onto the session shape. poemIndex is always 0, and
        // status and controlState both take state. createdAt, updatedAt, controlUpdatedAt and
        // sourceControlUpdatedAt all take effectiveAt, and sourceControlRevision takes revision.
        return NativeCoReadingCanonicalSession(
            sessionId = sessionId, cardId = cardId,
            spaceId = spaceId, actorAccountId = json.string("actorAccountId").orEmpty(),
            actorEndpointId = json.string("actorEndpointId"), mode = mode, status = state,
            poemId = contentVersionRef.contentId, poemIndex = 0, callSessionId = callSessionId,
            controlState = state, revision = revision, controlUpdatedAt = effectiveAt,
            idempotencyKey = json.string("idempotencyKey"),
            createdAt = effectiveAt, completedAt = json.string("completedAt"), updatedAt = effectiveAt,
            effectiveAt = effectiveAt, sourceControlRevision = revision, sourceControlUpdatedAt = effectiveAt,
            contentVersionRef = contentVersionRef, captureLease = captureLease,
            scrollSpeed = scrollSpeed, cursorSegmentId = cursorSegmentId, previewOffsetMs = previewOffsetMs,
            previewPlaybackState = previewPlaybackState
        )
    }
}
