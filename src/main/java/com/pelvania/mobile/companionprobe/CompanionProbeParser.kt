/*
 * Turns raw JSON strings into typed Companion Probe response models and rejects any payload that
 * breaks the contract. Each top-level parse function runs inside parseContract and parses the text
 * with SimpleJsonObject. Where a version is expected it checks schemaVersion, then it rejects
 * unknown keys, builds nested models through the shared object parsers and cross-checks those
 * models against one another for the same thread, the same space and the right participants. An
 * IllegalArgumentException or IllegalStateException raised anywhere in that chain, including in
 * nested parsers and validators, reaches callers as a CompanionProbeContractException that names
 * the top-level payload. The object parsers and validators are shared, so a rule changed there
 * applies to every response that embeds that object.
 */
package com.pelvania.mobile.companionprobe

import com.pelvania.mobile.json.SimpleJsonObject

fun parseCompanionProbeCandidateResponse(rawJson: String): CompanionProbeCandidateResponse =
    parseContract("probe_candidate_response") {
        // An exception raised by SimpleJsonObject.parse is converted to a contract exception only
        // if it is an IllegalArgumentException or an IllegalStateException; any other type escapes
        // unchanged.
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-candidate.v1")
        // This only rejects keys beyond this set. Whether each listed key is present is decided
        // later by the required and optional getters, so candidate and thread may both be absent
        // at this point.
        root.requireKeys(
            "probe_candidate_response",
            setOf("schemaVersion", "resolution", "candidate", "thread", "replayed"),
        )
        val resolution = parseWireEnum(
            root.requiredString("resolution"),
            "probe_candidate_response.resolution",
            CompanionProbeCandidateResolution::wireValue,
        )
        // An absent candidate or thread becomes null. A key that is present but holds something
        // other than an object throws instead of being treated as absent.
        val candidate = root.optionalObject("candidate")?.let { parseCompanionProbeCandidateObject(it) }
        val thread = root.optionalObject("thread")?.let { parseCompanionProbeThreadObject(it) }
        // The resolution decides which nested object may appear. Both objects are parsed before
        // this check, so a malformed nested object fails first with its own message.
        when (resolution) {
            CompanionProbeCandidateResolution.CANDIDATE_CREATED -> {
                // CANDIDATE_CREATED needs a candidate and no thread. A payload that carries both
                // objects fails here.
                require(candidate != null && thread == null) { "candidate_created requires only candidate." }
            }
            CompanionProbeCandidateResolution.ACTIVE_THREAD_RESOLVED -> {
                // ACTIVE_THREAD_RESOLVED is the mirror case: it needs a thread and no candidate.
                require(thread != null && candidate == null) { "active_thread_resolved requires only thread." }
            }
        }
        // replayed is read last, so any failure reading it surfaces only after the shape checks
        // above have passed.
        CompanionProbeCandidateResponse(resolution, candidate, thread, root.requiredBoolean("replayed"))
    }

fun parseCompanionProbeCandidateViewResponse(rawJson: String): CompanionProbeCandidateViewResponse =
    parseContract("probe_candidate_view_response") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-candidate-view.v1")
        root.requireKeys("probe_candidate_view_response", setOf("schemaVersion", "candidate"))
        // Here the candidate is mandatory, while the other responses treat it as optional.
        // requireObject throws when obj yields no object for the key.
        CompanionProbeCandidateViewResponse(parseCompanionProbeCandidateObject(root.requireObject("candidate")))
    }

fun parseCompanionProbeSendResponse(rawJson: String): CompanionProbeSendResponse =
    parseContract("probe_send_response") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-send.v1")
        root.requireKeys(
            "probe_send_response",
            setOf("schemaVersion", "candidate", "sendIntent", "turn", "thread", "failure", "replayed"),
        )
        // Every nested object except sendIntent is optional. The built response is validated in
        // also, which still runs inside parseContract, so a failed cross-check is wrapped like a
        // parse failure.
        CompanionProbeSendResponse(
            candidate = root.optionalObject("candidate")?.let { parseCompanionProbeCandidateObject(it) },
            sendIntent = parseCompanionProbeSendIntentObject(root.requireObject("sendIntent")),
            turn = root.optionalObject("turn")?.let { parseCompanionProbeTurnObject(it) },
            thread = root.optionalObject("thread")?.let { parseCompanionProbeThreadObject(it) },
            failure = root.optionalObject("failure")?.let { parseCompanionProbeFailureObject(it) },
            replayed = root.requiredBoolean("replayed"),
        ).also { it.validateSendResponse() }
    }

fun parseCompanionProbeSendIntentViewResponse(rawJson: String): CompanionProbeSendIntentViewResponse =
    parseContract("probe_send_intent_view_response") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-send-intent-view.v1")
        root.requireKeys("probe_send_intent_view_response", setOf("schemaVersion", "sendIntent"))
        CompanionProbeSendIntentViewResponse(parseCompanionProbeSendIntentObject(root.requireObject("sendIntent")))
    }

