/*
 * Turns mediator and cooldown JSON into summary objects and merges them into PairChatSkillUiState.
 * The public parsers read a raw string through SimpleJsonObject. They hand nested objects to
 * private per-type parsers. The builders then place the results into UI state, either by copying
 * an existing state or by starting a new one. A mediator projection replaces the session fields,
 * while a busy snapshot only adds busy statuses and, if needed, a space id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject

/**
 * Copies currentState and replaces every session field from the snapshot. cooldownPrompt is set to
 * promptText even when that is null, so the default argument clears a prompt already shown.
 * skillActionLoading is reset to false, which ends any pending skill action.
 */
fun pairChatSkillUiStateOf(
    snapshot: PairChatMediatorProjection,
    currentState: PairChatSkillUiState = PairChatSkillUiState(),
    promptText: String? = null,
): PairChatSkillUiState {
    return currentState.copy(
        spaceId = snapshot.spaceId,
        mediationSession = snapshot.mediationSession,
        proposalSummary = snapshot.cooldownProposal,
        cooldownSession = snapshot.cooldownSession,
        aftercareSession = snapshot.aftercareSession,
        cooldownPrompt = promptText,
        skillActionLoading = false,
    )
}

/**
 * Starts from a default PairChatSkillUiState rather than a copy, so spaceId, busy statuses and the
 * proposal keep their defaults.
 */
fun pairChatSkillUiStateFromCooldown(details: CooldownActiveDetails): PairChatSkillUiState {
    return PairChatSkillUiState(
        mediationSession = details.mediationSession,
        cooldownSession = details.cooldownSession,
        cooldownPrompt = details.promptText,
    )
}

fun pairChatSkillUiStateWithBusySnapshot(
    currentState: PairChatSkillUiState,
    snapshot: BusyStatusSnapshot,
): PairChatSkillUiState {
    return currentState.copy(
        spaceId = currentState.spaceId.ifBlank { snapshot.spaceId },
        ownBusyStatus = snapshot.ownBusyStatus,
        partnerBusyStatus = snapshot.partnerBusyStatus,
    )
}

/**
 * The raw JSON is parsed before the ids are checked, so malformed JSON is reported ahead of a
 * blank id. A blank spaceId or threadId makes require throw IllegalArgumentException. The returned
 * ids are trimmed, for example " t1 " becomes "t1".
 */
fun parseMediatorSessionDetail(
    rawJson: String,
    spaceId: String,
    threadId: String,
): PairChatMediatorProjection {
    val root = SimpleJsonObject.parse(rawJson)
    val active = root.obj("activeCooldown")
    val cooldownSession = active?.let(::parseMediatorCooldownPublicSummary)
    val aftercare = root.obj("activeAftercare")?.let(::parseMediatorAftercarePublicSummary)
    val trimmedSpaceId = spaceId.trim()
    require(trimmedSpaceId.isNotEmpty()) { "spaceId is required" }
    val trimmedThreadId = threadId.trim()
    require(trimmedThreadId.isNotEmpty()) { "threadId is required" }
    return PairChatMediatorProjection(
        spaceId = trimmedSpaceId,
        threadId = trimmedThreadId,
        mediationSession = MediationSessionSummary(
            id = root.requiredString("sessionId"),
            state = root.string("workflowState") ?: root.requiredString("status"),
            postCooldownObservationStartedAt = cooldownSession?.postObservationStartedAt,
        ),
        cooldownProposal = null,
        cooldownSession = cooldownSession,
        aftercareSession = aftercare,
    )
}

fun parseCooldownProposalSummaryFromAction(rawJson: String): CooldownProposalSummary? {
    // Returns null when the root has no "proposal" object.
    return SimpleJsonObject.parse(rawJson).obj("proposal")?.let(::parseCooldownProposalSummary)
}

