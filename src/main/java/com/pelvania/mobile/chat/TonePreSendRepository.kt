/*
 * Drives the pre-send tone check over authenticated HTTP: it creates send or busy-buffer revision
 * intents, loads an intent, and posts follow-up actions on it. Every public method validates its
 * inputs first and then runs its request inside withAuthenticatedSession, which hands the injected
 * session reader, saver and refresh call to withSessionRefreshRetry. Each JSON reply is turned
 * into a TonePreSendResponse by parseTonePreSendResponse. Only fromContext supplies working
 * network functions; the constructor defaults for the refresh, GET and POST functions call
 * unsupportedTonePreSend instead. Default idempotency keys are evaluated on every call, so a
 * caller must pass the same key explicitly to repeat a request under one key.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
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
import java.util.UUID

/**
 * All I/O comes through these function parameters, so tests can supply their own. The default
 * session reader returns null, and the default key factory yields "tone-" followed by a random
 * UUID.
 */
class TonePreSendRepository(
  private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
  private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = { },
  private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
    { unsupportedTonePreSend("refreshSession") },
  private val idempotencyKeyFactory: () -> String = { "tone-${UUID.randomUUID()}" },
  private val getToneJson: suspend (NativeAuthSessionSnapshot, String) -> String =
    { _, _ -> unsupportedTonePreSend("getTone") },
  private val postToneJson: suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    Map<String, String>,
  ) -> String = { _, _, _, _ -> unsupportedTonePreSend("postTone") },
) {
  /**
   * Creates a tone send intent for the user's draft text in the given thread.
   */
  suspend fun createSendIntent(
    threadId: String,
    text: String,
    idempotencyKey: String = idempotencyKeyFactory(),
  ): TonePreSendResponse {
    // Both inputs are checked before any session or network work, so invalid input fails without a
    // request being made.
    val normalizedThreadId = requireToneIdentifier(threadId, "Thread id")
    val normalizedText = requireToneText(text)
    return postAndParse(
      path = canonicalToneSendIntentsPath(),
      body = simpleJsonObject(
        "threadId" to simpleJsonString(normalizedThreadId),
        "text" to simpleJsonString(normalizedText),
      ),
      idempotencyKey = idempotencyKey,
    )
  }

  /**
   * Revises a message already held in the busy buffer.
   */
  suspend fun createBusyBufferRevisionIntent(
    bufferedMessageId: String,
    text: String,
    expectedRevision: Int,
    idempotencyKey: String = idempotencyKeyFactory(),
  ): TonePreSendResponse {
    val normalizedBufferedMessageId =
      requireToneIdentifier(bufferedMessageId, "Buffered message id")
    // A value of 0 or below throws IllegalArgumentException here, before the text is checked. A
    // valid value is sent unquoted through toString, so 3 becomes the JSON number 3.
    require(expectedRevision > 0) { "Expected revision must be positive." }
    return postAndParse(
      path = canonicalToneBusyBufferRevisionIntentsPath(normalizedBufferedMessageId),
      body = simpleJsonObject(
        "text" to simpleJsonString(requireToneText(text)),
        "expectedRevision" to expectedRevision.toString(),
      ),
      idempotencyKey = idempotencyKey,
    )
  }

  suspend fun loadSendIntent(intentId: String): TonePreSendResponse {
    val normalizedIntentId = requireToneIdentifier(intentId, "Tone intent id")
    // This is the only read in the class. It uses a GET and builds no idempotency headers.
    return withAuthenticatedSession { snapshot ->
      val path = canonicalToneSendIntentPath(normalizedIntentId)
      parseTonePreSendResponse(getToneJson(snapshot, path))
    }
  }

  suspend fun sendOriginal(
    intentId: String,
    idempotencyKey: String = idempotencyKeyFactory(),
  ): TonePreSendResponse = postIntentAction(intentId, "send-original", "{}", idempotencyKey)

  suspend fun requestRewrite(
    intentId: String,
    idempotencyKey: String = idempotencyKeyFactory(),
  ): TonePreSendResponse = postIntentAction(intentId, "rewrite", "{}", idempotencyKey)

  suspend fun confirmRewrite(
    intentId: String,
    text: String? = null,
    idempotencyKey: String = idempotencyKeyFactory(),
  ): TonePreSendResponse {
    // When text is null the body is the empty object "{}". Otherwise the text is checked by
    // requireToneText and sent as the single "text" field.
    val body = text
      ?.let { simpleJsonObject("text" to simpleJsonString(requireToneText(it))) }
      ?: "{}"
    return postIntentAction(intentId, "send-rewrite", body, idempotencyKey)
  }

  suspend fun cancel(
    intentId: String,
    idempotencyKey: String = idempotencyKeyFactory(),
  ): TonePreSendResponse = postIntentAction(intentId, "cancel", "{}", idempotencyKey)

  private suspend fun postIntentAction(
    intentId: String,
    action: String,
    body: String,
    idempotencyKey: String,
  ): TonePreSendResponse {
    val normalizedIntentId = requireToneIdentifier(intentId, "Tone intent id")
    // The action is appended as one extra segment. For example, intent "abc" with action "cancel"
    // posts to canonicalToneSendIntentPath("abc") followed by "/cancel".
    val path = canonicalToneSendIntentPath(normalizedIntentId) + "/" + action
    return postAndParse(path, body, idempotencyKey)
  }

  // The key is checked and the headers are built inside the session block. A bad key therefore
  // throws only after a session has been obtained, and every run of the block sends the same key.
  private suspend fun postAndParse(
    path: String,
    body: String,
    idempotencyKey: String,
  ): TonePreSendResponse = withAuthenticatedSession { snapshot ->
    val headers = canonicalIdempotencyHeaders(
      requireToneIdentifier(idempotencyKey, "Idempotency key"),
    )
    parseTonePreSendResponse(postToneJson(snapshot, path, body, headers))
  }

  // The Chinese text is passed as missingSessionMessage. Any retry or refresh rules come from
  // withSessionRefreshRetry, not from this class.
  private suspend fun <T> withAuthenticatedSession(
    operation: suspend (NativeAuthSessionSnapshot) -> T,
  ): T = withSessionRefreshRetry(
    currentSessionReader = currentSessionReader,
    sessionSaver = sessionSaver,
    refreshSessionCall = refreshSessionCall,
    missingSessionMessage = "请先登录后再使用发送前语气检查。",
    operation = operation,
  )

  companion object {
    fun fromContext(context: Context): TonePreSendRepository {
      // Only the application context is used from here on, so the repository does not keep the
      // passed context.
      val applicationContext = context.applicationContext
      val runtimeConfigProvider = pelvaniaRuntimeConfigProvider()
      val endpointIdStore = EndpointIdStore.fromContext(applicationContext)
      val sessionStore = NativeAuthSessionStore(
        SessionMirrorStore.fromContext(applicationContext),
      )
      val appMirrorStore = AppMirrorStore.fromContext(applicationContext)
      val apiClient = NativeAuthApiClient(
        baseUrlProvider = apiUrlProvider(runtimeConfigProvider),
        authorityHostProvider = apiAuthorityHostProvider(runtimeConfigProvider),
        endpointIdProvider = endpointIdProvider(endpointIdStore),
        debugCaPem = loadBundledDebugCaPem(applicationContext),
      )

      // This reads appMirrorStore again on every request, so changes to the stored relationship
      // authority show up on the next call without rebuilding the repository.
      fun relationshipHeaders(): Map<String, String> =
        appMirrorStore.read().requireRelationshipAuthorityHeaders()

      // For POSTs, the relationship headers come first and the idempotency headers second. Under
      // Kotlin's Map plus, a header with the same name in both takes the idempotency value.
      return TonePreSendRepository(
        currentSessionReader = sessionStore::read,
        sessionSaver = sessionStore::save,
        refreshSessionCall = apiClient::refreshSession,
        getToneJson = { snapshot, path ->
          apiClient.getAuthorizedJson(snapshot, path, relationshipHeaders())
        },
        postToneJson = { snapshot, path, body, headers ->
          apiClient.postAuthorizedJson(
            session = snapshot,
            path = path,
            body = body,
            headers = relationshipHeaders() + headers,
          )
        },
      )
    }

    // Returns null when the debug root CA asset is not bundled.
    private fun loadBundledDebugCaPem(context: Context): ByteArray? =
      try {
        // The stream is closed by use. Only a missing asset gives null; any other IOException
        // reaches the caller of fromContext.
        context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
      } catch (e: FileNotFoundException) {
        null
      }
  }
}
