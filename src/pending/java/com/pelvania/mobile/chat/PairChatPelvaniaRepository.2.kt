package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject

/**
 * These two commands get the private_thread and self_only visibilities in specFor; every other
 * routable command is pair_visible.
 */
internal val PRIVATE_AGENT_COMMANDS = setOf(
    PairChatPelvaniaCommand.MEDIATE,
    PairChatPelvaniaCommand.GIVE_STEP,
)

/**
 * Throws IllegalArgumentException for CO_READING and COOLDOWN, so callers must send those commands
 * to their own flows before calling this.
 */
internal fun specFor(command: PairChatPelvaniaCommand): PairChatPelvaniaCommandSpec =
    when (command) {
        PairChatPelvaniaCommand.TODAY_TOPIC,
        PairChatPelvaniaCommand.TACIT_QUIZ,
        PairChatPelvaniaCommand.DECISION_WHEEL -> PairChatPelvaniaCommandSpec("dual_chat_pet_mention", "pair_visible")
        PairChatPelvaniaCommand.MEDIATE -> PairChatPelvaniaCommandSpec("mediate_conflict", "private_thread")
        PairChatPelvaniaCommand.GIVE_STEP -> PairChatPelvaniaCommandSpec("bridge_message", "self_only")
        PairChatPelvaniaCommand.CO_READING,
        PairChatPelvaniaCommand.COOLDOWN -> throw IllegalArgumentException(
            "This command uses a dedicated native flow.",
        )
    }

/**
 * "session" and its status are required, but "message" is optional. Without it, all three private
 * fields are null.
 */
internal fun parseMediatorSessionStart(rawJson: String): MediatorSessionStartObservation {
    val root = SimpleJsonObject.parse(rawJson)
    val session = root.obj("session")
        ?: throw IllegalArgumentException("Mediator start response is missing session")
    val message = root.obj("message")
    return MediatorSessionStartObservation(
        sessionStatus = session.requiredString("status"),
        privateMessageId = message?.string("id"),
        privateThreadId = message?.string("threadId"),
        privateMessageText = message?.string("text"),
    )
}

/**
 * For every non-completed terminal state, the retryable flag alone picks the result, so a
 * "retryable" state with retryable=false still maps to "failed". Unrecognised states fall through
 * to "pending".
 */
internal fun pairChatResponseType(operation: AiChatOperationObservation): String =
    when (operation.state) {
        "completed" -> "completed"
        "retryable", "interrupted", "suppressed", "no_output" ->
            if (operation.retryable) {
                "retryable_error"
            } else {
                "failed"
            }
        "failed" ->
            if (operation.retryable) {
                "retryable_error"
            } else {
                "failed"
            }
        else -> "pending"
    }

/**
 * Only "interrupted" and "failed" add the retry hint from the flag. Unknown states get the generic
 * in-progress text.
 */
internal fun pairChatOperationSummary(operation: AiChatOperationObservation): String =
    when (operation.state) {
        "accepted", "queued", "processing" ->
            "聆伴已收到，结果会出现在你的私聊里。"
        "completed" ->
            "聆伴已完成处理，结果会出现在你的私聊里。"
        "suppressed" ->
            "这条请求按服务端策略暂不展示结果。"
        "no_output" ->
            "这条请求暂时没有可展示的私聊结果。"
        "retryable" ->
            "聆伴暂时无法完成，可以重试。"
        "interrupted" ->
            "这条请求的处理被中断" +
                if (operation.retryable) "，可以重试。" else "。"
        "failed" ->
            "聆伴这次没有完成处理" +
                if (operation.retryable) "，可以重试。" else "。"
        else -> "聆伴正在处理这条请求。"
    }

internal fun parsePairChatPrivateSourceMessage(rawJson: String): PairChatPrivateSourceMessage {
    val root = SimpleJsonObject.parse(rawJson)
    return PairChatPrivateSourceMessage(
        id = root.requiredString("id"),
        threadId = root.requiredString("threadId"),
    )
}

