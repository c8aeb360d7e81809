/*
 * Turns a JSON payload into a checked TacitQuizActorView, and derives display text from the parsed
 * data. parseTacitQuizActorView works down from quiz to session to question. It hands options,
 * answers and the string-coded values to private helpers. Every check written here fails with
 * IllegalArgumentException, so a caller gets a view that passed all of them or an exception. The
 * resolve functions run on parsed data and pick a role-specific prompt, an answer's display text
 * or a card's trimmed body, with fallbacks for blank or missing values.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject

fun parseTacitQuizActorView(rawJson: String): TacitQuizActorView {
    val json = SimpleJsonObject.parse(rawJson)
    // Both quiz and quiz.session must be objects; if either is missing, the whole parse aborts
    // instead of returning a partial view.
    val quizJson = requireNotNull(json.obj("quiz")) { "quiz is required" }
    val sessionJson = requireNotNull(quizJson.obj("session")) { "quiz.session is required" }
    val contentAvailability = parseContentAvailability(sessionJson.requiredString("contentAvailability"))
    val questionJson = sessionJson.obj("question")
    // The question object is optional. When it is present, every field except targetPrompt and
    // guesserPrompt is mandatory.
    val question = questionJson?.let {
        val questionId = it.requiredString("questionId")
        val questionVersion = it.getInt("questionVersion")
        // Versions start at 1, so a version of 0 or below is rejected.
        require(questionVersion >= 1)
        TacitQuizQuestion(
            id = questionId,
            version = questionVersion,
            type = parseTacitQuizQuestionType(it.requiredString("questionType")),
            prompt = it.requiredString("prompt"),
            targetPrompt = it.string("targetPrompt"),
            guesserPrompt = it.string("guesserPrompt"),
            options = parseTacitQuizOptions(it),
            sensitivity = parseSensitivity(it.requiredString("sensitivity")),
        )
    }
    // Ties content to availability: "available" must carry a question and "content_takedown" must
    // carry none, so a taken-down session never exposes question text.
    if (contentAvailability == "available") {
        require(question != null) { "Available quiz sessions require a question" }
    } else {
        require(question == null) { "Takedown quiz sessions cannot expose question content" }
    }
    // Range checks run inline through also: chainPosition must be in 1..5 and answerCount in 0..2.
    // originalAppendSequence, activitySequence and stateVersion must each be at least 1. If long()
    // returns its Long.MIN_VALUE fallback, that check rejects it.
    val session = TacitQuizSession(
        quizSessionId = sessionJson.requiredString("quizSessionId"),
        spaceId = sessionJson.requiredString("spaceId"),
        threadId = sessionJson.requiredString("threadId"),
        messageId = sessionJson.requiredString("messageId"),
        chainId = sessionJson.requiredString("chainId"),
        chainPosition = sessionJson.getInt("chainPosition").also { require(it in 1..5) },
        question = question,
        parentSessionId = sessionJson.string("parentSessionId"),
        targetAccountId = sessionJson.string("targetAccountId"),
        status = parseTacitQuizStatus(sessionJson.requiredString("status")),
        contentAvailability = contentAvailability,
        answerCount = sessionJson.getInt("answerCount").also { require(it in 0..2) },
        createdByAccountId = sessionJson.requiredString("createdByAccountId"),
        originalAppendSequence = sessionJson.long("originalAppendSequence", Long.MIN_VALUE).also { require(it >= 1) },
        expiresAt = sessionJson.requiredString("expiresAt"),
        lastActivityAt = sessionJson.requiredString("lastActivityAt"),
        lastActivityActorAccountId = sessionJson.requiredString("lastActivityActorAccountId"),
        activitySequence = sessionJson.long("activitySequence", Long.MIN_VALUE).also { require(it >= 1) },
        stateVersion = sessionJson.long("stateVersion", Long.MIN_VALUE).also { require(it >= 1) },
        createdAt = sessionJson.requiredString("createdAt"),
    )
    val actorRole = parseTacitQuizActorRole(quizJson.requiredString("actorRole"))
    // toSet drops duplicates, so ["answer","answer"] becomes one entry; an empty list is accepted.
    val allowedActions = quizJson.requiredStringList("allowedActions").toSet()
    // Only "answer" and "next" are allowed; any other action fails the whole parse.
    allowedActions.forEach { action ->
        require(action == "answer" || action == "next") {
            "quiz.allowedActions contains an unsupported action"
        }
    }
    // ownAnswer is optional and gets the same exactly-one-value check as the revealed answers.
    val ownAnswer = quizJson.obj("ownAnswer")?.let(::parseTacitQuizAnswer)
    val revealedAnswers = parseTacitQuizAnswers(quizJson, "revealedAnswers")
    // A result may appear only alongside revealed answers; when revealedAnswers is empty or
    // absent, any "result" key throws.
    if (revealedAnswers.isEmpty()) {
        require(!quizJson.has("result")) { "quiz.result requires revealedAnswers" }
    }
    return TacitQuizActorView(
        session = session,
        actorRole = actorRole,
        ownAnswer = ownAnswer,
        partnerAnswered = quizJson.requiredBoolean("partnerAnswered"),
        revealedAnswers = revealedAnswers,
        result = quizJson.obj("result")?.let { TacitQuizResult(it.requiredString("kind")) },
        allowedActions = allowedActions,
        terminalReason = quizJson.string("terminalReason"),
    )
}

fun resolveTacitQuizActorPrompt(actorView: TacitQuizActorView): String {
    // A session without a question returns a fixed placeholder text instead of any prompt.
    val question = actorView.session.question ?: return "题目内容已下架"
    // SELF has no role-specific prompt, so it always falls back to the shared prompt.
    val prompt = when (actorView.actorRole) {
        TacitQuizActorRole.TARGET -> question.targetPrompt
        TacitQuizActorRole.GUESSER -> question.guesserPrompt
        TacitQuizActorRole.SELF -> null
    }
    // Blank role prompts count as missing: a GUESSER whose guesserPrompt is "  " gets
    // question.prompt. The role prompt comes back trimmed, while the shared prompt comes back as
    // stored.
    return prompt?.trim()?.takeIf { it.isNotEmpty() } ?: question.prompt
}

fun resolveTacitQuizOptionText(question: TacitQuizQuestion, answer: TacitQuizAnswer): String {
    // Priority is a trimmed non-blank textAnswer, then the text of the option matching
    // selectedOptionId, then a fixed fallback string. An id with no match, such as "b" when the
    // options hold only "a", falls through to the fallback.
    return answer.textAnswer?.trim()?.takeIf { it.isNotEmpty() }
        ?: answer.selectedOptionId?.let { optionId ->
            question.options.firstOrNull { it.id == optionId }?.text
        }
        ?: "已作答"
}

/**
 * Returns the card body trimmed, or null when the body is null or only whitespace.
 */