fun parseCooldownActiveDetails(rawJson: String): CooldownActiveDetails? {
    // Only the parse and the "details" lookup are inside runCatching, so a failure there becomes
    // null. Field reads further down are not wrapped.
    val root = runCatching { SimpleJsonObject.parse(rawJson).obj("details") }.getOrNull() ?: return null
    val promptText = root.string("promptText").orEmpty()
    // A missing "cooldownSession" yields null even when the details object exists.
    val cooldown = root.obj("cooldownSession") ?: return null
    val cooldownSession = parseCooldownSessionSummary(cooldown)
    return CooldownActiveDetails(
        promptText = promptText.ifEmpty { defaultCooldownPromptText() },
        mediationSession = root.obj("mediationSession")?.let(::parseMediationSessionSummary),
        cooldownSession = cooldownSession,
    )
}

private fun parseMediationSessionSummary(json: SimpleJsonObject): MediationSessionSummary {
    return MediationSessionSummary(
        id = json.requiredString("id"),
        state = json.requiredString("state"),
        lastSharedMessageAt = json.string("lastSharedMessageAt"),
        postCooldownObservationStartedAt = json.string("postCooldownObservationStartedAt"),
    )
}

private fun parseCooldownProposalSummary(json: SimpleJsonObject): CooldownProposalSummary {
    return CooldownProposalSummary(
        proposalId = json.requiredString("proposalId"),
        selectedDurationMinutes = json.takeIf { it.has("selectedDurationMinutes") }?.long("selectedDurationMinutes")?.toInt(),
        status = json.requiredString("status"),
    )
}

private fun parseCooldownSessionSummary(json: SimpleJsonObject): CooldownSessionSummary {
    return CooldownSessionSummary(
        cooldownSessionId = json.requiredString("cooldownSessionId"),
        durationMinutes = json.long("durationMinutes").toInt(),
        status = json.requiredString("status"),
        plannedEndAt = json.requiredString("plannedEndAt"),
        actualEndAt = json.string("actualEndAt"),
        ownReadyToEnd = json.boolean("ownReadyToEnd"),
        counterpartReadyToEnd = json.boolean("counterpartReadyToEnd"),
        postObservationStartedAt = json.string("postObservationStartedAt"),
    )
}

/**
 * Unlike parseCooldownSessionSummary, this reads no readiness flags, so ownReadyToEnd and
 * counterpartReadyToEnd keep the defaults of CooldownSessionSummary.
 */
private fun parseMediatorCooldownPublicSummary(json: SimpleJsonObject): CooldownSessionSummary {
    return CooldownSessionSummary(
        cooldownSessionId = json.requiredString("cooldownSessionId"),
        durationMinutes = json.long("durationMinutes").toInt(),
        status = json.requiredString("status"),
        plannedEndAt = json.requiredString("plannedEndAt"),
        actualEndAt = json.string("actualEndAt"),
        postObservationStartedAt = json.string("postObservationStartedAt"),
    )
}

private fun parseAftercareSessionSummary(json: SimpleJsonObject): AftercareSessionSummary {
    return AftercareSessionSummary(
        aftercareId = json.requiredString("aftercareId"),
        triggerReason = json.requiredString("triggerReason"),
        status = json.requiredString("status"),
        ownChoice = json.string("ownChoice"),
        counterpartChoiceKnown = json.boolean("counterpartChoiceKnown"),
        counterpartWantsContact = json.boolean("counterpartWantsContact"),
        reminderScheduledAt = json.string("reminderScheduledAt"),
    )
}

/**
 * Fills reminderScheduledAt from the "reminderDueAt" key and leaves ownChoice and the counterpart
 * fields at their defaults.
 */
private fun parseMediatorAftercarePublicSummary(json: SimpleJsonObject): AftercareSessionSummary {
    return AftercareSessionSummary(
        aftercareId = json.requiredString("aftercareId"),
        triggerReason = json.requiredString("triggerReason"),
        status = json.requiredString("status"),
        reminderScheduledAt = json.string("reminderDueAt"),
    )
}