internal fun parseTodayTopicCard(rawJson: String): PairChatTodayTopicCard {
    val root = SimpleJsonObject.parse(rawJson)
    // Accepts both a {"card": {...}} wrapper and a bare card object.
    val card = root.obj("card") ?: root
    // Both enum fields are lowercased before checking, so matching ignores case and the stored
    // values are always lowercase.
    val contentAvailability = card.requiredString("contentAvailability").lowercase()
    require(contentAvailability == "available" || contentAvailability == "content_takedown") {
        "Unsupported today topic contentAvailability"
    }
    val lifecycleStatus = card.requiredString("lifecycleStatus").lowercase()
    require(lifecycleStatus in setOf("active", "historical", "retired")) {
        "Unsupported today topic lifecycleStatus"
    }
    // Bounds replacementCount and replacementsRemaining to 0..5 and revisionNumber to 1..6.
    val replaceLimit = 6
    val replacementCount = card.long("replacementCount", Long.MIN_VALUE).toInt()
    require(replacementCount in 0 until replaceLimit)
    val replacementsRemaining = card.long("replacementsRemaining", Long.MIN_VALUE).toInt()
    require(replacementsRemaining in 0 until replaceLimit)
    // An absent key yields null. A present key yields whatever string() returns for it.
    val nextReplaceAllowedAt = if (card.has("nextReplaceAllowedAt")) {
        card.string("nextReplaceAllowedAt")
    } else {
        null
    }
    // toSet drops duplicates, so ["replace","replace"] still passes the size check. The only
    // accepted sets are {} and {"replace"}.
    val allowedActions = card.requiredStringList("allowedActions").toSet()
    require(allowedActions.all { it == "replace" }) { "Unsupported today topic action" }
    require(allowedActions.size <= 1) { "Today topic supports at most one action" }
    // A takedown card must show 0 remaining replacements, no next-replace time and no actions.
    require(
        contentAvailability != "content_takedown" ||
            (replacementsRemaining == 0 &&
                nextReplaceAllowedAt == null &&
                allowedActions.isEmpty()),
    ) { "Takedown topic cards cannot expose content actions" }
    val revision = card.obj("revision")
    // A revision is present exactly when the content is available, so every revision-derived field
    // below is null only for takedown cards.
    if (contentAvailability == "available") {
        require(revision != null) { "Available topic cards require a revision" }
    } else {
        require(revision == null) { "Takedown topic cards cannot expose a revision" }
    }
    val result = PairChatTodayTopicCard(
        cardId = card.requiredString("cardId"),
        spaceId = card.requiredString("spaceId"),
        threadId = card.requiredString("threadId"),
        messageId = card.requiredString("messageId"),
        title = card.requiredString("title").also {
            // The title must equal this fixed string exactly; any other title rejects the card.
            require(it == "今日话题")
        },
        lifecycleStatus = lifecycleStatus,
        contentAvailability = contentAvailability,
        createdByAccountId = card.requiredString("createdByAccountId"),
        createdAt = card.requiredString("createdAt"),
        originalAppendSequence = card.long("originalAppendSequence", Long.MIN_VALUE).also { require(it >= 1) },
        lastActivityAt = card.requiredString("lastActivityAt"),
        lastActivityActorAccountId = card.requiredString("lastActivityActorAccountId"),
        activitySequence = card.long("activitySequence", Long.MIN_VALUE).also { require(it >= 1) },
        stateVersion = card.long("stateVersion", Long.MIN_VALUE).also { require(it >= 1) },
        replacementCount = replacementCount,
        replacementsRemaining = replacementsRemaining,
        nextReplaceAllowedAt = nextReplaceAllowedAt,
        revisionId = revision?.requiredString("revisionId"),
        revisionNumber = revision?.let { current ->
            current.getInt("revisionNumber")!!.also {
                require(it in 1..replaceLimit)
            }
        },
        questionId = revision?.requiredString("questionId"),
        question = revision?.requiredString("question"),
        hint = revision?.string("hint"),
        committedAt = revision?.requiredString("committedAt"),
        committedByAccountId = revision?.requiredString("committedByAccountId"),
        allowedActions = allowedActions,
    )
    return result
}