/**
 * This parser reads no schemaVersion. Because schemaVersion is not in the allowed key set, a page
 * that carries one is rejected.
 */
fun parseCompanionProbeThreadPage(rawJson: String): CompanionProbeThreadPage =
    parseContract("probe_thread_page") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireKeys("probe_thread_page", setOf("items", "nextCursor", "hasMore"))
        // Items keep array order, and an empty items array gives an empty page. nextCursor and
        // hasMore are read independently, so the parser does not check them against each other.
        CompanionProbeThreadPage(
            items = root.requiredObjectList("items").map { parseCompanionProbeThreadObject(it) },
            nextCursor = root.optionalString("nextCursor"),
            hasMore = root.requiredBoolean("hasMore"),
        )
    }

fun parseCompanionProbeThreadDetail(rawJson: String): CompanionProbeThreadDetail =
    parseContract("probe_thread_detail") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-thread-detail.v1")
        root.requireKeys("probe_thread_detail", setOf("schemaVersion", "thread", "turns", "reflectionAccess"))
        val thread = parseCompanionProbeThreadObject(root.requireObject("thread"))
        val turns = root.requiredObjectList("turns").map { parseCompanionProbeTurnProjectionObject(it) }
        // Every turn projection must sit in this thread and space and name both participants as
        // sender and recipient. A projection viewed as sender must expose no actions. The first
        // turn that fails aborts the whole parse.
        turns.forEach { it.validateTurnProjection(thread, "probe_thread_detail.turns") }
        // reflectionAccess is parsed after the turn checks, so a bad turn is reported before an
        // unsupported access value.
        val reflectionAccess = parseWireEnum(
            root.requiredString("reflectionAccess"),
            "probe_thread_detail.reflectionAccess",
            CompanionProbeReflectionAccess::wireValue,
        )
        CompanionProbeThreadDetail(thread, turns, reflectionAccess)
    }

fun parseCompanionProbeTurnOpenResponse(rawJson: String): CompanionProbeTurnOpenResponse =
    parseContract("probe_turn_open_response") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-turn-open.v1")
        root.requireKeys("probe_turn_open_response", setOf("schemaVersion", "turn", "thread", "replayed"))
        val turn = parseCompanionProbeTurnObject(root.requireObject("turn"))
        val thread = parseCompanionProbeThreadObject(root.requireObject("thread"))
        // The turn must reference this thread's id and space and pass between its two
        // participants.
        turn.validateTurn(thread, "probe_turn_open_response.turn")
        CompanionProbeTurnOpenResponse(turn, thread, root.requiredBoolean("replayed"))
    }

fun parseCompanionProbeTurnActionResponse(rawJson: String): CompanionProbeTurnActionResponse =
    parseContract("probe_turn_action_response") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-turn-action.v1")
        root.requireKeys(
            "probe_turn_action_response",
            setOf("schemaVersion", "action", "thread", "turn", "replyCandidate", "reflectionSession", "replayed"),
        )
        // action is only mapped to an enum constant. It is not compared with the turn's status or
        // with whether replyCandidate or reflectionSession is present.
        val action = parseWireEnum(
            root.requiredString("action"),
            "probe_turn_action_response.action",
            CompanionProbeTurnAction::wireValue,
        )
        val thread = parseCompanionProbeThreadObject(root.requireObject("thread"))
        val turn = parseCompanionProbeTurnObject(root.requireObject("turn"))
        val replyCandidate = root.optionalObject("replyCandidate")?.let { parseCompanionProbeCandidateObject(it) }
        val reflectionSession = root.optionalObject("reflectionSession")?.let {
            parseCompanionProbeReflectionSessionObject(it)
        }
        // All cross-checks run before construction: first the turn against the thread, then the
        // reply candidate and the reflection session against the turn's participants.
        thread.validateTurnActionResponse(turn, replyCandidate, reflectionSession)
        CompanionProbeTurnActionResponse(
            action,
            thread,
            turn,
            replyCandidate,
            reflectionSession,
            root.requiredBoolean("replayed"),
        )
    }

fun parseCompanionProbeReflectionSessionResponse(rawJson: String): CompanionProbeReflectionSessionResponse =
    parseContract("probe_reflection_session_response") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-reflection-session.v1")
        root.requireKeys("probe_reflection_session_response", setOf("schemaVersion", "session", "replayed"))
        // No thread comes with this payload, so the session is held only to its own rules from
        // parseCompanionProbeReflectionSessionObject, such as the read-only constraint.
        CompanionProbeReflectionSessionResponse(
            session = parseCompanionProbeReflectionSessionObject(root.requireObject("session")),
            replayed = root.requiredBoolean("replayed"),
        )
    }

