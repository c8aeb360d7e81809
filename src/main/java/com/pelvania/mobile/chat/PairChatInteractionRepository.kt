/*
 * Sends a pair-chat interaction to the server and turns the reply into a receipt that can carry
 * chat messages. sendInteraction normalizes its inputs and runs inside withSessionRefreshRetry
 * with the stored session. It then checks the active relationship space and calls the injected
 * acceptInteractionCall, retrying once without the thread id on a 400. fromContext wires that call
 * to an authorized POST to /interactions: the body comes from buildSendInteractionBody, and the
 * response passes through throwIfInteractionBusyDecision before parseInteractionReceipt. The
 * top-level helpers map message JSON to ChatMessageItem, reading interaction hints from nested
 * metadata.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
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
import java.util.Locale

/**
 * Every collaborator is a constructor lambda. The session and space readers default to null, and
 * the refresh and accept calls default to throwing UnsupportedOperationException, so a bare
 * instance cannot send an interaction.
 */
class PairChatInteractionRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val currentSpaceIdReader: () -> String? = { null },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        unsupportedPairChatInteraction("refreshSession")
    },
    private val idempotencyKeyFactory: () -> String = {
        "pair-chat-interaction-${java.util.UUID.randomUUID()}"
    },
    private val acceptInteractionCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        Boolean,
        String,
        Map<String, String>,
        String?,
        String?,
    ) -> PairChatInteractionReceipt = { _, _, _, _, _, _, _, _ ->
        unsupportedPairChatInteraction("acceptInteraction")
    },
) {
    // Blank or whitespace-only optional arguments count as absent, and sentFrom falls back to
    // app-chat; the payload sent always holds just the source wire value.
    suspend fun sendInteraction(
        kind: PairChatInteractionType,
        source: PairChatInteractionSource,
        sentFrom: String = "app-chat",
        threadId: String? = null,
        idempotencyKey: String? = null,
        preferredSpaceId: String? = null,
    ): PairChatInteractionReceipt {
        val normalizedSentFrom = sentFrom.trim().ifEmpty { "app-chat" }
        val normalizedThreadId = threadId?.trim()?.takeIf { it.isNotEmpty() }
        // The key is never null: a blank caller key falls to idempotencyKeyFactory, and a blank
        // factory result falls to a fresh random UUID with the same prefix. It is computed outside
        // the block given to withAuthenticatedSession, so every run of that block sends the same
        // key.
        val normalizedIdempotencyKey = idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: idempotencyKeyFactory().trim().takeIf { it.isNotEmpty() }
            ?: "pair-chat-interaction-${java.util.UUID.randomUUID()}"
        val normalizedPreferredSpaceId = preferredSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        // The space id is read inside the block, so it is checked against the current snapshot on
        // each run of the block.
        return withAuthenticatedSession { session ->
            val spaceId = requireCurrentSpaceId(normalizedPreferredSpaceId)
            val payload = mapOf("source" to source.wireValue)
            performAcceptInteraction(
                session = session,
                spaceId = spaceId,
                kind = kind,
                sentFrom = normalizedSentFrom,
                payload = payload,
                threadId = normalizedThreadId,
                idempotencyKey = normalizedIdempotencyKey,
            )
        }
    }

    // Arguments reach acceptInteractionCall by position, so this order must match its lambda type:
    // threadId is seventh and idempotencyKey eighth.
    private suspend fun performAcceptInteraction(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
        kind: PairChatInteractionType,
        sentFrom: String,
        payload: Map<String, String>,
        threadId: String?,
        idempotencyKey: String?,
    ): PairChatInteractionReceipt {
        return try {
            acceptInteractionCall(
                session,
                spaceId,
                kind.wireValue,
                kind.negative,
                sentFrom,
                payload,
                threadId,
                idempotencyKey,
            )
        } catch (error: NativeAuthApiException) {
            // Retry once without the thread context when the error allows it.
            if (shouldRetryWithoutThreadContext(error, threadId, idempotencyKey)) {
                // The second attempt keeps the same session, space and idempotency key and only
                // drops threadId; an exception from it propagates unchanged, so there is at most
                // one retry.
                acceptInteractionCall(
                    session,
                    spaceId,
                    kind.wireValue,
                    kind.negative,
                    sentFrom,
                    payload,
                    null,
                    idempotencyKey,
                )
            } else {
                throw error
            }
        }
    }

    // Throws IllegalStateException when no non-blank space id can be read, or when a preferred
    // space is given and differs from the current one; for example, preferred s1 against current
    // s2 fails, while a null preferred id accepts any current value.
    private suspend fun requireCurrentSpaceId(preferredSpaceId: String? = null): String {
        val current = currentSpaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }
        check(current != null) { "当前关系能力快照不可用，无法发送互动。" }
        check(preferredSpaceId == null || preferredSpaceId == current) { "关系空间已变化，请重新读取后重试。" }
        return current
    }

    // Passes the injected session reader, saver and refresh call, plus a missing-session message,
    // to withSessionRefreshRetry, which runs block with the session it resolves.
    private suspend fun <T> withAuthenticatedSession(
        block: suspend (NativeAuthSessionSnapshot) -> T,
    ): T {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再发送互动。",
            operation = block,
        )
    }

    companion object {
        /**
         * The base URL and authority host are read from runtimeConfigProvider inside lambdas, so
         * each request sees the config current at that time, not at construction.
         */
        fun fromContext(context: Context): PairChatInteractionRepository {
            val appContext = context.applicationContext
            val runtimeConfigProvider = pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val authSessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val mirrorStore = AppMirrorStore.fromContext(appContext)
            // The PEM bytes are read once here and shared by every request made by this client.
            val bundledDebugCaPem = loadBundledDebugCaPem(appContext)
            val authApiClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = { endpointIdStore.ensure() },
                debugCaPem = bundledDebugCaPem,
            )
            return PairChatInteractionRepository(
                currentSessionReader = authSessionStore::read,
                sessionSaver = authSessionStore::save,
                currentSpaceIdReader = { mirrorStore.read().activeRelationshipSpaceIdOrNull() },
                refreshSessionCall = authApiClient::refreshSession,
                acceptInteractionCall = { session, spaceId, kind, negative, sentFrom, payload, threadId, idempotencyKey ->
                    val headers = buildMap {
                        // Headers start from the mirror's relationship authority headers;
                        // Idempotency-Key is put afterwards, so it replaces a same-named mirror
                        // header, and a blank key adds none.
                        putAll(mirrorStore.read().relationshipAuthorityHeaders())
                        idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }?.let { put("Idempotency-Key", it) }
                    }
                    val response = authApiClient.postAuthorizedJson(
                        session = session,
                        path = "/interactions",
                        body = buildSendInteractionBody(
                            spaceId = spaceId,
                            kind = kind,
                            negative = negative,
                            sentFrom = sentFrom,
                            payload = payload,
                            threadId = threadId,
                        ),
                        headers = headers,
                    )
                    throwIfInteractionBusyDecision(response)
                    parseInteractionReceipt(response)
                },
            )
        }

        /**
         * Returns null only when the asset is missing; other IO errors from open or readBytes
         * propagate.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }
}

/**
 * Only the NEGATIVE group is kept out of quick send; every other group returns true.
 */