/**
 * The exact-key check runs before any field is read, so one unknown or missing top-level field
 * rejects the whole message.
 */
internal fun parseDecisionWheelMessage(rawJson: String): PairChatDecisionWheelMessage {
    val root = SimpleJsonObject.parse(rawJson)
    requireDecisionWheelExactKeys(
        root,
        setOf(
            "spaceId",
            "threadId",
            "messageId",
            "clientMessageId",
            "senderAccountId",
            "kind",
            "result",
            "animation",
            "recallAllowed",
            "createdAt",
        ),
        objectName = "decision wheel message",
        optional = setOf("targetAccountIds"),
    )
    val result = root.obj("result")
        ?: throw IllegalArgumentException("decision wheel result is required")
    val animation = root.obj("animation")
        ?: throw IllegalArgumentException("decision wheel animation is required")
    requireDecisionWheelExactKeys(result, setOf("selectedAccountId", "generatedAt", "randomMethod"), "decision wheel result")
    requireDecisionWheelExactKeys(animation, setOf("kind", "playback"), "decision wheel animation")
    require(root.requiredString("kind") == "decision-wheel-card") {
        "Unsupported decision wheel message kind"
    }
    require(animation.requiredString("kind") == "decision-wheel") {
        "Unsupported decision wheel animation kind"
    }
    require(animation.requiredString("playback") == "live_insert_only") {
        "Unsupported decision wheel playback"
    }
    // Only false is accepted, which is why the result below sets recallAllowed to the constant
    // false.
    require(root.requiredBoolean("recallAllowed").not()) {
        "Decision wheel messages are not recallable"
    }
    require(result.requiredString("randomMethod") == "server_random") {
        "Decision wheel result must be server selected"
    }
    // When targetAccountIds is present, its entries are trimmed and must be two distinct non-blank
    // ids. The untrimmed selectedAccountId must equal one of them. When it is absent, the list is
    // empty.
    val targetAccountIds = if (root.has("targetAccountIds")) {
        root.requiredStringList("targetAccountIds")
            .map { it.trim() }
            .also { targets ->
                require(
                    targets.size == 2 &&
                        targets.distinct().size == 2 &&
                        targets.all { it.isNotEmpty() },
                ) {
                    "Decision wheel response target account pair must contain exactly two accounts."
                }
                require(result.requiredString("selectedAccountId") in targets) {
                    "Decision wheel response result must belong to the target account pair."
                }
            }
    } else {
        emptyList()
    }
    return PairChatDecisionWheelMessage(
        spaceId = root.requiredString("spaceId"),
        threadId = root.requiredString("threadId"),
        messageId = root.requiredString("messageId"),
        clientMessageId = root.requiredString("clientMessageId"),
        senderAccountId = root.requiredString("senderAccountId"),
        targetAccountIds = targetAccountIds,
        result = PairChatDecisionWheelResult(
            selectedAccountId = result.requiredString("selectedAccountId"),
            generatedAt = result.requiredString("generatedAt"),
            randomMethod = result.requiredString("randomMethod"),
        ),
        animationKind = animation.requiredString("kind"),
        animationPlayback = animation.requiredString("playback"),
        recallAllowed = false,
        createdAt = root.requiredString("createdAt"),
    )
}

/**
 * Every key must be in expected or optional, and every expected key must be present. Optional keys
 * may be missing.
 */
private fun requireDecisionWheelExactKeys(
    json: SimpleJsonObject,
    expected: Set<String>,
    objectName: String,
    optional: Set<String> = emptySet(),
) {
    require(json.keys().all { it in expected || it in optional }) {
        "Unsupported fields in $objectName response"
    }
    require(expected.all(json::has)) {
        "$objectName response is missing a required field"
    }
}

/**
 * The Nothing return type lets a call stand wherever a value is expected.
 */
internal fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("PairChatPelvaniaRepository missing dependency for $methodName")