fun parseCompanionProbeReflectionTimelineResponse(rawJson: String): CompanionProbeReflectionTimelineResponse =
    parseContract("probe_reflection_timeline_response") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-reflection-timeline.v1")
        root.requireKeys(
            "probe_reflection_timeline_response",
            setOf("schemaVersion", "thread", "session", "items", "nextCursor", "hasMore"),
        )
        val thread = parseCompanionProbeThreadObject(root.requireObject("thread"))
        val session = parseCompanionProbeReflectionSessionObject(root.requireObject("session"))
        val items = root.requiredObjectList("items").map { parseCompanionProbeTimelineItemObject(it) }
        // zipWithNext pairs each item with the next one. Sequences 3, 5, 8 pass, while 3, 5, 5
        // fail on the equal pair. Zero or one item gives no pairs and passes. Order is checked
        // before any thread or session validation.
        require(items.zipWithNext().all { (first, second) -> first.sequence < second.sequence }) {
            "probe_reflection_timeline_response.items must use strictly increasing server sequence."
        }
        // The session must belong to this thread and be owned by one of its participants before
        // any item is checked against it.
        session.validateReflectionSession(thread, "probe_reflection_timeline_response.session")
        // Each item's payload is checked against both the thread and the session. A terminal
        // notice also requires that the thread is no longer ACTIVE.
        items.forEach { it.validateTimelineItem(thread, session) }
        CompanionProbeReflectionTimelineResponse(
            thread = thread,
            session = session,
            items = items,
            nextCursor = root.optionalString("nextCursor"),
            hasMore = root.requiredBoolean("hasMore"),
        )
    }

fun parseCompanionProbeReflectionMessageResponse(rawJson: String): CompanionProbeReflectionMessageResponse =
    parseContract("probe_reflection_message_response") {
        val root = SimpleJsonObject.parse(rawJson)
        root.requireSchemaVersion("companion-probe-reflection-message.v1")
        root.requireKeys(
            "probe_reflection_message_response",
            setOf("schemaVersion", "session", "message", "replyCandidate", "replayed"),
        )
        val session = parseCompanionProbeReflectionSessionObject(root.requireObject("session"))
        val message = parseCompanionProbeReflectionMessageObject(root.requireObject("message"))
        val replyCandidate = root.optionalObject("replyCandidate")?.let { parseCompanionProbeCandidateObject(it) }
        // The message must name this session's agentSessionId as its conversationId and the
        // session's probeThreadId as its messageThreadId.
        session.validateReflectionMessage(message, "probe_reflection_message_response.message")
        // An absent reply candidate skips validation. A present one must be a REPLY owned by the
        // session owner.
        replyCandidate?.let { session.validateReplyCandidate(it, "probe_reflection_message_response.replyCandidate") }
        CompanionProbeReflectionMessageResponse(
            session = session,
            message = message,
            replyCandidate = replyCandidate,
            replayed = root.requiredBoolean("replayed"),
        )
    }

/**
 * Builds a candidate from one JSON object: keys outside the set fail, version must be at least 1,
 * and both enum fields go through parseWireEnum. The send, candidate, turn-action,
 * reflection-message and timeline parsers all call this, so its rules bind every one of them.
 */
fun parseCompanionProbeCandidateObject(candidate: SimpleJsonObject): CompanionProbeCandidate {
    candidate.requireKeys(
        "probe_candidate",
        setOf(
            "id",
            "spaceId",
            "ownerAccountId",
            "targetAccountId",
            "candidateKind",
            "parentTurnId",
            "version",
            "status",
            "body",
            "supersedesCandidateId",
            "consumedTurnId",
            "policyVersion",
            "createdAt",
            "updatedAt",
            "expiresAt",
        ),
    )
    // The model holds the body after normalizeCompanionProbeBody, not the raw string. The three
    // ids read with optionalString may be absent, and every other field is required.
    return CompanionProbeCandidate(
        id = candidate.requiredString("id"),
        spaceId = candidate.requiredString("spaceId"),
        ownerAccountId = candidate.requiredString("ownerAccountId"),
        targetAccountId = candidate.requiredString("targetAccountId"),
        candidateKind = parseWireEnum(
            candidate.requiredString("candidateKind"),
            "probe_candidate.candidateKind",
            CompanionProbeCandidateKind::wireValue,
        ),
        parentTurnId = candidate.optionalString("parentTurnId"),
        version = candidate.requiredInt("version", minimum = 1),
        status = parseWireEnum(
            candidate.requiredString("status"),
            "probe_candidate.status",
            CompanionProbeCandidateStatus::wireValue,
        ),
        body = normalizeCompanionProbeBody(candidate.requiredString("body")),
        supersedesCandidateId = candidate.optionalString("supersedesCandidateId"),
        consumedTurnId = candidate.optionalString("consumedTurnId"),
        policyVersion = candidate.requiredString("policyVersion"),
        createdAt = candidate.requiredString("createdAt"),
        updatedAt = candidate.requiredString("updatedAt"),
        expiresAt = candidate.requiredString("expiresAt"),
    )
}

