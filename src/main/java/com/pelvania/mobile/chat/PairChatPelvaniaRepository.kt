/*
 * Turns pair-chat actions into authenticated server calls and checks the JSON that comes back. The
 * actions are private agent commands, the decision wheel, tacit quiz sessions, today topic cards
 * and agent tool confirmations. Each public method trims and validates its inputs, builds a JSON
 * body and an idempotency key, then runs an injected transport lambda inside
 * withAuthenticatedSession, which hands session lookup, saving and refresh to
 * withSessionRefreshRetry. fromContext wires those lambdas to the real session store, mirrored app
 * state and API client. The top-level parsers reject any response whose keys or values fall
 * outside the accepted sets by throwing IllegalArgumentException from require.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAgentToolConfirmationDecisionResponse
import com.pelvania.mobile.auth.NativeAgentToolConfirmationProjection
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Every network dependency is an injected lambda, so tests can replace any one of them. Most call
 * lambdas default to throwing UnsupportedOperationException, which means a missing dependency only
 * fails when its method is used. The readers default to null and the saver to a no-op.
 * postCanonicalTextMessageWithHeadersJson by default drops the header map and forwards to
 * postCanonicalTextMessageJson.
 */
class PairChatPelvaniaRepository(
  private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
  private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
  private val currentSpaceIdReader: () -> String? = { null },
  private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
    { throw UnsupportedOperationException() },
  private val requestIdFactory: () -> String = { UUID.randomUUID().toString() },
  private val postCanonicalTextMessageJson: suspend (
    NativeAuthSessionSnapshot,
    String,
  ) -> String = { _, _ ->
    throw UnsupportedOperationException()
  },
  internal val postCanonicalTextMessageWithHeadersJson: suspend (
    NativeAuthSessionSnapshot,
    String,
    Map<String, String>,
  ) -> String =
    { session, body, _ ->
      postCanonicalTextMessageJson(session, body)
    },
  internal val postNativeToolJson: suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    Map<String, String>,
  ) -> String = { _, _, _, _ ->
    throw UnsupportedOperationException()
  },
  internal val getNativeToolJson: suspend (NativeAuthSessionSnapshot, String) -> String =
    { _, _ ->
      throw UnsupportedOperationException()
    },
  @VisibleForTesting
  internal val getAgentToolConfirmationCall: suspend (
    NativeAuthSessionSnapshot,
    String,
  ) -> NativeAgentToolConfirmationProjection =
    { _, _ ->
      throw UnsupportedOperationException()
    },
  private val decideAgentToolConfirmationCall: suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    String,
  ) -> NativeAgentToolConfirmationDecisionResponse =
    { _, _, _, _ ->
      throw UnsupportedOperationException()
    },
) {
  // A blank or whitespace-only space id reads as no space, so "  " gives null rather than an empty
  // string.
  fun currentSpaceId(): String? = currentSpaceIdReader()?.trim()?.takeIf(String::isNotEmpty)

  // The spaceId default runs requireCurrentSpaceId at call time, so calling without an active
  // space throws before any other check. The space id is only validated here; only the thread id
  // and the key are passed on to privateCommandCard.
  suspend fun runPrivateCommand(
    command: PairChatPelvaniaCommand,
    threadId: String,
    spaceId: String = requireCurrentSpaceId(),
  ): PairChatPelvaniaCard {
    // Only MEDIATE and GIVE_STEP pass; every other command has its own entry point.
    require(command in PRIVATE_AGENT_COMMANDS) { "This command uses a dedicated product flow." }
    val normalizedThreadId = threadId.trim()
    require(normalizedThreadId.isNotEmpty()) { "Thread id is required." }
    require(spaceId.trim().isNotEmpty()) { "Choose an active pair space first." }
    // The key is created once, outside the authenticated block, so any re-run of that block inside
    // withSessionRefreshRetry sends the same key.
    val idempotencyKey = requestIdFactory().trim()
    require(idempotencyKey.isNotEmpty()) { "Client idempotency key is required." }
    // privateCommandCard returns a function of the session that may yield null; a null card
    // becomes an IllegalStateException from error.
    return withAuthenticatedSession { activeSession ->
      privateCommandCard(command, this, normalizedThreadId, idempotencyKey)(activeSession)
        ?: error("Core API did not return a command card.")
    }
  }

  // The client message id serves twice, as the body's clientMessageId and as the Idempotency-Key
  // header, so repeating a call with the same id is deduplicated under one key. The default draws
  // a fresh id on each call.
  suspend fun sendDecisionWheel(
    spaceId: String = requireCurrentSpaceId(),
    clientMessageId: String = requestIdFactory(),
  ): PairChatDecisionWheelMessage {
    val normalizedSpaceId = spaceId.trim()
    require(normalizedSpaceId.isNotEmpty()) { "Choose an active pair space first." }
    val normalizedClientMessageId = clientMessageId.trim()
    require(normalizedClientMessageId.isNotEmpty()) { "Decision wheel client message id is required." }
    val body = simpleJsonObject(
      "spaceId" to simpleJsonString(normalizedSpaceId),
      "clientMessageId" to simpleJsonString(normalizedClientMessageId),
    )
    // The response goes through parseDecisionWheelMessage, so a reply that is well-formed but
    // off-contract still fails here instead of reaching the UI.
    return withAuthenticatedSession { activeSession ->
      parseDecisionWheelMessage(
        postNativeToolJson(
          activeSession,
          "/decision-wheels",
          body,
          mapOf("Idempotency-Key" to normalizedClientMessageId),
        ),
      )
    }
  }

  // A non-blank caller id becomes the idempotency key. Otherwise a generated one is used, so ids "
  // x " and null give keys "x" and a new UUID.
  suspend fun createTacitQuizSession(
    threadId: String,
    clientMessageId: String? = null,
  ): TacitQuizActorView {
    val normalizedThreadId = threadId.trim()
    require(normalizedThreadId.isNotEmpty()) { "Thread id is required." }
    val idempotencyKey = clientMessageId?.trim()?.takeIf(String::isNotEmpty) ?: requestIdFactory().trim()
    require(idempotencyKey.isNotEmpty()) { "Client idempotency key is required." }
    val body = simpleJsonObject("threadId" to simpleJsonString(normalizedThreadId))
    // Same pattern as the other tool calls: POST with the key header, then parse the actor view.
    return withAuthenticatedSession { activeSession ->
      parseTacitQuizActorView(
        postNativeToolJson(
          activeSession,
          "/tacit-quiz/sessions",
          body,
          mapOf("Idempotency-Key" to idempotencyKey),
        ),
      )
    }
  }

  // The session id is percent-encoded as one path segment, so a slash inside it cannot change the
  // route.
  suspend fun getTacitQuizSession(quizSessionId: String): TacitQuizActorView {
    val normalizedSessionId = quizSessionId.trim()
    require(normalizedSessionId.isNotEmpty()) { "Quiz session id is required." }
    return withAuthenticatedSession { activeSession ->
      parseTacitQuizActorView(
        getNativeToolJson(
          activeSession,
          "/tacit-quiz/sessions/${encodePathSegment(normalizedSessionId)}",
        ),
      )
    }
  }

  // Answers either by option id or by free text, never both.
  suspend fun submitTacitQuizAnswer(
    quizSessionId: String,
    selectedOptionId: String? = null,
    textAnswer: String? = null,
  ): TacitQuizActorView {
    val normalizedSessionId = quizSessionId.trim()
    val normalizedSelectedOptionId = selectedOptionId?.trim()?.takeIf(String::isNotEmpty)
    val normalizedTextAnswer = textAnswer?.trim()?.takeIf(String::isNotEmpty)
    require(normalizedSessionId.isNotEmpty()) { "Quiz session id is required." }
    // Both values are normalized to null when blank, so this is an exclusive-or. For example,
    // option "a" with text "  " passes, but option "a" with text "b" is rejected, and so is
    // neither.
    require((normalizedSelectedOptionId == null) != (normalizedTextAnswer == null)) {
      "Exactly one quiz answer is required."
    }
    // A new key is drawn on each call, so only re-runs within one call share it.
    val idempotencyKey = requestIdFactory()
    val body = simpleJsonObject(
      "selectedOptionId" to normalizedSelectedOptionId?.let(::simpleJsonString),
      "textAnswer" to normalizedTextAnswer?.let(::simpleJsonString),
    )
    return withAuthenticatedSession { activeSession ->
      parseTacitQuizActorView(
        postNativeToolJson(
          activeSession,
          "/tacit-quiz/sessions/${encodePathSegment(normalizedSessionId)}/answers",
          body,
          mapOf("Idempotency-Key" to idempotencyKey),
        ),
      )
    }
  }

  // Moves the quiz forward with an empty JSON object as the body; only the key header
  // distinguishes attempts.
  suspend fun advanceTacitQuiz(quizSessionId: String): TacitQuizActorView {
    val normalizedSessionId = quizSessionId.trim()
    require(normalizedSessionId.isNotEmpty()) { "Quiz session id is required." }
    val idempotencyKey = requestIdFactory()
    return withAuthenticatedSession { activeSession ->
      parseTacitQuizActorView(
        postNativeToolJson(
          activeSession,
          "/tacit-quiz/sessions/${encodePathSegment(normalizedSessionId)}/next",
          simpleJsonObject(),
          mapOf("Idempotency-Key" to idempotencyKey),
        ),
      )
    }
  }

  // Creates a topic card for the thread; the card is validated by parseTodayTopicCard before it is
  // returned.
  suspend fun createTodayTopicCard(threadId: String): PairChatTodayTopicCard {
    val normalizedThreadId = threadId.trim()
    require(normalizedThreadId.isNotEmpty()) { "Thread id is required." }
    val idempotencyKey = requestIdFactory()
    val body = simpleJsonObject("threadId" to simpleJsonString(normalizedThreadId))
    return withAuthenticatedSession { activeSession ->
      parseTodayTopicCard(
        postNativeToolJson(
          activeSession,
          "/topic-cards",
          body,
          mapOf("Idempotency-Key" to idempotencyKey),
        ),
      )
    }
  }

  // Asks the server for a replacement topic on an existing card, sending an empty body and a fresh
  // key.
  suspend fun refreshTodayTopicCard(cardId: String): PairChatTodayTopicCard {
    val normalizedCardId = cardId.trim()
    require(normalizedCardId.isNotEmpty()) { "Card id is required." }
    val idempotencyKey = requestIdFactory()
    return withAuthenticatedSession { activeSession ->
      parseTodayTopicCard(
        postNativeToolJson(
          activeSession,
          "/topic-cards/${encodePathSegment(normalizedCardId)}/refresh",
          simpleJsonObject(),
          mapOf("Idempotency-Key" to idempotencyKey),
        ),
      )
    }
  }

  // Unlike the tool calls, this delegates whole-object fetching and decoding to
  // getAgentToolConfirmationCall and adds only the input check and session handling.
  suspend fun getAgentToolConfirmation(
    confirmationRef: String,
  ): NativeAgentToolConfirmationProjection {
    val normalizedConfirmationRef = confirmationRef.trim()
    require(normalizedConfirmationRef.isNotEmpty()) { "confirmationRef is required" }
    return withAuthenticatedSession { activeSession ->
      getAgentToolConfirmationCall(activeSession, normalizedConfirmationRef)
    }
  }

  suspend fun decideAgentToolConfirmation(
    confirmationRef: String,
    decision: String,
    idempotencyKey: String,
  ): NativeAgentToolConfirmationDecisionResponse {
    val normalizedConfirmationRef = confirmationRef.trim()
    // The decision is case-insensitive: " Accept " becomes "accept" before the accept/reject
    // check.
    val normalizedDecision = decision.trim().lowercase()
    val normalizedIdempotencyKey = idempotencyKey.trim()
    require(normalizedConfirmationRef.isNotEmpty()) { "confirmationRef is required" }
    require(normalizedDecision == "accept" || normalizedDecision == "reject") {
      "decision must be accept or reject"
    }
    require(normalizedIdempotencyKey.isNotEmpty()) { "idempotencyKey is required" }
    return withAuthenticatedSession { activeSession ->
      decideAgentToolConfirmationCall(
        activeSession,
        normalizedConfirmationRef,
        normalizedDecision,
        normalizedIdempotencyKey,
      )
    }
  }

  // Raised as IllegalArgumentException, which matches the require failures thrown by the public
  // methods.
  private fun requireCurrentSpaceId(): String =
    currentSpaceId() ?: throw IllegalArgumentException("Choose an active pair space first.")

  // Every public call runs through here, so session lookup, refresh and saving happen in one
  // place. The Chinese text is the message used when no session is stored.
  private suspend fun <T> withAuthenticatedSession(
    operation: suspend (NativeAuthSessionSnapshot) -> T,
  ): T =
    withSessionRefreshRetry(
      currentSessionReader = currentSessionReader,
      sessionSaver = sessionSaver,
      refreshSessionCall = refreshSessionCall,
      missingSessionMessage = "请先登录后再使用聆伴聊天功能。",
      operation = operation,
    )

  companion object {
    // Builds the production repository from the application context rather than the caller's
    // context. The API client gets URL, host and endpoint-id providers from the runtime config and
    // the endpoint id store.
    fun fromContext(context: Context): PairChatPelvaniaRepository {
      val appContext = context.applicationContext
      val runtimeConfig = pelvaniaRuntimeConfigProvider()
      val endpointIdStore = EndpointIdStore.fromContext(appContext)
      val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
      val appMirrorStore = AppMirrorStore.fromContext(appContext)
      val authApiClient = NativeAuthApiClient(
        baseUrlProvider = apiUrlProvider(runtimeConfig),
        authorityHostProvider = apiAuthorityHostProvider(runtimeConfig),
        endpointIdProvider = endpointIdProvider(endpointIdStore),
        debugCaPem = loadBundledDebugCaPem(appContext),
      )
      // Each lambda reads relationship headers inside the call, so every request uses the mirrored
      // state at send time rather than at construction.
      return PairChatPelvaniaRepository(
        currentSessionReader = sessionStore::read,
        sessionSaver = sessionStore::save,
        currentSpaceIdReader = { appMirrorStore.read().activeRelationshipSpaceIdOrNull() },
        refreshSessionCall = authApiClient::refreshSession,
        postCanonicalTextMessageJson = postTextMessage(authApiClient, appMirrorStore),
        postCanonicalTextMessageWithHeadersJson = postTextMessageWithHeaders(authApiClient, appMirrorStore),
        postNativeToolJson = postAuthorizedJsonWithHeaders(authApiClient, appMirrorStore),
        getNativeToolJson = getAuthorizedJson(authApiClient, appMirrorStore),
        getAgentToolConfirmationCall = getAgentToolConfirmation(authApiClient, appMirrorStore),
        decideAgentToolConfirmationCall = { session, confirmationRef, decision, idempotencyKey ->
          authApiClient.decideAgentToolConfirmation(
            session = session,
            confirmationRef = confirmationRef,
            decision = decision,
            idempotencyKey = idempotencyKey,
            headers = relationshipHeaders(appMirrorStore),
          )
        },
      )
    }

    /** Relationship authority headers of the currently mirrored app state. */
    internal fun relationshipHeaders(appMirrorStore: AppMirrorStore): Map<String, String> =
      appMirrorStore.read().requireRelationshipAuthorityHeaders()

    // Returns null when the CA asset is not bundled.
    private fun loadBundledDebugCaPem(context: Context): ByteArray? = try {
      context.assets.open("pelvania_caddy_root_ca.pem").use { input -> input.readBytes() }
    } catch (_: FileNotFoundException) {
      null
    }

    // URLEncoder does form encoding, which turns spaces into '+'. Replacing '+' with %20 makes it
    // valid for a path. A literal '+' in the input is already %2B by then, so it is untouched: "a
    // b+c" becomes "a%20b%2Bc".
    internal fun encodePathSegment(value: String): String =
      URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
  }
}

