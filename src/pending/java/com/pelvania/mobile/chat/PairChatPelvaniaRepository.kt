package com.pelvania.mobile.chat

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAgentToolConfirmationDecisionResponse
import com.pelvania.mobile.auth.NativeAgentToolConfirmationProjection
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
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
 * Every network call is an injected suspend lambda, so tests can replace any one of them. Defaults
 * throw UnsupportedOperationException, so an unconfigured call fails loudly. The headers variant
 * defaults to the plain text post and drops its extra headers.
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
  private val postCanonicalTextMessageWithHeadersJson: suspend (
    NativeAuthSessionSnapshot,
    String,
    Map<String, String>,
  ) -> String =
    { session, body, _ ->
      postCanonicalTextMessageJson(session, body)
    },
  private val postNativeToolJson: suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    Map<String, String>,
  ) -> String = { _, _, _, _ ->
    throw UnsupportedOperationException()
  },
  private val getNativeToolJson: suspend (NativeAuthSessionSnapshot, String) -> String =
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
  // A blank or whitespace-only selected space id is reported as null.
  fun currentSpaceId(): String? = currentSpaceIdReader()?.trim()?.takeIf(String::isNotEmpty)

  suspend fun runPrivateCommand(
    command: PairChatPelvaniaCommand,
    threadId: String,
    spaceId: String = requireCurrentSpaceId(),
  ): PairChatPelvaniaCard {
    // Only commands in PRIVATE_AGENT_COMMANDS go through the canonical text message path. Any
    // other command is rejected before a session is touched.
    require(command in PRIVATE_AGENT_COMMANDS) { "This command uses a dedicated product flow." }
    val normalizedThreadId = threadId.trim()
    require(normalizedThreadId.isNotEmpty()) { "Thread id is required." }
    require(spaceId.trim().isNotEmpty()) { "Choose an active pair space first." }
    // One generated value serves as both the message's clientMessageId and the Idempotency-Key
    // header, so both identify the same send.
    val idempotencyKey = requestIdFactory().trim()
    require(idempotencyKey.isNotEmpty()) { "Client idempotency key is required." }
    // The idempotency key is fixed before entering the session block. If the refresh retry runs
    // the operation a second time, it resends the same key and the same clientMessageId.
    return withAuthenticatedSession { activeSession ->
      parsePairChatPelvaniaCard(
        postCanonicalTextMessageWithHeadersJson(
          activeSession,
          """{"text":${simpleJsonString(command.command)},"clientMessageId":${simpleJsonString(idempotencyKey)}}""",
          mapOf("Idempotency-Key" to idempotencyKey),
        ),
      )
    }
  }

  // Default arguments are evaluated per call. Omitting clientMessageId therefore yields a new key
  // each time, and omitting spaceId throws if no space is selected.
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

  suspend fun createTacitQuizSession(
    threadId: String,
    clientMessageId: String? = null,
  ): TacitQuizActorView {
    val normalizedThreadId = threadId.trim()
    require(normalizedThreadId.isNotEmpty()) { "Thread id is required." }
    // A caller-supplied clientMessageId is reused as the key, so repeating a create with the same
    // id can be deduplicated. If it is null or blank, a fresh key is generated.
    val idempotencyKey = clientMessageId?.trim()?.takeIf(String::isNotEmpty) ?: requestIdFactory().trim()
    require(idempotencyKey.isNotEmpty()) { "Client idempotency key is required." }
    val body = simpleJsonObject("threadId" to simpleJsonString(normalizedThreadId))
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

  // This is a read, so it sends no idempotency key. The session id is path-encoded because it
  // becomes part of the URL.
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

  suspend fun submitTacitQuizAnswer(
    quizSessionId: String,
    selectedOptionId: String? = null,
    textAnswer: String? = null,
  ): TacitQuizActorView {
    val normalizedSessionId = quizSessionId.trim()
    val normalizedSelectedOptionId = selectedOptionId?.trim()?.takeIf(String::isNotEmpty)
    val normalizedTextAnswer = textAnswer?.trim()?.takeIf(String::isNotEmpty)
    require(normalizedSessionId.isNotEmpty()) { "Quiz session id is required." }
    // This is an exclusive or: exactly one of option id and text answer must be present. Blank
    // strings count as absent, so "  " plus an option id is accepted, while two blanks are
    // rejected.
    require((normalizedSelectedOptionId == null) != (normalizedTextAnswer == null)) {
      "Exactly one quiz answer is required."
    }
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
    // Decision is trimmed and lowercased, so " Accept " is sent as "accept". Anything other than
    // accept or reject is refused.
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

  // This uses the same message as the explicit spaceId checks, so a missing and a blank space id
  // read the same to the caller.
  private fun requireCurrentSpaceId(): String =
    currentSpaceId() ?: throw IllegalArgumentException("Choose an active pair space first.")

  private suspend fun <T> withAuthenticatedSession(
    operation: suspend (NativeAuthSessionSnapshot) -> T,
  ): T =
    withSessionRefreshRetry(
      currentSession = currentSessionReader,
      saveSession = sessionSaver,
      refreshSessionCall = refreshSessionCall,
      missingSessionMessage = "请先登录后再使用聆伴聊天功能。",
      operation = operation,
    )

  companion object {
    fun fromContext(context: Context): PairChatPelvaniaRepository {
      // Relationship authority headers of the currently mirrored app state.
      fun relationshipHeaders(appMirrorStore: AppMirrorStore): Map<String, String> =
        appMirrorStore.read().requireRelationshipAuthorityHeaders()

      val appContext = context.applicationContext
      val runtimeConfig = RuntimeConfigProvider()
      val endpointIdStore = EndpointIdStore.fromContext(appContext)
      val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
      val appMirrorStore = AppMirrorStore.fromContext(appContext)
      val authApiClient = NativeAuthApiClient(
        baseUrlProvider = runtimeConfig::apiBaseUrl,
        mobileOriginProvider = runtimeConfig::mobileOrigin,
        endpointIdProvider = endpointIdStore::getOrCreate,
        pinnedCaPem = loadBundledDebugCaPem(appContext),
      )
      // Each lambda reads relationship headers inside the call, so every request uses the mirrored
      // state at send time rather than at construction. Caller headers are added on the right of
      // the map sum, so on a key clash they override the relationship headers.
      return PairChatPelvaniaRepository(
        currentSessionReader = { sessionStore.read() },
        sessionSaver = { session ->
          sessionStore.update(
            avatarUrl = session.avatarUrl,
            nickname = session.nickname,
            session = session,
          )
        },
        currentSpaceIdReader = { appMirrorStore.read().selectedPairSpaceId },
        refreshSessionCall = authApiClient::refresh,
        postCanonicalTextMessageJson = { session, body ->
          authApiClient.postCanonicalTextMessageJson(
            accessToken = session.accessToken,
            body = body,
            headers = relationshipHeaders(appMirrorStore),
          )
        },
        postCanonicalTextMessageWithHeadersJson = { session, body, headers ->
          authApiClient.postCanonicalTextMessageJson(
            accessToken = session.accessToken,
            body = body,
            headers = relationshipHeaders(appMirrorStore) + headers,
          )
        },
        postNativeToolJson = { session, path, body, headers ->
          authApiClient.postNativeToolJson(
            accessToken = session.accessToken,
            nativePath = path,
            body = body,
            headers = relationshipHeaders(appMirrorStore) + headers,
          )
        },
        getNativeToolJson = { session, path ->
          authApiClient.getNativeToolJson(
            accessToken = session.accessToken,
            nativePath = path,
            headers = relationshipHeaders(appMirrorStore),
          )
        },
        getAgentToolConfirmationCall = { session, confirmationRef ->
          authApiClient.getAgentToolConfirmation(
            accessToken = session.accessToken,
            confirmationRef = confirmationRef,
            headers = relationshipHeaders(appMirrorStore),
          )
        },
        decideAgentToolConfirmationCall = { session, confirmationRef, decision, idempotencyKey ->
          authApiClient.confirmAgentToolConfirmation(
            accessToken = session.accessToken,
            confirmationRef = confirmationRef,
            decision = decision,
            idempotencyKey = idempotencyKey,
            headers = relationshipHeaders(appMirrorStore),
          )
        },
      )
    }

    // Returns null when the CA asset is not bundled.
    private fun loadBundledDebugCaPem(context: Context): ByteArray? = try {
      // A missing asset yields null and is not treated as an error. Other I/O failures still
      // propagate.
      context.assets.open("pelvania_caddy_root_ca.pem").use { input -> input.readBytes() }
    } catch (_: FileNotFoundException) {
      null
    }

    // URLEncoder does form encoding, which turns spaces into "+". Swapping "+" for "%20" makes the
    // result valid as a path segment. A literal "+" in the input is already encoded as %2B, so
    // only spaces are affected. For example, "a b/c" becomes "a%20b%2Fc".
    private fun encodePathSegment(value: String): String =
      URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
  }
}
