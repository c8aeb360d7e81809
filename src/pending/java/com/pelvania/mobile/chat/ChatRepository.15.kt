package com.pelvania.mobile.chat

import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

// This file shows part of the class ChatRepository: the part that turns a timeline card
// into its JSON object form, with its preview lines and decision wheel participants.
// Used here, declared in other parts:
//   private fun normalizeDecisionWheelParticipant(value: ChatDecisionWheelParticipant): ChatDecisionWheelParticipant?
class ChatRepository {

    private fun serializeTimelineCard(value: ChatTimelineCard): String = simpleJsonObject(
        "type" to simpleJsonString(value.type.name),
        "title" to value.title?.let(::simpleJsonString),
        "body" to value.body?.let(::simpleJsonString),
        "summaryText" to value.summaryText?.let(::simpleJsonString),
        "cardId" to value.cardId?.let(::simpleJsonString),
        "couponId" to value.couponId?.let(::simpleJsonString),
        "couponThreadId" to value.couponThreadId?.let(::simpleJsonString),
        "cardKind" to value.cardKind?.let(::simpleJsonString),
        "visibility" to value.visibility?.let(::simpleJsonString),
        "ownerAccountId" to value.ownerAccountId?.let(::simpleJsonString),
        "quizSessionId" to value.quizSessionId?.let(::simpleJsonString),
        "author" to value.author?.let(::simpleJsonString),
        "performerLabel" to value.performerLabel?.let(::simpleJsonString),
        "coReadingReaderAccountId" to value.coReadingReaderAccountId?.let(::simpleJsonString),
        "coReadingReaderDisplayName" to value.coReadingReaderDisplayName?.let(::simpleJsonString),
        "coReadingReaderAvatarUrl" to value.coReadingReaderAvatarUrl?.let(::simpleJsonString),
        "coReadingRecipientAccountId" to value.coReadingRecipientAccountId?.let(::simpleJsonString),
        "coReadingRecipientDisplayName" to value.coReadingRecipientDisplayName?.let(::simpleJsonString),
        "coReadingRecipientAvatarUrl" to value.coReadingRecipientAvatarUrl?.let(::simpleJsonString),
        "coReadingRecordId" to value.coReadingRecordId?.let(::simpleJsonString),
        "coReadingNavigationAvailable" to value.coReadingNavigationAvailable?.toString()?.let(::simpleJsonString),
        "coReadingUnavailableReason" to value.coReadingUnavailableReason?.let(::simpleJsonString),
        "durationMs" to value.durationMs?.toString()?.let(::simpleJsonString),
        "previewText" to value.previewText?.let(::simpleJsonString),
        "previewLines" to value.previewLines
            .mapNotNull { line -> line.trim().takeIf(String::isNotEmpty) }
            .take(2)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(prefix = "[", postfix = "]", transform = { line -> simpleJsonString(line) }),
        "contentId" to value.contentId?.let(::simpleJsonString),
        "poemIndex" to value.poemIndex?.toString(),
        "status" to value.status?.let(::simpleJsonString),
        "entrySource" to value.entrySource?.let(::simpleJsonString),
        "sessionMode" to value.sessionMode?.let(::simpleJsonString),
        "spaceId" to value.spaceId?.let(::simpleJsonString),
        "actorAccountId" to value.actorAccountId?.let(::simpleJsonString),
        "issuerAccountId" to value.issuerAccountId?.let(::simpleJsonString),
        "recipientAccountId" to value.recipientAccountId?.let(::simpleJsonString),
        "usedByAccountId" to value.usedByAccountId?.let(::simpleJsonString),
        "hint" to value.hint?.let(::simpleJsonString),
        "revisionId" to value.revisionId?.let(::simpleJsonString),
        "revisionNumber" to value.revisionNumber?.toString(),
        "replacementCount" to value.replacementCount?.toString(),
        "replacementsRemaining" to value.replacementsRemaining?.toString(),
        "refreshAvailable" to value.refreshAvailable?.toString(),
        "nextReplaceAllowedAt" to value.nextReplaceAllowedAt?.let(::simpleJsonString),
        "decisionWheelParticipants" to value.decisionWheelParticipants
            .mapNotNull { participant -> normalizeDecisionWheelParticipant(participant) }
            .take(2)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(
                prefix = "[",
                postfix = "]",
                transform = { participant ->
                    simpleJsonObject(
                        "accountId" to simpleJsonString(participant.accountId),
                        "displayName" to participant.displayName?.let(::simpleJsonString),
                        "avatarUrl" to participant.avatarUrl?.let(::simpleJsonString)
                    )
                }
            ),
        "decisionWheelResultAccountId" to value.decisionWheelResultAccountId?.let(::simpleJsonString),
        "decisionWheelGeneratedAt" to value.decisionWheelGeneratedAt?.let(::simpleJsonString),
        "decisionWheelRandomMethod" to value.decisionWheelRandomMethod?.let(::simpleJsonString),
        "decisionWheelAnimationPlayback" to value.decisionWheelAnimationPlayback?.let(::simpleJsonString),
        "decisionWheelRecallAllowed" to value.decisionWheelRecallAllowed?.toString(),
        "lifecycleStatus" to value.lifecycleStatus?.let(::simpleJsonString),
        "contentAvailability" to value.contentAvailability?.let(::simpleJsonString),
        "originalAppendSequence" to value.originalAppendSequence?.toString(),
        "lastActivityAt" to value.lastActivityAt?.let(::simpleJsonString),
        "lastActivityActorAccountId" to value.lastActivityActorAccountId?.let(::simpleJsonString),
        "activitySequence" to value.activitySequence?.toString(),
        "stateVersion" to value.stateVersion?.toString(),
        "allowedActions" to value.allowedActions
            .takeIf(Set<String>::isNotEmpty)
            ?.joinToString(
                prefix = "[",
                postfix = "]",
                transform = { action -> simpleJsonString(action) }
            ),
        "updatedAt" to value.updatedAt?.let(::simpleJsonString),
        "startedAt" to value.startedAt?.let(::simpleJsonString),
        "completedAt" to value.completedAt?.let(::simpleJsonString),
        "contractAction" to value.contractAction?.let(::simpleJsonString),
        "contractExpiresAt" to value.contractExpiresAt?.let(::simpleJsonString),
        "contractInvitationId" to value.contractInvitationId?.let(::simpleJsonString),
        "contractTerminationRequestId" to value.contractTerminationRequestId?.let(::simpleJsonString),
        "contractTaskId" to value.contractTaskId?.let(::simpleJsonString),
        "contractRewardClaimId" to value.contractRewardClaimId?.let(::simpleJsonString),
        "contractActorAction" to value.contractActorAction?.let(::simpleJsonString),
        "contractParticipantScope" to value.contractParticipantScope?.let(::simpleJsonString),
        "contractInitiatorAction" to value.contractInitiatorAction?.let(::simpleJsonString),
        "contractInviteeAction" to value.contractInviteeAction?.let(::simpleJsonString),
        "contractRequesterAction" to value.contractRequesterAction?.let(::simpleJsonString),
        "contractCounterpartyAction" to value.contractCounterpartyAction?.let(::simpleJsonString)
    )

}
