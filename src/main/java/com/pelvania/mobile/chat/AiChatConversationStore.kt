/*
 * Keeps AI chat conversation state in SharedPreferences, per signed-in account, as flat JSON
 * strings. There are two separate key spaces: one holds conversations keyed by account and
 * conversation id, the other holds the canonical private state keyed by account and space id.
 * Every read and write asks accountIdReader for the account afresh, so switching sessions changes
 * which entries are visible. Without an account, reads return null and writes do nothing.
 * Serializer turns each state into indexed fields and back, and reads discard records whose stored
 * ids do not match the request.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.session.SessionMirrorStore

/**
 * Local active-conversation and canonical-private cache.
 *
 * Canonical private states are stored under their own key, scoped by account
 * and space, separately from conversations scoped by account and conversation.
 */
internal class AiChatConversationStore(
    private val preferences: SharedPreferences,
    private val accountIdReader: () -> String? = { null },
    private val serializer: Serializer = Serializer(),
) {
    // Returns null when there is no account, no stored string, or an unparseable record. It also
    // returns null when the stored spaceId differs from the argument or its conversationId is
    // blank. The key uses the trimmed spaceId but the comparison uses the raw argument, so " s1"
    // finds the "s1" entry yet still returns null.
    fun readCanonicalPrivate(spaceId: String): AiChatConversationState? {
        val key = scopedCanonicalPrivateKey(accountIdReader(), spaceId) ?: return null
        val raw = preferences.getString(key, null) ?: return null
        val state = serializer.fromJson(raw) ?: return null
        return if (state.spaceId == spaceId && state.conversationId.isNotBlank()) {
            state
        } else {
            null
        }
    }

    // One entry per account and space, so each save replaces the previous canonical state for that
    // space. Blank conversationIds are never stored, which matches the blank check in
    // readCanonicalPrivate.
    fun saveCanonicalPrivate(value: AiChatConversationState) {
        val key = scopedCanonicalPrivateKey(accountIdReader(), value.spaceId) ?: return
        if (value.conversationId.isBlank()) return
        preferences.edit().putString(key, serializer.toJson(value)).apply()
    }

    // The key holds only the conversation id, so the spaceId comparison is what rejects a
    // conversation stored under a different space.
    fun read(spaceId: String, conversationId: String): AiChatConversationState? {
        val key = scopedConversationKey(accountIdReader(), conversationId) ?: return null
        val raw = preferences.getString(key, null) ?: return null
        val state = serializer.fromJson(raw) ?: return null
        return if (state.spaceId == spaceId && state.conversationId == conversationId) {
            state
        } else {
            null
        }
    }

    // A blank conversationId or a missing account makes the key null, and the save is silently
    // skipped.
    fun save(value: AiChatConversationState) {
        val key = scopedConversationKey(accountIdReader(), value.conversationId) ?: return
        preferences.edit().putString(key, serializer.toJson(value)).apply()
    }

    class Serializer {
        /**
         * Booleans and itemCount are written as raw literals, not JSON strings. Confirmation and
         * operation fields are null when those parts are absent.
         */
        fun toJson(value: AiChatConversationState): String {
            val fields = mutableListOf<Pair<String, String?>>(
                "spaceId" to simpleJsonString(value.spaceId),
                "conversationId" to simpleJsonString(value.conversationId),
                "itemCount" to value.items.size.toString(),
                "confirmationRef" to value.pendingConfirmation?.confirmationRef?.let(::simpleJsonString),
                "confirmationProjection" to value.pendingConfirmation?.safeActionProjection?.let(::simpleJsonString),
                "confirmationPolicy" to value.pendingConfirmation?.confirmationPolicy?.let(::simpleJsonString),
                "confirmationStatus" to value.pendingConfirmation?.status?.let(::simpleJsonString),
                "confirmationDeadlineAt" to value.pendingConfirmation?.deadlineAt?.let(::simpleJsonString),
                "confirmationActionState" to value.pendingConfirmation?.actionState?.name?.let(::simpleJsonString),
                "operationRef" to value.operation?.operationRef?.let(::simpleJsonString),
                "operationSourceMessageId" to value.operation?.sourceMessageId?.let(::simpleJsonString),
                "operationState" to value.operation?.state?.let(::simpleJsonString),
                "operationRetryable" to value.operation?.retryable?.toString(),
                "operationResponseMessageId" to value.operation?.responseMessageId?.let(::simpleJsonString),
                "operationUpdatedAt" to value.operation?.updatedAt?.let(::simpleJsonString),
            )
            // Each message becomes a group of suffixed keys such as itemId0, itemText0, itemId1
            // and so on. fromJson reads them back for indices 0 until itemCount.
            value.items.forEachIndexed { index, message ->
                fields += "itemId$index" to simpleJsonString(message.id)
                fields += "itemRole$index" to simpleJsonString(message.role)
                fields += "itemKind$index" to simpleJsonString(message.kind)
                fields += "itemText$index" to simpleJsonString(message.text)
                fields += "itemCreatedAt$index" to simpleJsonString(message.createdAt)
                fields += "itemSendState$index" to simpleJsonString(message.sendState)
                fields += "itemClientMessageId$index" to message.clientMessageId?.let(::simpleJsonString)
            }
            return simpleJsonObject(*fields.toTypedArray())
        }

        /**
         * Any exception thrown while parsing or building the state, including the require on the
         * operation state, discards the whole record as null.
         */
        fun fromJson(raw: String): AiChatConversationState? = try {
            val json = SimpleJsonObject.parse(raw)
            // A negative or missing itemCount reads as 0, so -3 yields an empty message list.
            val count = json.long("itemCount", 0L).coerceAtLeast(0).toInt()
            // A blank or whitespace-only confirmationRef means there is no pending confirmation,
            // and the other confirmation fields are then not read.
            val confirmationRef = json.string("confirmationRef")?.trim()?.takeIf(String::isNotEmpty)
            val pendingConfirmation = if (confirmationRef != null) {
                // An absent or unrecognised actionState name falls back to RETRYABLE, because
                // valueOf throws for unknown names and runCatching turns that into null.
                AiChatToolConfirmation(
                    confirmationRef = confirmationRef,
                    safeActionProjection = json.requiredString("confirmationProjection"),
                    confirmationPolicy = json.requiredString("confirmationPolicy"),
                    status = json.requiredString("confirmationStatus"),
                    deadlineAt = json.requiredString("confirmationDeadlineAt"),
                    actionState = json.string("confirmationActionState")
                        ?.let { runCatching { AiChatToolConfirmationActionState.valueOf(it) }.getOrNull() }
                        ?: AiChatToolConfirmationActionState.RETRYABLE,
                )
            } else {
                null
            }
            // An operation is rebuilt only when operationRef is present. A state outside
            // PRODUCT_MESSAGE_OPERATION_STATES makes require throw, and the entire record is then
            // dropped.
            val operation = json.string("operationRef")?.let { ref ->
                val state = json.requiredString("operationState")
                require(state in PRODUCT_MESSAGE_OPERATION_STATES) { "unsupported operation state" }
                AiChatOperationObservation(
                    operationRef = ref,
                    sourceMessageId = json.requiredString("operationSourceMessageId"),
                    state = state,
                    retryable = json.requiredBoolean("operationRetryable"),
                    responseMessageId = json.string("operationResponseMessageId"),
                    updatedAt = json.requiredString("operationUpdatedAt"),
                )
            }
            // Message fields are trimmed, and a missing sendState defaults to "sent".
            AiChatConversationState(
                spaceId = json.requiredString("spaceId"),
                conversationId = json.requiredString("conversationId"),
                items = (0 until count).mapNotNull { index ->
                    val item = AiChatMessage(
                        id = json.string("itemId$index")?.trim().orEmpty(),
                        role = json.string("itemRole$index")?.trim().orEmpty(),
                        kind = json.string("itemKind$index")?.trim().orEmpty(),
                        text = json.string("itemText$index")?.trim().orEmpty(),
                        createdAt = json.string("itemCreatedAt$index")?.trim().orEmpty(),
                        sendState = json.string("itemSendState$index")?.trim().orEmpty().ifEmpty { "sent" },
                        clientMessageId = json.string("itemClientMessageId$index")?.trim()?.takeIf(String::isNotEmpty),
                    )
                    // Messages lacking id, role, kind, text or createdAt after trimming are
                    // dropped. With itemCount 3 and a whitespace-only itemText1, only two messages
                    // come back.
                    item.takeIf {
                        it.id.isNotEmpty() && it.role.isNotEmpty() && it.kind.isNotEmpty() &&
                            it.text.isNotEmpty() && it.createdAt.isNotEmpty()
                    }
                },
                pendingConfirmation = pendingConfirmation,
                operation = operation,
            )
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Shared preferences file that holds both key spaces.
         */
        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        /**
         * Renaming either prefix would leave entries already stored under the old prefix
         * unreachable.
         */
        private const val STORE_KEY = "ai_chat_conversation_v1"
        private const val CANONICAL_PRIVATE_STORE_KEY = "ai_chat_canonical_private_v2"

        /**
         * Uses the application context so the store does not keep an activity alive. The session
         * store is captured in the lambda and read on every call.
         */
        fun fromContext(context: Context): AiChatConversationStore {
            val appContext = context.applicationContext
            val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val sessionStore = SessionMirrorStore.fromContext(appContext)
            return AiChatConversationStore(
                preferences = preferences,
                accountIdReader = { readAccountId(sessionStore) },
            )
        }

        /**
         * Yields null when there is no session, no auth session JSON, or the JSON cannot be
         * parsed.
         */
        private fun readAccountId(sessionMirrorStore: SessionMirrorStore): String? {
            val session = sessionMirrorStore.read()?.authSessionJson ?: return null
            return runCatching { SimpleJsonObject.parse(session).string("accountId") }.getOrNull()
        }

        /**
         * Trims both parts. An accountId of " a1 " with "c9" gives
         * "ai_chat_conversation_v1:a1:c9", and a blank part gives null.
         */
        internal fun scopedConversationKey(accountId: String?, conversationId: String): String? {
            val account = accountId?.trim()?.takeIf(String::isNotEmpty) ?: return null
            val conversation = conversationId.trim().takeIf(String::isNotEmpty) ?: return null
            return "$STORE_KEY:$account:$conversation"
        }

        /**
         * Same shape as the conversation key, under a separate prefix. "a1" with "s1" gives
         * "ai_chat_canonical_private_v2:a1:s1".
         */
        internal fun scopedCanonicalPrivateKey(accountId: String?, spaceId: String): String? {
            val account = accountId?.trim()?.takeIf(String::isNotEmpty) ?: return null
            val space = spaceId.trim().takeIf(String::isNotEmpty) ?: return null
            return "$CANONICAL_PRIVATE_STORE_KEY:$account:$space"
        }
    }
}
