/*
 * Stores lists of pair-chat draft jar entries in SharedPreferences, one string value per scope,
 * under a key made from the SHA-256 hex digest of the scope's normalized stable identity. read,
 * save and clear all go through keyFor. The nested Serializer flattens a list into one JSON object
 * holding a count plus indexed id, text and timestamp fields, and reads it back. read returns an
 * empty list when the key is absent or parsing fails. clearAll removes every scoped key and the
 * older unscoped key.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.security.MessageDigest

class PairChatDraftJarStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer()
) {
    fun read(scope: PairChatDraftJarScope): List<PairChatDraftJarEntry> {
        val raw = preferences.getString(keyFor(scope), null) ?: return emptyList()
        return serializer.fromJson(raw) ?: emptyList()
    }

    fun save(scope: PairChatDraftJarScope, value: List<PairChatDraftJarEntry>) {
        preferences.edit().putString(keyFor(scope), serializer.toJson(value)).apply()
    }

    fun clear(scope: PairChatDraftJarScope) {
        preferences.edit().remove(keyFor(scope)).apply()
    }

    fun clearLegacyUnscoped() {
        preferences.edit().remove(LEGACY_DRAFT_JAR_KEY).apply()
    }

    fun clearAll() {
        val editor = preferences.edit()
        // Matching keys are gathered first and removed through one editor, so a single apply
        // writes every removal while other keys in the same file stay untouched.
        preferences.all.keys
            .filter { key -> key == LEGACY_DRAFT_JAR_KEY || key.startsWith(DRAFT_JAR_KEY_PREFIX) }
            .forEach { key -> editor.remove(key) }
        editor.apply()
    }

    class Serializer {
        fun toJson(value: List<PairChatDraftJarEntry>): String {
            val entries = buildList {
                // count comes first so fromJson knows how many indexed entries to look for; for
                // example, two entries give count plus entryId0 through entryCreatedAt1, seven
                // pairs in all.
                add("count" to value.size.toString())
                value.forEachIndexed { index, entry ->
                    add("entryId$index" to simpleJsonString(entry.id))
                    add("entryText$index" to simpleJsonString(entry.text))
                    add("entryCreatedAt$index" to entry.createdAtEpochMs.toString())
                }
            }
            return simpleJsonObject(*entries.toTypedArray())
        }

        fun fromJson(raw: String): List<PairChatDraftJarEntry>? {
            return try {
                val json = SimpleJsonObject.parse(raw)
                // A missing or negative count yields zero entries.
                val count = json.long("count", 0L).coerceAtLeast(0L).toInt()
                (0 until count).mapNotNull { index ->
                    val id = json.string("entryId$index")?.trim().orEmpty()
                    val text = json.string("entryText$index")?.trim().orEmpty()
                    val createdAt = json.long("entryCreatedAt$index", -1L)
                    // An entry with a blank id or text after trimming, or a missing or negative
                    // timestamp (missing reads as -1), is dropped without failing the rest of the
                    // list.
                    if (id.isEmpty() || text.isEmpty() || createdAt < 0L) {
                        null
                    } else {
                        PairChatDraftJarEntry(
                            id = id,
                            text = text,
                            createdAtEpochMs = createdAt
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception while parsing makes the result null, which read turns into an
                // empty list.
                null
            }
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        private const val DRAFT_JAR_KEY_PREFIX = "pair_chat_draft_jar_v2_"
        private const val LEGACY_DRAFT_JAR_KEY = "pair_chat_draft_jar_v1"

        /**
         * The application context is used so the store keeps no reference to a shorter-lived
         * context.
         */
        fun fromContext(context: Context): PairChatDraftJarStore {
            return PairChatDraftJarStore(
                context.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                )
            )
        }

        private fun keyFor(scope: PairChatDraftJarScope): String {
            // Scopes that normalize to the same identity share one key.
            val normalized = scope.normalized()
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(normalized.stableIdentity.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex digits, so the key is the
            // prefix plus 64 characters.
            return DRAFT_JAR_KEY_PREFIX + digest.joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
        }
    }
}