fun parseCompanionProbeThreadObject(thread: SimpleJsonObject): CompanionProbeThread {
    thread.requireKeys(
        "probe_thread",
        setOf(
            "id",
            "spaceId",
            "initiatorAccountId",
            "targetAccountId",
            "status",
            "turnCount",
            "currentTurnId",
            "createdAt",
            "updatedAt",
            "currentActionDeadlineAt",
            "absoluteDeadlineAt",
            "terminalAt",
        ),
    )
    // turnCount is bounded to 0..10 inclusive, so 11 fails. currentTurnId, currentActionDeadlineAt
    // and terminalAt may be absent, while absoluteDeadlineAt is required.
    return CompanionProbeThread(
        id = thread.requiredString("id"),
        spaceId = thread.requiredString("spaceId"),
        initiatorAccountId = thread.requiredString("initiatorAccountId"),
        targetAccountId = thread.requiredString("targetAccountId"),
        status = parseWireEnum(
            thread.requiredString("status"),
            "probe_thread.status",
            CompanionProbeThreadStatus::wireValue,
        ),
        turnCount = thread.requiredInt("turnCount", minimum = 0, maximum = 10),
        currentTurnId = thread.optionalString("currentTurnId"),
        createdAt = thread.requiredString("createdAt"),
        updatedAt = thread.requiredString("updatedAt"),
        currentActionDeadlineAt = thread.optionalString("currentActionDeadlineAt"),
        absoluteDeadlineAt = thread.requiredString("absoluteDeadlineAt"),
        terminalAt = thread.optionalString("terminalAt"),
    )
}

fun parseCompanionProbeTurnObject(turn: SimpleJsonObject): CompanionProbeTurn {
    turn.requireKeys(
        "probe_turn",
        setOf(
            "id",
            "probeThreadId",
            "parentTurnId",
            "spaceId",
            "actorAccountId",
            "recipientAccountId",
            "turnIndex",
            "status",
            "body",
            "policyVersion",
            "createdAt",
            "sentAt",
            "openedAt",
            "lastMeaningfulActivityAt",
            "repliedAt",
            "declinedAt",
            "expiredAt",
        ),
    )
    // turnIndex runs 1..10 inclusive, while turnCount's floor is 0. sentAt is required; the
    // opened, replied, declined, expired and last-meaningful-activity times are optional.
    return CompanionProbeTurn(
        id = turn.requiredString("id"),
        probeThreadId = turn.requiredString("probeThreadId"),
        parentTurnId = turn.optionalString("parentTurnId"),
        spaceId = turn.requiredString("spaceId"),
        actorAccountId = turn.requiredString("actorAccountId"),
        recipientAccountId = turn.requiredString("recipientAccountId"),
        turnIndex = turn.requiredInt("turnIndex", minimum = 1, maximum = 10),
        status = parseWireEnum(
            turn.requiredString("status"),
            "probe_turn.status",
            CompanionProbeTurnStatus::wireValue,
        ),
        body = normalizeCompanionProbeBody(turn.requiredString("body")),
        policyVersion = turn.requiredString("policyVersion"),
        createdAt = turn.requiredString("createdAt"),
        sentAt = turn.requiredString("sentAt"),
        openedAt = turn.optionalString("openedAt"),
        lastMeaningfulActivityAt = turn.optionalString("lastMeaningfulActivityAt"),
        repliedAt = turn.optionalString("repliedAt"),
        declinedAt = turn.optionalString("declinedAt"),
        expiredAt = turn.optionalString("expiredAt"),
    )
}

fun parseCompanionProbeTurnProjectionObject(turn: SimpleJsonObject): CompanionProbeTurnProjection {
    turn.requireKeys(
        "probe_turn_projection",
        setOf(
            "probeTurnId",
            "probeThreadId",
            "spaceId",
            "senderAccountId",
            "recipientAccountId",
            "turnIndex",
            "status",
            "body",
            "viewerRole",
            "allowedActions",
            "createdAt",
            "sentAt",
            "openedAt",
            "repliedAt",
            "declinedAt",
            "expiredAt",
        ),
    )
    // Each entry maps through parseWireEnum, so a single unknown action fails the whole
    // projection.
    val allowedActions = turn.requiredStringList("allowedActions").map { action ->
        parseWireEnum(
            action,
            "probe_turn_projection.allowedActions",
            CompanionProbeTurnAction::wireValue,
        )
    }
    // Duplicates are judged after mapping. Two entries that differ only by surrounding spaces
    // become the same constant, the distinct count drops below the list size, and the projection
    // is rejected. An empty list passes.
    require(allowedActions.distinct().size == allowedActions.size) {
        "probe_turn_projection.allowedActions must be unique."
    }
    // senderAccountId plays the role that actorAccountId has in the full turn. viewerRole drives
    // the sender rule in validateTurnProjection.
    return CompanionProbeTurnProjection(
        probeTurnId = turn.requiredString("probeTurnId"),
        probeThreadId = turn.requiredString("probeThreadId"),
        spaceId = turn.requiredString("spaceId"),
        senderAccountId = turn.requiredString("senderAccountId"),
        recipientAccountId = turn.requiredString("recipientAccountId"),
        turnIndex = turn.requiredInt("turnIndex", minimum = 1, maximum = 10),
        status = parseWireEnum(
            turn.requiredString("status"),
            "probe_turn_projection.status",
            CompanionProbeTurnStatus::wireValue,
        ),
        body = normalizeCompanionProbeBody(turn.requiredString("body")),
        viewerRole = parseWireEnum(
            turn.requiredString("viewerRole"),
            "probe_turn_projection.viewerRole",
            CompanionProbeTurnViewerRole::wireValue,
        ),
        allowedActions = allowedActions,
        createdAt = turn.requiredString("createdAt"),
        sentAt = turn.requiredString("sentAt"),
        openedAt = turn.optionalString("openedAt"),
        repliedAt = turn.optionalString("repliedAt"),
        declinedAt = turn.optionalString("declinedAt"),
        expiredAt = turn.optionalString("expiredAt"),
    )
}