/**
 * The commands runPrivateCommand accepts; everything else is rejected there.
 */
internal val PRIVATE_AGENT_COMMANDS = setOf(
    PairChatPelvaniaCommand.MEDIATE,
    PairChatPelvaniaCommand.GIVE_STEP,
)

/**
 * Maps each command to a pair of a server-side skill name and a visibility scope. Today topic,
 * tacit quiz and the decision wheel share one pair-visible mention spec. CO_READING and COOLDOWN
 * have no spec and throw.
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
 * The session object is mandatory and its status is required. The message is optional, and if it
 * is absent its id, threadId and text all come back null.
 */
internal fun parseMediatorSessionStart(rawJson: String): MediatorSessionStartObservation {
    val root = SimpleJsonObject.parse(rawJson)
    val session = root.obj("session")
        ?: throw IllegalArgumentException("Mediator start response is missing session")
    val message = root.obj("message")
    return MediatorSessionStartObservation(
        status = session.requiredString("status"),
        messageId = message?.string("id"),
        threadId = message?.string("threadId"),
        messageText = message?.string("text"),
    )
}

/**
 * Collapses operation states into three outcomes plus pending. For retryable, interrupted,
 * suppressed, no_output and failed, the retryable flag alone decides between "retryable_error" and
 * "failed". For example, state "interrupted" with retryable=false gives "failed". Any unlisted
 * state, such as "queued", gives "pending".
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
 * User-facing Chinese summary keyed on state. The "retryable" state always offers a retry, while
 * "interrupted" and "failed" add the retry hint only when the flag is set. Unknown states fall
 * back to the still-processing text.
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

/**
 * Both id and threadId must be present, or requiredString throws.
 */
