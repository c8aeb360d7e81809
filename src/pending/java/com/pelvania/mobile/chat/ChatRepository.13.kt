package com.pelvania.mobile.chat

class ChatRepository {

    /**
     * Returns a new card with string fields trimmed and blank ones turned to null, or null when
     * the card breaks the rules of its type. Each branch builds a fresh card, so any field a
     * branch does not pass is not carried over from the input.
     */
    private fun normalizeTimelineCard(value: ChatTimelineCard): ChatTimelineCard? {
        // Blank lines are filtered out before the cap, so the cap counts only real lines. For
        // example, ["", " a ", "b", "c"] becomes ["a", "b"]. Only CO_READING uses the result.
        val normalizedPreviewLines = value.previewLines
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(2)
        // This `when` is an expression with no else branch, so every card type needs its own
        // branch here.
        return when (value.type) {
            ChatTimelineCardType.TODAY_TOPIC -> {
                val title = value.title?.trim()?.takeIf { it.isNotEmpty() }
                // Matching is exact and case-sensitive, and any other value drops the card.
                val lifecycle = value.lifecycleStatus?.trim()?.takeIf {
                    it in setOf("active", "historical", "retired")
                }
                // An unknown or missing availability value rejects the card in this branch and in
                // TACIT_QUIZ.
                val contentAvailability = value.contentAvailability?.trim()?.takeIf { it in setOf("available", "content_takedown") }
                // On takedown the server body is replaced by fixed text, so a takedown card
                // survives even when its body is empty.
                val body = if (contentAvailability == "content_takedown") {
                    "该内容已下架"
                } else {
                    value.body?.trim()?.takeIf { it.isNotEmpty() }
                }
                // The title must equal the fixed literal exactly after trimming. The incoming
                // status is ignored: both status fields take the validated lifecycle value.
                if (title == "今日话题" && lifecycle != null && contentAvailability != null && body != null) ChatTimelineCard(
                    type = ChatTimelineCardType.TODAY_TOPIC,
                    title = title,
                    body = body,
                    cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() },
                    hint = value.hint?.trim()?.takeIf { it.isNotEmpty() },
                    revisionId = value.revisionId?.trim()?.takeIf { it.isNotEmpty() },
                    revisionNumber = value.revisionNumber?.takeIf { it >= 1 },
                    replacementCount = value.replacementCount?.takeIf { it in 0..5 },
                    replacementsRemaining = value.replacementsRemaining?.takeIf { it in 0..5 },
                    refreshAvailable = value.refreshAvailable,
                    nextReplaceAllowedAt = value.nextReplaceAllowedAt?.trim()?.takeIf { it.isNotEmpty() },
                    status = lifecycle,
                    lifecycleStatus = lifecycle,
                    contentAvailability = contentAvailability,
                    lastActivityAt = value.lastActivityAt?.trim()?.takeIf { it.isNotEmpty() },
                    lastActivityActorAccountId = value.lastActivityActorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    originalAppendSequence = value.originalAppendSequence,
                    activitySequence = value.activitySequence,
                    stateVersion = value.stateVersion,
                    allowedActions = value.allowedActions,
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() }
                ) else null
            }