fun parseCompanionProbeSendIntentObject(intent: SimpleJsonObject): CompanionProbeSendIntent {
    intent.requireKeys(
        "probe_send_intent",
        setOf(
            "id",
            "candidateId",
            "actorAccountId",
            "actorEndpointId",
            "idempotencyKey",
            "status",
            "attemptCount",
            "retryDeadlineAt",
            "nextAttemptAt",
            "lastFailureCode",
            "resolvedThreadId",
            "succeededTurnId",
            "createdAt",
            "updatedAt",
            "succeededAt",
            "failedAt",
            "cancelledAt",
        ),
    )
    // attemptCount has only a floor of 0. actorEndpointId and the outcome fields
    // (resolvedThreadId, succeededTurnId and the succeeded, failed and cancelled times) may be
    // absent and are not checked against status.
    return CompanionProbeSendIntent(
        id = intent.requiredString("id"),
        candidateId = intent.requiredString("candidateId"),
        actorAccountId = intent.requiredString("actorAccountId"),
        actorEndpointId = intent.optionalString("actorEndpointId"),
        idempotencyKey = intent.requiredString("idempotencyKey"),
        status = parseWireEnum(
            intent.requiredString("status"),
            "probe_send_intent.status",
            CompanionProbeSendIntentStatus::wireValue,
        ),
        attemptCount = intent.requiredInt("attemptCount", minimum = 0),
        retryDeadlineAt = intent.requiredString("retryDeadlineAt"),
        nextAttemptAt = intent.optionalString("nextAttemptAt"),
        lastFailureCode = intent.optionalString("lastFailureCode"),
        resolvedThreadId = intent.optionalString("resolvedThreadId"),
        succeededTurnId = intent.optionalString("succeededTurnId"),
        createdAt = intent.requiredString("createdAt"),
        updatedAt = intent.requiredString("updatedAt"),
        succeededAt = intent.optionalString("succeededAt"),
        failedAt = intent.optionalString("failedAt"),
        cancelledAt = intent.optionalString("cancelledAt"),
    )
}

fun parseCompanionProbeReflectionSessionObject(session: SimpleJsonObject): CompanionProbeReflectionSession {
    session.requireKeys(
        "probe_reflection_session",
        setOf(
            "id",
            "probeThreadId",
            "ownerAccountId",
            "agentSessionId",
            "state",
            "canWrite",
            "createdAt",
            "updatedAt",
            "terminalNoticeAt",
        ),
    )
    // state, canWrite and terminalNoticeAt are read before the other fields because the rule below
    // needs all three.
    val state = parseWireEnum(
        session.requiredString("state"),
        "probe_reflection_session.state",
        CompanionProbeReflectionSessionState::wireValue,
    )
    val canWrite = session.requiredBoolean("canWrite")
    val terminalNoticeAt = session.optionalString("terminalNoticeAt")
    // This is an implication: READ_ONLY requires canWrite false and a terminalNoticeAt. Any other
    // state passes whatever those two hold. Read-only with canWrite true fails, while another
    // state that has terminalNoticeAt set passes.
    require(
        state != CompanionProbeReflectionSessionState.READ_ONLY ||
            (!canWrite && terminalNoticeAt != null),
    ) { "probe_reflection_session.read_only must be non-writable and carry terminalNoticeAt." }
    return CompanionProbeReflectionSession(
        id = session.requiredString("id"),
        probeThreadId = session.requiredString("probeThreadId"),
        ownerAccountId = session.requiredString("ownerAccountId"),
        agentSessionId = session.requiredString("agentSessionId"),
        state = state,
        canWrite = canWrite,
        createdAt = session.requiredString("createdAt"),
        updatedAt = session.requiredString("updatedAt"),
        terminalNoticeAt = terminalNoticeAt,
    )
}