internal fun parsePairChatPrivateSourceMessage(rawJson: String): PairChatPrivateSourceMessage {
    val root = SimpleJsonObject.parse(rawJson)
    return PairChatPrivateSourceMessage(
        id = root.requiredString("id"),
        threadId = root.requiredString("threadId"),
    )
}

/**
 * The card may come wrapped under "card" or as the root object itself; both shapes are parsed the
 * same way.
 */
internal fun parseTodayTopicCard(rawJson: String): PairChatTodayTopicCard {
    val root = SimpleJsonObject.parse(rawJson)
    val card = root.obj("card") ?: root
    val contentAvailability = card.requiredString("contentAvailability").lowercase()
    require(contentAvailability == "available" || contentAvailability == "content_takedown") {
        "Unsupported today topic contentAvailability"
    }
    val lifecycleStatus = card.requiredString("lifecycleStatus").lowercase()
    require(lifecycleStatus in setOf("active", "historical", "retired")) {
        "Unsupported today topic lifecycleStatus"
    }
    // A card allows up to six topics: replacementCount and replacementsRemaining must lie in 0..5,
    // and revisionNumber in 1..6.
    val replaceLimit = 6
    // A missing count defaults to Long.MIN_VALUE, which cannot satisfy the range check below, so
    // an absent field is rejected rather than read as zero.
    val replacementCount = card.long("replacementCount", Long.MIN_VALUE).toInt()
    require(replacementCount in 0 until replaceLimit)
    val replacementsRemaining = card.long("replacementsRemaining", Long.MIN_VALUE).toInt()
    require(replacementsRemaining in 0 until replaceLimit)
    val nextReplaceAllowedAt = if (card.has("nextReplaceAllowedAt")) {
        card.string("nextReplaceAllowedAt")
    } else {
        null
    }
    // Converting to a set collapses duplicates, so ["replace","replace"] passes as one action. The
    // allowed results are an empty set or exactly {"replace"}.
    val allowedActions = card.requiredStringList("allowedActions").toSet()
    require(allowedActions.all { it == "replace" }) { "Unsupported today topic action" }
    require(allowedActions.size <= 1) { "Today topic supports at most one action" }
    // A taken-down card must show no replacements left, no next-replace time and no actions. An
    // available card is not constrained by this check.
    require(
        contentAvailability != "content_takedown" ||
            (replacementsRemaining == 0 &&
                nextReplaceAllowedAt == null &&
                allowedActions.isEmpty()),
    ) { "Takedown topic cards cannot expose content actions" }
    val revision = card.obj("revision")
    // Availability and revision go together: available cards need a revision object, and
    // taken-down cards must have none, which leaves all revision-derived fields null.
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
            // The title must be exactly this fixed string; any other title fails the parse.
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
                // getInt is force-unwrapped, so a revision without revisionNumber throws a
                // NullPointerException rather than an IllegalArgumentException.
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
 * The root object must have exactly these keys, with targetAccountIds the only optional one; any
 * unknown key fails the parse.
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
    // The nested objects are checked with no optional keys, so each must contain exactly its
    // listed fields.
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
    // The server must report the message as not recallable; the model below then records false
    // directly.
    require(root.requiredBoolean("recallAllowed").not()) {
        "Decision wheel messages are not recallable"
    }
    // Only results marked as picked by the server are accepted.
    require(result.requiredString("randomMethod") == "server_random") {
        "Decision wheel result must be server selected"
    }
    // Targets are trimmed and must be two distinct non-blank ids, and the selected account must be
    // one of them. For example, targets ["a", " b "] become ["a","b"], and a selected id of "b"
    // passes. The selected id is compared as sent, without trimming.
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
        // Without targetAccountIds the list is empty and the selected account is not checked
        // against any pair.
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
 * Checks in both directions: no key outside expected plus optional, and every expected key
 * present. Optional keys may be missing.
 */
private fun requireDecisionWheelExactKeys(
    json: SimpleJsonObject,
    expected: Set<String>,
    objectName: String,
    optional: Set<String> = emptySet(),
) {
    // An empty JSON object passes this first check but fails the second one whenever expected is
    // non-empty.
    require(json.keys().all { it in expected || it in optional }) {
        "Unsupported fields in $objectName response"
    }
    require(expected.all(json::has)) {
        "$objectName response is missing a required field"
    }
}

/**
 * Returns Nothing, so a call can stand in any expression position; it always throws
 * UnsupportedOperationException naming the method.
 */
private fun unsupportedPairChatPelvania(methodName: String): Nothing =
    throw UnsupportedOperationException("PairChatPelvaniaRepository missing dependency for $methodName")