fun canQuickSendPairChatInteraction(type: PairChatInteractionType): Boolean {
    return type.group != PairChatInteractionGroup.NEGATIVE
}

/**
 * A non-blank kind other than emotion-ping or paired-interaction-result yields null; the check
 * trims and lowercases, so " Emotion-Ping " passes, and a null or blank kind also passes. The
 * direct hint wins over the response hint, and null comes back when neither maps to a type.
 */
fun resolvePairChatInteractionType(
    messageKind: String?,
    messageBody: String?,
    directKindHint: String? = null,
    responseKindHint: String? = null
): PairChatInteractionType? {
    val normalizedKind = messageKind.orEmpty().trim().lowercase(Locale.ROOT)
    if (normalizedKind.isNotEmpty() && normalizedKind != "emotion-ping" && normalizedKind != "paired-interaction-result") {
        return null
    }

    PairChatInteractionType.fromWireValue(directKindHint)?.let { return it }
    PairChatInteractionType.fromWireValue(responseKindHint)?.let { return it }

    return null
}

/**
 * Worked cases: status 400 with threadId t1 gives true, status 400 with both values blank gives
 * false, and any other status gives false. sendInteraction always supplies a non-blank key, so on
 * that path every 400 qualifies.
 */
internal fun shouldRetryWithoutThreadContext(
    error: NativeAuthApiException,
    threadId: String?,
    idempotencyKey: String?
): Boolean {
    if (error.statusCode != 400) {
        return false
    }

    return !threadId.isNullOrBlank() || !idempotencyKey.isNullOrBlank()
}