fun parseCompanionProbeReflectionMessageObject(message: SimpleJsonObject): CompanionProbeReflectionMessage {
    message.requireKeys(
        "probe_reflection_message",
        setOf(
            "id",
            "spaceId",
            "conversationId",
            "channel",
            "messageThreadId",
            "messageId",
            "messageRole",
            "messageKind",
            "sourceKind",
            "sourceId",
            "text",
            "createdAt",
        ),
    )
    // channel and sourceKind are compared as exact literals, without the trimming that
    // parseWireEnum applies. Both are checked before the remaining fields are read.
    val channel = message.requiredString("channel")
    require(channel == "app_private_pet") {
        "probe_reflection_message.channel must be app_private_pet."
    }
    val sourceKind = message.requiredString("sourceKind")
    require(sourceKind == "source_event") {
        "probe_reflection_message.sourceKind must be source_event."
    }
    // text is optional, so a message may carry no text at all.
    return CompanionProbeReflectionMessage(
        id = message.requiredString("id"),
        spaceId = message.requiredString("spaceId"),
        conversationId = message.requiredString("conversationId"),
        channel = channel,
        messageThreadId = message.requiredString("messageThreadId"),
        messageId = message.requiredString("messageId"),
        messageRole = parseWireEnum(
            message.requiredString("messageRole"),
            "probe_reflection_message.messageRole",
            CompanionProbeMessageRole::wireValue,
        ),
        messageKind = parseWireEnum(
            message.requiredString("messageKind"),
            "probe_reflection_message.messageKind",
            CompanionProbeMessageKind::wireValue,
        ),
        sourceKind = sourceKind,
        sourceId = message.requiredString("sourceId"),
        text = message.optionalString("text"),
        createdAt = message.requiredString("createdAt"),
    )
}

fun parseCompanionProbeTimelineItemObject(item: SimpleJsonObject): CompanionProbeTimelineItem {
    item.requireKeys(
        "probe_timeline_item",
        setOf("itemId", "kind", "sequence", "occurredAt", "probeTurn", "message", "candidate", "noticeCode"),
    )
    val kind = parseWireEnum(
        item.requiredString("kind"),
        "probe_timeline_item.kind",
        CompanionProbeTimelineItemKind::wireValue,
    )
    // For every kind, noticeCode must be absent or thread_terminal; the per-kind check below
    // narrows this further.
    val noticeCode = item.optionalString("noticeCode")
    require(noticeCode == null || noticeCode == "thread_terminal") {
        "probe_timeline_item.noticeCode must be thread_terminal."
    }
    // All three payloads are parsed whenever they are present, so a malformed payload fails even
    // on a kind that would then reject it.
    val probeTurn = item.optionalObject("probeTurn")?.let { parseCompanionProbeTurnProjectionObject(it) }
    val message = item.optionalObject("message")?.let { parseCompanionProbeReflectionMessageObject(it) }
    val candidate = item.optionalObject("candidate")?.let { parseCompanionProbeCandidateObject(it) }
    // Each kind must carry exactly its own payload.
    when (kind) {
        // A PROBE_TURN item needs a projection and no message, candidate or noticeCode.
        CompanionProbeTimelineItemKind.PROBE_TURN ->
            require(probeTurn != null && message == null && candidate == null && noticeCode == null) {
                "probe_timeline_item.probe_turn must carry only probeTurn."
            }
        CompanionProbeTimelineItemKind.SESSION_MESSAGE ->
            require(message != null && probeTurn == null && candidate == null && noticeCode == null) {
                "probe_timeline_item.session_message must carry only message."
            }
        CompanionProbeTimelineItemKind.REPLY_CANDIDATE ->
            require(candidate != null && probeTurn == null && message == null && noticeCode == null) {
                "probe_timeline_item.reply_candidate must carry only candidate."
            }
        // noticeCode equal to thread_terminal also means it is present. The earlier check allowed
        // only that value or null.
        CompanionProbeTimelineItemKind.TERMINAL_NOTICE ->
            require(noticeCode == "thread_terminal" && probeTurn == null && message == null && candidate == null) {
                "probe_timeline_item.terminal_notice must carry only noticeCode."
            }
    }
    // sequence has only a floor of 0 here. Strict ordering across items is enforced by the
    // timeline response parser.
    return CompanionProbeTimelineItem(
        itemId = item.requiredString("itemId"),
        kind = kind,
        sequence = item.requiredInt("sequence", minimum = 0),
        occurredAt = item.requiredString("occurredAt"),
        probeTurn = probeTurn,
        message = message,
        candidate = candidate,
        noticeCode = noticeCode,
    )
}

private fun parseCompanionProbeFailureObject(failure: SimpleJsonObject): CompanionProbeFailure =
    failure.let {
        // Only code and retryable are allowed; the let block merely scopes the object.
        it.requireKeys("probe_failure", setOf("code", "retryable"))
        CompanionProbeFailure(
            code = it.requiredString("code"),
            retryable = it.requiredBoolean("retryable"),
        )
    }

private fun CompanionProbeSendResponse.validateSendResponse() {
    // Without a thread no cross-check runs, so a turn or candidate on its own is accepted as
    // parsed. With a thread, the turn must match it and its participants, and the candidate's
    // space must equal the thread's.
    val responseThread = thread ?: return
    turn?.validateTurn(responseThread, "probe_send_response.turn")
    require(candidate == null || candidate.spaceId == responseThread.spaceId) {
        "probe_send_response.candidate must belong to response thread space."
    }
}

