/*
 * Stores one chat snapshot per account in shared preferences, under a key built from the current
 * account id. read and save find the account through accountIdReader. Without an account, reads
 * return an empty snapshot and writes are dropped. Serializer flattens the snapshot's lists into
 * count fields plus indexed keys. clear wipes the mirrors of every account.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.session.SessionMirrorStore

class ChatMirrorStore(
    private val preferences: SharedPreferences,
    private val accountIdReader: () -> String? = { null },
    private val serializer: Serializer = Serializer(),
) {
    fun read(): ChatMirrorSnapshot = readForAccount(accountIdReader())

    // A missing or blank account, an absent entry and unparseable JSON all end in an empty
    // ChatMirrorSnapshot, so callers cannot tell these cases apart.
    internal fun readForAccount(accountId: String?): ChatMirrorSnapshot {
        val key = scopedMirrorKey(accountId) ?: return ChatMirrorSnapshot()
        val raw = preferences.getString(key, null) ?: return ChatMirrorSnapshot()
        val parsed = serializer.fromJson(raw)
        return parsed ?: ChatMirrorSnapshot()
    }

    fun save(value: ChatMirrorSnapshot) {
        saveForAccount(accountIdReader(), value)
    }

    // Writes only while the account the caller captured still matches the live account, so a
    // snapshot built for one user is not stored under another after a switch. save() reads the
    // account twice, so a switch between the two reads drops the write. The same edit also deletes
    // the unscoped key.
    internal fun saveForAccount(expectedAccountId: String?, value: ChatMirrorSnapshot) {
        val expected = expectedAccountId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val current = accountIdReader()?.trim()?.takeIf { it.isNotEmpty() }
        if (current != expected) return
        val key = scopedMirrorKey(expected) ?: return
        preferences.edit()
            .remove(MIRROR_KEY)
            .putString(key, serializer.toJson(value))
            .apply()
    }

    // Removes the unscoped key and every account-scoped key, such as chat_mirror_v1:abc and
    // chat_mirror_v1:xyz, in one asynchronous apply.
    fun clear() {
        val editor = preferences.edit()
        preferences.all.keys
            .filter { it == MIRROR_KEY || it.startsWith("$MIRROR_KEY:") }
            .forEach(editor::remove)
        editor.apply()
    }

    class Serializer {
        /**
         * Lists are written as a count plus one key per index, so two messages become
         * messageJsonItemsCount 2, messageJsonItem0 and messageJsonItem1.
         */
        fun toJson(value: ChatMirrorSnapshot): String =
            simpleJsonObject(
                "threadId" to simpleJsonString(value.threadId),
                "nextCursor" to value.nextCursor?.let(::simpleJsonString),
                MESSAGE_COUNT_KEY to value.messageJsonItems.size.toString(),
                HIDDEN_KEY_COUNT to value.hiddenMessageKeys.size.toString(),
                *value.messageJsonItems.mapIndexed { index, item ->
                    messageItemKey(index) to simpleJsonString(item)
                }.toTypedArray(),
                *value.hiddenMessageKeys.mapIndexed { index, key ->
                    hiddenMessageKey(index) to simpleJsonString(key)
                }.toTypedArray(),
            )

        fun fromJson(raw: String): ChatMirrorSnapshot? =
            try {
                SimpleJsonObject.parse(raw).let { json ->
                    ChatMirrorSnapshot(
                        threadId = json.string("threadId").orEmpty(),
                        nextCursor = json.string("nextCursor"),
                        messageJsonItems = readMessageItems(json),
                        hiddenMessageKeys = readHiddenMessageKeys(json),
                    )
                }
            } catch (e: Exception) {
                null
            }

        /**
         * A negative count reads as zero. Indices whose entry is missing are skipped, so the
         * result can be shorter than the stored count.
         */
        private fun readMessageItems(json: SimpleJsonObject): List<String> {
            val count = json.long(MESSAGE_COUNT_KEY, 0).coerceAtLeast(0).toInt()
            return buildList {
                for (index in 0 until count) {
                    json.string(messageItemKey(index))?.let(::add)
                }
            }
        }

        private fun messageItemKey(index: Int): String = "messageJsonItem$index"

        /**
         * Uses the same scheme as readMessageItems, but each entry is trimmed and blank entries
         * are dropped.
         */
        private fun readHiddenMessageKeys(json: SimpleJsonObject): List<String> {
            val count = json.long(HIDDEN_KEY_COUNT, 0).coerceAtLeast(0).toInt()
            return buildList {
                for (index in 0 until count) {
                    json.string(hiddenMessageKey(index))
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(::add)
                }
            }
        }

        private fun hiddenMessageKey(index: Int): String = "hiddenMessageKey$index"

        companion object {
            private const val MESSAGE_COUNT_KEY = "messageJsonItemsCount"
            private const val HIDDEN_KEY_COUNT = "hiddenMessageKeysCount"
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        private const val MIRROR_KEY = "chat_mirror_v1"

        /**
         * The id is trimmed, so " abc " maps to chat_mirror_v1:abc. A null or blank id gives null,
         * which callers treat as no account.
         */
        internal fun scopedMirrorKey(accountId: String?): String? {
            val normalized = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return "$MIRROR_KEY:$normalized"
        }

        /**
         * The account id is read again from the session mirror on every read and save, not
         * captured once here.
         */
        fun fromContext(context: Context): ChatMirrorStore {
            val appContext = context.applicationContext
            val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val sessionMirrorStore = SessionMirrorStore.fromContext(appContext)
            return ChatMirrorStore(
                preferences = preferences,
                accountIdReader = { readAccountId(sessionMirrorStore) },
            )
        }

        /**
         * A missing session, malformed session JSON or an absent accountId all yield null.
         */
        private fun readAccountId(sessionMirrorStore: SessionMirrorStore): String? =
            sessionMirrorStore.read()?.authSessionJson?.let { serializedSession ->
                runCatching { SimpleJsonObject.parse(serializedSession).string("accountId") }.getOrNull()
            }
    }
}