            // Only a non-blank card id is required here; every other field is optional.
            ChatTimelineCardType.CO_READING -> {
                val cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.CO_READING,
                    title = value.title?.trim()?.takeIf { it.isNotEmpty() },
                    summaryText = value.summaryText?.trim()?.takeIf { it.isNotEmpty() },
                    author = value.author?.trim()?.takeIf { it.isNotEmpty() },
                    previewText = value.previewText?.trim()?.takeIf { it.isNotEmpty() },
                    previewLines = normalizedPreviewLines,
                    contentId = value.contentId?.trim()?.takeIf { it.isNotEmpty() },
                    poemIndex = value.poemIndex?.takeIf { it >= 0 },
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    entrySource = value.entrySource?.trim()?.takeIf { it.isNotEmpty() },
                    sessionMode = value.sessionMode?.trim()?.takeIf { it.isNotEmpty() },
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    issuerAccountId = value.issuerAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    recipientAccountId = value.recipientAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    usedByAccountId = value.usedByAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() },
                    startedAt = value.startedAt?.trim()?.takeIf { it.isNotEmpty() },
                    completedAt = value.completedAt?.trim()?.takeIf { it.isNotEmpty() },
                    cardId = cardId
                )
            }

            // A result card needs both a card id and a title.
            ChatTimelineCardType.CO_READING_RESULT -> {
                val cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                val title = value.title?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.CO_READING_RESULT,
                    title = title,
                    summaryText = value.summaryText?.trim()?.takeIf { it.isNotEmpty() },
                    cardId = cardId,
                    author = value.author?.trim()?.takeIf { it.isNotEmpty() },
                    performerLabel = value.performerLabel?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingReaderAccountId = value.coReadingReaderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingReaderDisplayName = value.coReadingReaderDisplayName?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingReaderAvatarUrl = value.coReadingReaderAvatarUrl?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingRecipientAccountId = value.coReadingRecipientAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingRecipientDisplayName = value.coReadingRecipientDisplayName?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingRecipientAvatarUrl = value.coReadingRecipientAvatarUrl?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingRecordId = value.coReadingRecordId?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingNavigationAvailable = value.coReadingNavigationAvailable,
                    coReadingUnavailableReason = value.coReadingUnavailableReason?.trim()?.takeIf { it.isNotEmpty() },
                    durationMs = value.durationMs?.takeIf { it > 0 },
                    contentId = value.contentId?.trim()?.takeIf { it.isNotEmpty() },
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    sessionMode = value.sessionMode?.trim()?.takeIf { it.isNotEmpty() },
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    issuerAccountId = value.issuerAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    recipientAccountId = value.recipientAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    usedByAccountId = value.usedByAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() },
                    completedAt = value.completedAt?.trim()?.takeIf { it.isNotEmpty() }
                )
            }

            // A quiz needs a session id and a known availability value. The body is required only
            // when the content has not been taken down.
            ChatTimelineCardType.TACIT_QUIZ -> {
                val body = value.body?.trim()?.takeIf { it.isNotEmpty() }
                val quizSessionId = value.quizSessionId?.trim()?.takeIf { it.isNotEmpty() }
                val contentAvailability = value.contentAvailability?.trim()?.takeIf { it in setOf("available", "content_takedown") }
                val safeBody = if (contentAvailability == "content_takedown") "该内容已下架" else body
                if (safeBody != null && quizSessionId != null && contentAvailability != null) ChatTimelineCard(
                    type = ChatTimelineCardType.TACIT_QUIZ,
                    body = safeBody,
                    quizSessionId = quizSessionId,
                    cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() },
                    title = value.title?.trim()?.takeIf { it.isNotEmpty() },
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    contentAvailability = contentAvailability,
                    lastActivityAt = value.lastActivityAt?.trim()?.takeIf { it.isNotEmpty() },
                    lastActivityActorAccountId = value.lastActivityActorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    originalAppendSequence = value.originalAppendSequence,
                    activitySequence = value.activitySequence,
                    stateVersion = value.stateVersion,
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() },
                    completedAt = value.completedAt?.trim()?.takeIf { it.isNotEmpty() }
                ) else null
            }

            ChatTimelineCardType.DECISION_WHEEL -> {
                // The normalizer runs first and may reject participants. The size checks below
                // count only the ones that survive.
                val participants = value.decisionWheelParticipants.mapNotNull(::normalizeDecisionWheelParticipant)
                val accountIds = participants.mapNotNull { it.accountId }
                val wheelResultAccountId = value.decisionWheelResultAccountId?.trim()?.takeIf { it.isNotEmpty() }
                val wheelGeneratedAt = value.decisionWheelGeneratedAt?.trim()?.takeIf { it.isNotEmpty() }
                val wheelRandomMethod = value.decisionWheelRandomMethod?.trim()?.takeIf { it.isNotEmpty() }
                val wheelAnimationPlayback = value.decisionWheelAnimationPlayback?.trim()?.takeIf { it.isNotEmpty() }
                // Lowercased with Locale.ROOT so that "PENDING" still matches without depending on
                // the device locale. The status stored on the card is trimmed but keeps its
                // original case.
                val confirmedStatus = value.status?.trim()?.lowercase(java.util.Locale.ROOT)
                // A local wheel has no server result yet; a live wheel must carry one drawn by the server.
                val isLocalOptimisticWheel = wheelAnimationPlayback == "local_pending" &&
                    confirmedStatus != null && confirmedStatus in setOf("pending", "failed", "failed_retryable", "failed_nonretryable", "local") &&
                    wheelResultAccountId == null &&
                    wheelGeneratedAt == null &&
                    wheelRandomMethod == null &&
                    value.decisionWheelRecallAllowed == false
                // Recall must be exactly false. A null recall flag fails this check and the local
                // check alike.
                val isLiveWheel = wheelRandomMethod == "server_random" &&
                    wheelAnimationPlayback == "live_insert_only" &&
                    value.decisionWheelRecallAllowed == false
                // A local wheel may hold participants without an account id. One id plus one null
                // still passes, as long as the ids present are distinct.
                val isValidLocalWheel = isLocalOptimisticWheel &&
                    participants.size == 2 &&
                    accountIds.size <= 2 &&
                    accountIds.distinct().size == accountIds.size
                // A live wheel needs two distinct account ids. A duplicate or missing id drops the
                // card.
                val isValidWheel = isValidLocalWheel || (
                    isLiveWheel &&
                    participants.size == 2 &&
                    accountIds.size == 2 &&
                    accountIds.distinct().size == 2
                )
                // After this blank check the card id is known to be non-null, so it is trimmed
                // below without a null check.
                if (!isValidWheel || value.cardId.isNullOrBlank()) return null
                // The server result has to point at one of the two participants.
                if (isLiveWheel && (
                        wheelResultAccountId == null ||
                        wheelGeneratedAt == null ||
                        participants.none { it.accountId == wheelResultAccountId }
                    )
                ) {
                    return null
                }
                ChatTimelineCard(
                    type = ChatTimelineCardType.DECISION_WHEEL,
                    title = value.title?.trim()?.takeIf { it.isNotEmpty() },
                    body = value.body?.trim()?.takeIf { it.isNotEmpty() },
                    cardId = value.cardId.trim(),
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    decisionWheelParticipants = participants,
                    decisionWheelResultAccountId = wheelResultAccountId,
                    decisionWheelGeneratedAt = wheelGeneratedAt,
                    decisionWheelRandomMethod = wheelRandomMethod,
                    decisionWheelAnimationPlayback = wheelAnimationPlayback,
                    decisionWheelRecallAllowed = false,
                    lastActivityAt = value.lastActivityAt?.trim()?.takeIf { it.isNotEmpty() },
                    lastActivityActorAccountId = value.lastActivityActorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    originalAppendSequence = value.originalAppendSequence,
                    activitySequence = value.activitySequence,
                    stateVersion = value.stateVersion,
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() },
                    completedAt = value.completedAt?.trim()?.takeIf { it.isNotEmpty() }
                )
            }

            ChatTimelineCardType.COMFORT_COUPON -> {
                val body = value.body?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                // Only "issued" or "used" are accepted, in any case and stored lowercased. Any
                // other status drops the card.
                val status = value.status?.trim()?.lowercase(java.util.Locale.ROOT)?.takeIf { it == "issued" || it == "used" } ?: return null
                val cardKind = value.cardKind?.trim()?.takeIf { it.isNotEmpty() }
                val visibility = value.visibility?.trim()?.takeIf { it.isNotEmpty() }
                val couponId = value.couponId?.trim()?.takeIf { it.isNotEmpty() }
                val couponThreadId = value.couponThreadId?.trim()?.takeIf { it.isNotEmpty() }
                // With no card kind, only the body and status are checked. With a kind set, kind
                // and visibility must match the status, and both coupon ids must be present.
                if (cardKind != null) {
                    // A used coupon must be "comfort_coupon_use" with "actor_private" visibility
                    // and a non-blank owner. An issued coupon must be "comfort_coupon_award" with
                    // "relationship_shared" visibility.
                    val expectedKind = if (status == "used") "comfort_coupon_use" else "comfort_coupon_award"
                    val expectedVisibility = if (status == "used") "actor_private" else "relationship_shared"
                    if (
                        cardKind != expectedKind ||
                        visibility != expectedVisibility ||
                        couponId == null ||
                        couponThreadId == null ||
                        (status == "used" && value.ownerAccountId.isNullOrBlank())
                    ) return null
                }
                ChatTimelineCard(
                    type = ChatTimelineCardType.COMFORT_COUPON,
                    title = value.title?.trim()?.takeIf { it.isNotEmpty() },
                    body = body,
                    cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() },
                    couponId = couponId,
                    couponThreadId = couponThreadId,
                    cardKind = cardKind,
                    visibility = visibility,
                    ownerAccountId = value.ownerAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    status = status,
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    issuerAccountId = value.issuerAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    recipientAccountId = value.recipientAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    usedByAccountId = value.usedByAccountId?.trim()?.takeIf { it.isNotEmpty() }
                )
            }

            // A contract card needs a card id and at least one of title, body or summary.
            ChatTimelineCardType.PELVANIA_CONTRACT -> {
                val cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                val title = value.title?.trim()?.takeIf { it.isNotEmpty() }
                val body = value.body?.trim()?.takeIf { it.isNotEmpty() }
                val summary = value.summaryText?.trim()?.takeIf { it.isNotEmpty() }
                if (title == null && body == null && summary == null) return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.PELVANIA_CONTRACT,
                    title = title,
                    body = body,
                    summaryText = summary,
                    cardId = cardId,
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    contractAction = value.contractAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractExpiresAt = value.contractExpiresAt?.trim()?.takeIf { it.isNotEmpty() },
                    contractInvitationId = value.contractInvitationId?.trim()?.takeIf { it.isNotEmpty() },
                    contractTerminationRequestId = value.contractTerminationRequestId?.trim()?.takeIf { it.isNotEmpty() },
                    contractTaskId = value.contractTaskId?.trim()?.takeIf { it.isNotEmpty() },
                    contractRewardClaimId = value.contractRewardClaimId?.trim()?.takeIf { it.isNotEmpty() },
                    contractActorAction = value.contractActorAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractParticipantScope = value.contractParticipantScope?.trim()?.takeIf { it.isNotEmpty() },
                    contractInitiatorAction = value.contractInitiatorAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractInviteeAction = value.contractInviteeAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractRequesterAction = value.contractRequesterAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractCounterpartyAction = value.contractCounterpartyAction?.trim()?.takeIf { it.isNotEmpty() },
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() }
                )
            }
        }
    }
}