private fun CompanionProbeThread.validateTurnActionResponse(
    turn: CompanionProbeTurn,
    replyCandidate: CompanionProbeCandidate?,
    reflectionSession: CompanionProbeReflectionSession?,
) {
    // The turn is checked first, so the participant comparisons below work on a turn already known
    // to pass between the thread's participants.
    turn.validateTurn(this, "probe_turn_action_response.turn")
    // For a turn sent by A to B, the reply candidate must be a REPLY whose parentTurnId is that
    // turn's id, owned by B and targeting A, which reverses the direction.
    replyCandidate?.let { candidate ->
        require(candidate.candidateKind == CompanionProbeCandidateKind.REPLY) {
            "probe_turn_action_response.replyCandidate must be a reply candidate."
        }
        require(candidate.parentTurnId == turn.id) {
            "probe_turn_action_response.replyCandidate must target the acted turn."
        }
        require(candidate.ownerAccountId == turn.recipientAccountId) {
            "probe_turn_action_response.replyCandidate must be owned by the current receiver."
        }
        require(candidate.targetAccountId == turn.actorAccountId) {
            "probe_turn_action_response.replyCandidate must target the previous sender."
        }
    }
    // The session must belong to this thread and have a participant as owner, and that owner must
    // be the turn's recipient (B in the example above).
    reflectionSession?.let { session ->
        session.validateReflectionSession(this, "probe_turn_action_response.reflectionSession")
        require(session.ownerAccountId == turn.recipientAccountId) {
            "probe_turn_action_response.reflectionSession must be owned by the current receiver."
        }
    }
}

private fun CompanionProbeTimelineItem.validateTimelineItem(
    thread: CompanionProbeThread,
    session: CompanionProbeReflectionSession,
) {
    // A probe turn projection must sit in the thread. Messages and candidates are checked against
    // the session and are also tied to the thread's space.
    probeTurn?.validateTurnProjection(thread, "probe_timeline_item.probeTurn")
    message?.let { item ->
        session.validateReflectionMessage(item, "probe_timeline_item.message")
        require(item.spaceId == thread.spaceId) {
            "probe_timeline_item.message must belong to the response thread space."
        }
    }
    candidate?.let { item ->
        session.validateReplyCandidate(item, "probe_timeline_item.candidate")
        require(item.spaceId == thread.spaceId) {
            "probe_timeline_item.candidate must belong to the response thread space."
        }
    }
    // Any status other than ACTIVE satisfies this rule. Items of other kinds pass whatever the
    // status.
    require(kind != CompanionProbeTimelineItemKind.TERMINAL_NOTICE || thread.status != CompanionProbeThreadStatus.ACTIVE) {
        "probe_timeline_item.terminal_notice requires a terminal thread."
    }
}

private fun CompanionProbeTurn.validateTurn(
    thread: CompanionProbeThread,
    label: String,
) {
    // Checks run in the order thread, space, actors, so the first mismatch decides the message.
    // label prefixes each message to name the response field.
    require(probeThreadId == thread.id) { "$label must belong to the response thread." }
    require(spaceId == thread.spaceId) { "$label must belong to the response thread space." }
    validateTurnActors(thread, actorAccountId, recipientAccountId, label)
}

private fun CompanionProbeTurnProjection.validateTurnProjection(
    thread: CompanionProbeThread,
    label: String,
) {
    require(probeThreadId == thread.id) { "$label must belong to the response thread." }
    require(spaceId == thread.spaceId) { "$label must belong to the response thread space." }
    validateTurnActors(thread, senderAccountId, recipientAccountId, label)
    // A projection viewed as SENDER must have an empty allowedActions. Other roles are not
    // restricted here.
    require(viewerRole != CompanionProbeTurnViewerRole.SENDER || allowedActions.isEmpty()) {
        "$label sender projection must not expose receiver actions."
    }
}

// Sender and recipient must be the two distinct thread participants.
private fun validateTurnActors(
    thread: CompanionProbeThread,
    senderAccountId: String,
    recipientAccountId: String,
    label: String,
) {
    // With initiator A and target B, A to B and B to A pass. A to A fails the distinctness rule
    // and C to B fails membership. If initiator and target are the same account, the set holds one
    // entry and every pair fails.
    val participants = setOf(thread.initiatorAccountId, thread.targetAccountId)
    require(
        senderAccountId in participants &&
            recipientAccountId in participants &&
            senderAccountId != recipientAccountId,
    ) { "$label must be actor-safe for the response thread participants." }
}

private fun CompanionProbeReflectionSession.validateReflectionSession(
    thread: CompanionProbeThread,
    label: String,
) {
    // Only the thread id and the owner's membership are compared; no space comparison is made
    // here.
    require(probeThreadId == thread.id) { "$label must belong to the response thread." }
    require(ownerAccountId == thread.initiatorAccountId || ownerAccountId == thread.targetAccountId) {
        "$label owner must be a response thread participant."
    }
}

private fun CompanionProbeReflectionSession.validateReflectionMessage(
    message: CompanionProbeReflectionMessage,
    label: String,
) {
    // Two ids tie the message to the session: conversationId must equal agentSessionId, and
    // messageThreadId must equal probeThreadId.
    require(message.conversationId == agentSessionId) {
        "$label must belong to the actor private reflection session."
    }
    require(message.messageThreadId == probeThreadId) {
        "$label must belong to the reflection session probe thread."
    }
}