/**
 * spaceId, kind and sentFrom are trimmed, while threadId is not. negative goes in through toString
 * rather than simpleJsonString, unlike the text fields.
 */
internal fun buildSendInteractionBody(
    spaceId: String,
    kind: String,
    negative: Boolean,
    sentFrom: String,
    payload: Map<String, String>,
    threadId: String?
): String {
    // Keys and values are trimmed, and entries whose key is blank are dropped; for example, "
    // source " to " chat " becomes source to chat, while "  " to x disappears.
    val payloadEntries = payload.mapNotNull { (key: String, value: String) ->
        val normalizedKey = key.trim()
        if (normalizedKey.isEmpty()) {
            null
        } else {
            normalizedKey to simpleJsonString(value.trim())
        }
    }
    // payload is passed as null when the map is empty or every key was blank.
    val payloadJson = if (payloadEntries.isEmpty()) {
        null
    } else {
        simpleJsonObject(*payloadEntries.toTypedArray())
    }
    return simpleJsonObject(
        "spaceId" to simpleJsonString(spaceId.trim()),
        "kind" to simpleJsonString(kind.trim()),
        "negative" to negative.toString(),
        "sentFrom" to simpleJsonString(sentFrom.trim()),
        "payload" to payloadJson,
        "threadId" to threadId?.let(::simpleJsonString)
    )
}

/**
 * negative and homepageEligible default to false. ttlMs defaults to 0, and negative values are
 * clamped to 0 before the Int conversion, so -5 becomes 0.
 */
fun parseInteractionReceipt(rawJson: String): PairChatInteractionReceipt {
    val payload = SimpleJsonObject.parse(rawJson)
    return PairChatInteractionReceipt(
        interactionId = payload.requiredString("interactionId"),
        spaceId = payload.requiredString("spaceId"),
        kind = payload.requiredString("kind"),
        negative = payload.boolean("negative", false),
        homepageEligible = payload.boolean("homepageEligible", false),
        route = payload.requiredString("route"),
        ttlMs = payload.long("ttlMs", 0L).coerceAtLeast(0L).toInt(),
        expiresAt = payload.requiredString("expiresAt"),
        acceptedAt = payload.requiredString("acceptedAt"),
        createdMessage = payload.obj("createdMessage")?.let {
            // A message that fails to parse, for example one with no id, becomes null instead of
            // failing the whole receipt.
            runCatching { parseInteractionMessageItem(it) }.getOrNull()
        },
        replyMessage = payload.obj("replyMessage")?.let {
            runCatching { parseInteractionMessageItem(it) }.getOrNull()
        }
    )
}

/**
 * Any response that parseBusySendDecision recognizes becomes a NativeAuthApiException with status
 * 202, code busy_decision_required and the raw body. Because fromContext calls this before
 * parseInteractionReceipt, callers get an error instead of a receipt.
 */