fun resolveTacitQuizQuestionText(
    card: ChatTimelineCard,
    @Suppress("UNUSED_PARAMETER") actorDisplayName: String?,
): String? = card.body?.trim()?.takeIf { it.isNotEmpty() }

private fun parseTacitQuizOptions(questionJson: SimpleJsonObject): List<TacitQuizOption> {
    // options is mandatory, but an empty array passes and yields an empty list; order follows the
    // array.
    val array = requireNotNull(questionJson.array("options")) { "question.options is required" }
    return buildList {
        for (index in 0 until array.length()) {
            val option = requireNotNull(array.obj(index)) { "question.options[$index] must be an object" }
            add(
                TacitQuizOption(
                    id = option.requiredString("optionId"),
                    text = option.requiredString("text"),
                ),
            )
        }
    }
}

private fun parseTacitQuizAnswers(
    quizJson: SimpleJsonObject,
    fieldName: String,
): List<TacitQuizAnswer> {
    // Unlike options, a missing answers array means no answers rather than an error.
    val array = quizJson.array(fieldName) ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val answerJson = requireNotNull(array.obj(index)) { "quiz.$fieldName[$index] must be an object" }
            add(parseTacitQuizAnswer(answerJson))
        }
    }
}

private fun parseTacitQuizQuestionType(value: String): TacitQuizQuestionType {
    // Input is trimmed and lowercased, so " Same_Choice " is accepted; any other value throws.
    return when (value.trim().lowercase()) {
        "same_choice" -> TacitQuizQuestionType.SAME_CHOICE
        "guess_target_choice" -> TacitQuizQuestionType.GUESS_TARGET_CHOICE
        "guess_target_fill_blank" -> TacitQuizQuestionType.GUESS_TARGET_FILL_BLANK
        else -> throw IllegalArgumentException("unsupported tacit quiz questionType")
    }
}

private fun parseTacitQuizActorRole(value: String): TacitQuizActorRole {
    return when (value.trim().lowercase()) {
        "target" -> TacitQuizActorRole.TARGET
        "guesser" -> TacitQuizActorRole.GUESSER
        "self" -> TacitQuizActorRole.SELF
        else -> throw IllegalArgumentException("unsupported tacit quiz actorRole")
    }
}

/**
 * Status stays a normalized lowercase string rather than an enum; values outside the five listed
 * ones throw.
 */
private fun parseTacitQuizStatus(value: String): String {
    val status = value.trim().lowercase()
    require(status in setOf("pending", "answering", "revealed", "expired", "relationship_closed")) {
        "unsupported tacit quiz status"
    }
    return status
}

private fun parseContentAvailability(value: String): String {
    val availability = value.trim().lowercase()
    require(availability == "available" || availability == "content_takedown") {
        "unsupported tacit quiz contentAvailability"
    }
    return availability
}

/**
 * Only trimmed, not lowercased: " S0 " becomes "S0", while "s0" is rejected.
 */
private fun parseSensitivity(value: String): String {
    val sensitivity = value.trim()
    require(sensitivity == "S0" || sensitivity == "S1") {
        "unsupported tacit quiz sensitivity"
    }
    return sensitivity
}

private fun parseTacitQuizAnswer(json: SimpleJsonObject): TacitQuizAnswer {
    val selectedOptionId = json.string("selectedOptionId")
    val textAnswer = json.string("textAnswer")
    // XOR on nullness: exactly one of selectedOptionId and textAnswer must be present, and both or
    // neither throws.
    require((selectedOptionId == null) != (textAnswer == null)) {
        "tacit quiz answer must contain exactly one answer value"
    }
    return TacitQuizAnswer(
        accountId = json.requiredString("accountId"),
        answerRole = json.requiredString("answerRole"),
        answerKind = json.requiredString("answerKind"),
        selectedOptionId = selectedOptionId,
        textAnswer = textAnswer,
        answeredAt = json.requiredString("answeredAt"),
    )
}