private fun CompanionProbeReflectionSession.validateReplyCandidate(
    candidate: CompanionProbeCandidate,
    label: String,
) {
    // Only kind and owner are compared. parentTurnId and targetAccountId are not checked against
    // the session.
    require(candidate.candidateKind == CompanionProbeCandidateKind.REPLY) {
        "$label must be a reply candidate."
    }
    require(candidate.ownerAccountId == ownerAccountId) {
        "$label must be owned by the reflection session owner."
    }
}

private fun SimpleJsonObject.requireSchemaVersion(expected: String) {
    val actual = requiredString("schemaVersion")
    // check raises IllegalStateException rather than IllegalArgumentException, and parseContract
    // wraps both. The match is exact, with no trimming.
    check(actual == expected) { "Expected schemaVersion $expected but got $actual." }
}

/**
 * Throws IllegalArgumentException whenever obj yields null for the key. The message names only the
 * key, and parseContract adds the payload label.
 */
private fun SimpleJsonObject.requireObject(key: String): SimpleJsonObject =
    obj(key) ?: throw IllegalArgumentException("$key must be an object")

/**
 * Keeps absent apart from wrong type: has false gives null, while a present key whose value obj
 * does not return as an object throws.
 */
private fun SimpleJsonObject.optionalObject(key: String): SimpleJsonObject? =
    if (!has(key)) null else obj(key) ?: throw IllegalArgumentException("$key must be an object")

/**
 * Same split as optionalObject: an absent key gives null, and a present key that string does not
 * return throws.
 */
private fun SimpleJsonObject.optionalString(key: String): String? =
    if (!has(key)) null else string(key) ?: throw IllegalArgumentException("$key must be a non-empty string")

private fun SimpleJsonObject.requiredObjectList(key: String): List<SimpleJsonObject> {
    // Order follows the array. An empty array gives an empty list, and the first non-object
    // element aborts the whole list.
    val array = array(key) ?: throw IllegalArgumentException("$key must be an array")
    return buildList {
        for (index in 0 until array.length()) {
            add(array.obj(index) ?: throw IllegalArgumentException("$key must contain only objects"))
        }
    }
}

private fun SimpleJsonObject.requiredStringList(key: String): List<String> {
    val array = array(key) ?: throw IllegalArgumentException("$key must be an array")
    return buildList {
        for (index in 0 until array.length()) {
            // Same walk as requiredObjectList, but for strings. Entries are kept as read, and
            // trimming is left to parseWireEnum.
            add(array.string(index) ?: throw IllegalArgumentException("$key must contain only strings"))
        }
    }
}

private fun SimpleJsonObject.requiredInt(
    key: String,
    minimum: Int,
    maximum: Int? = null,
): Int {
    // Both bounds are inclusive. With minimum 1 and maximum 10, the values 1 and 10 pass and 0 and
    // 11 fail. A null maximum skips the upper check.
    val value = getInt(key)
    require(value >= minimum) { "$key must be at least $minimum." }
    require(maximum == null || value <= maximum) { "$key must be at most $maximum." }
    return value
}

// Rejects any field outside the contract's allowed keys.
private fun SimpleJsonObject.requireKeys(label: String, allowed: Set<String>) {
    // keys() minus allowed leaves only the extras; keys in the allowed set are not required to be
    // present. With allowed {a, b} and keys {a, c}, the message lists c, and the missing b is left
    // to the getters.
    val unexpected = keys() - allowed
    require(unexpected.isEmpty()) { "$label contains unsupported fields: ${unexpected.joinToString()}" }
}

/**
 * Scans the constants in declaration order and returns the first whose wire value equals the
 * trimmed input, so " x " matches a constant whose wire value is x. The wire values themselves are
 * not trimmed. No match raises IllegalStateException through error, which parseContract wraps.
 */
private inline fun <reified T> parseWireEnum(
    value: String,
    label: String,
    crossinline wireValue: (T) -> String,
): T where T : Enum<T> =
    enumValues<T>().firstOrNull { wireValue(it) == value.trim() }
        ?: error("Unsupported $label: ${value.trim()}")

// Wraps validation failures in a contract exception tagged with the payload label.
private inline fun <T> parseContract(
    label: String,
    block: () -> T,
): T =
    try {
        // A CompanionProbeContractException is caught first and rethrown unchanged, so if it also
        // belongs to one of the later types it is not wrapped twice. IllegalArgumentException
        // (from require and explicit throws) and IllegalStateException (from check and error) are
        // wrapped with the original kept as cause. Any other exception type propagates as is.
        block()
    } catch (exception: CompanionProbeContractException) {
        throw exception
    } catch (exception: IllegalArgumentException) {
        throw CompanionProbeContractException("$label failed Companion Probe contract validation.", exception)
    } catch (exception: IllegalStateException) {
        throw CompanionProbeContractException("$label failed Companion Probe contract validation.", exception)
    }