internal fun throwIfInteractionBusyDecision(rawJson: String) {
    parseBusySendDecision(rawJson) ?: return
    throw NativeAuthApiException(
        202,
        "Relationship send decision is required.",
        "busy_decision_required",
        rawJson
    )
}

/**
 * kind defaults to emotion-ping when missing.
 */
private fun parseInteractionMessageItem(json: SimpleJsonObject): ChatMessageItem {
    val kind = json.string("kind") ?: "emotion-ping"
    val metadata = json.obj("metadata")
    // id is tried first, then messageId, and blank values count as missing; when neither is
    // present, IllegalArgumentException is thrown.
    val messageId = json.string("id")?.trim()?.takeIf { it.isNotEmpty() }
        ?: json.string("messageId")?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw IllegalArgumentException("interaction message id is required")
    val type = resolvePairChatInteractionType(
        messageKind = kind,
        messageBody = json.string("text"),
        directKindHint = interactionKindHint(metadata),
        responseKindHint = interactionResponseKindHint(metadata)
    )
    // body falls back from text to body to defaultInteractionBody. A missing threadId becomes an
    // empty string, status defaults to active, and sendState is always sent.
    return ChatMessageItem(
        threadId = json.string("threadId")?.trim().orEmpty(),
        messageId = messageId,
        clientMessageId = json.string("clientMessageId"),
        senderAccountId = json.string("senderAccountId") ?: json.obj("sender")?.string("accountId"),
        body = json.string("text") ?: json.string("body") ?: defaultInteractionBody(kind, type),
        createdAt = json.string("createdAt"),
        kind = kind,
        status = json.string("status") ?: "active",
        sendState = "sent",
        interactionType = type,
        interactionSource = interactionSourceHint(metadata)
    )
}

/**
 * Takes the first non-null value in this order: top-level interactionKind, then interaction.kind,
 * then payload.kind.
 */
private fun interactionKindHint(metadata: SimpleJsonObject?): String? {
    return listOfNotNull(
        metadata?.string("interactionKind"),
        metadata?.obj("interaction")?.string("kind"),
        metadata?.obj("payload")?.string("kind")
    ).firstOrNull()
}

/**
 * The payload fallback is nested twice, reading metadata.payload.payload.source.
 */
private fun interactionSourceHint(metadata: SimpleJsonObject?): String? {
    return listOfNotNull(
        metadata?.string("interactionSource"),
        metadata?.obj("interaction")?.string("source"),
        metadata?.obj("payload")?.obj("payload")?.string("source")
    ).firstOrNull()
}

/**
 * This is the kind hint without top-level interactionKind, so metadata holding only
 * interactionKind yields null here.
 */
private fun interactionResponseKindHint(metadata: SimpleJsonObject?): String? {
    return listOfNotNull(
        metadata?.obj("interaction")?.string("kind"),
        metadata?.obj("payload")?.string("kind")
    ).firstOrNull()
}

/**
 * The kind is matched after trimming and lowercasing. emotion-ping uses the type's outgoingSummary
 * or a fixed text. paired-interaction-result prefixes the type's menuLabel with a fixed text, or
 * uses a fixed text when the type is null. Any other kind gives an empty body.
 */
private fun defaultInteractionBody(messageKind: String, interactionType: PairChatInteractionType?): String {
    return when (messageKind.trim().lowercase(Locale.ROOT)) {
        "emotion-ping" -> interactionType?.outgoingSummary ?: "\u53d1\u6765\u4e86\u4e00\u6b21\u4e92\u52a8"
        "paired-interaction-result" -> interactionType?.menuLabel
            ?.let { "\u56de\u5e94\u4e86$it" }
            ?: "\u56de\u5e94\u4e86\u4e00\u6b21\u4e92\u52a8"
        else -> ""
    }
}

/**
 * The Nothing return type lets one helper serve as the default body for lambdas of any return
 * type.
 */
private fun unsupportedPairChatInteraction(methodName: String): Nothing {
    throw UnsupportedOperationException("PairChatInteractionRepository missing dependency for $methodName")
}
