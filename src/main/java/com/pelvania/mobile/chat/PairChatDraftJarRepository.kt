/*
 * Keeps a day-long, newest-first list of stashed chat draft texts, storing them only through
 * injected read and save functions. Every public call reads through pruning and saves its result,
 * so expired entries disappear lazily. When either scoped function is supplied, the plain read and
 * save functions are bypassed and each call is routed by a normalized scope.
 */
package com.pelvania.mobile.chat

import android.content.Context
import java.util.UUID

class PairChatDraftJarRepository(
    private val readEntries: () -> List<PairChatDraftJarEntry> = { emptyList() },
    private val saveEntries: (List<PairChatDraftJarEntry>) -> Unit = {},
    private val idFactory: () -> String = { "draft-jar-${UUID.randomUUID()}" },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val scopedReadEntries: ((PairChatDraftJarScope) -> List<PairChatDraftJarEntry>)? = null,
    private val scopedSaveEntries: ((PairChatDraftJarScope, List<PairChatDraftJarEntry>) -> Unit)? = null,
    private val requireScope: Boolean = false,
) {
    // The pruned list is written back only when it differs by equality from what was stored, so an
    // unchanged jar triggers no save.
    fun readEntries(scope: PairChatDraftJarScope? = null): List<PairChatDraftJarEntry> {
        val stored = readEntriesFor(scope)
        return pruneEntries(stored).also { pruned ->
            if (pruned != stored) {
                saveEntriesFor(scope, pruned)
            }
        }
    }

    fun stash(text: String, scope: PairChatDraftJarScope? = null): List<PairChatDraftJarEntry> {
        val trimmed = text.trim()
        // Blank input stores nothing but still returns the current pruned list.
        if (trimmed.isEmpty()) return readEntries(scope)

        // A blank id from the factory falls back to a random one, because pruning would otherwise
        // drop the new entry at once.
        val entry = PairChatDraftJarEntry(
            id = idFactory().trim().ifEmpty { "draft-jar-${UUID.randomUUID()}" },
            text = trimmed,
            createdAtEpochMs = clock(),
        )
        // Pruning sorts by creation time, so the new entry ends up first only if the clock has not
        // gone backwards.
        return pruneEntries(listOf(entry) + readEntries(scope)).also { entries ->
            saveEntriesFor(scope, entries)
        }
    }

    fun consume(entryId: String, scope: PairChatDraftJarScope? = null): PairChatDraftJarConsumeResult {
        val targetId = entryId.trim()
        val entries = readEntries(scope)
        // With duplicate ids, only the first match is returned, but every entry with that id is
        // removed; the list is saved even when nothing matched.
        val consumed = entries.firstOrNull { it.id == targetId }
        val remaining = entries.filterNot { it.id == targetId }
        saveEntriesFor(scope, remaining)
        return PairChatDraftJarConsumeResult(entry = consumed, entries = remaining)
    }

    fun delete(entryId: String, scope: PairChatDraftJarScope? = null): List<PairChatDraftJarEntry> {
        val targetId = entryId.trim()
        val remaining = readEntries(scope).filterNot { it.id == targetId }
        saveEntriesFor(scope, remaining)
        return remaining
    }

    // For example, "  hi  " trims to length 2 and passes, while 81 non-space characters fail.
    fun canTransform(text: String): Boolean {
        val trimmed = text.trim()
        return trimmed.isNotEmpty() && trimmed.length <= TRANSFORM_MAX_LENGTH
    }

    // An entry survives only while createdAt + 86,400,000 exceeds now; one created at 1,000 is
    // gone once the clock reaches 86,401,000.
    private fun pruneEntries(entries: List<PairChatDraftJarEntry>): List<PairChatDraftJarEntry> {
        val now = clock()
        return entries
            .filter { entry ->
                entry.id.isNotBlank() &&
                    entry.text.isNotBlank() &&
                    entry.createdAtEpochMs >= 0L &&
                    entry.createdAtEpochMs + RETENTION_MS > now
            }
            .sortedByDescending { it.createdAtEpochMs }
    }

    private fun readEntriesFor(scope: PairChatDraftJarScope?): List<PairChatDraftJarEntry> {
        // With no scoped function set, the scope argument is ignored entirely.
        if (scopedReadEntries == null && scopedSaveEntries == null) return readEntries.invoke()
        val normalized = normalizeScope(scope) ?: return emptyList()
        return scopedReadEntries?.invoke(normalized) ?: emptyList()
    }

    private fun saveEntriesFor(scope: PairChatDraftJarScope?, entries: List<PairChatDraftJarEntry>) {
        if (scopedReadEntries == null && scopedSaveEntries == null) {
            saveEntries(entries)
            return
        }
        val normalized = normalizeScope(scope) ?: return
        scopedSaveEntries?.invoke(normalized, entries)
    }

    private fun normalizeScope(scope: PairChatDraftJarScope?): PairChatDraftJarScope? {
        if (scopedReadEntries == null && scopedSaveEntries == null) return scope
        // normalized() throws IllegalStateException for a blank account or thread id, so only a
        // null scope is silently skipped.
        if (scope == null && requireScope) return null
        return scope?.normalized()
    }

    companion object {
        const val RETENTION_MS = 24L * 60L * 60L * 1000L
        const val TRANSFORM_MAX_LENGTH = 80

        /**
         * With requireScope set, calls without a scope read an empty list and save nothing.
         */
        fun fromContext(context: Context): PairChatDraftJarRepository {
            val store = PairChatDraftJarStore.fromContext(context.applicationContext)
            return PairChatDraftJarRepository(
                scopedReadEntries = store::read,
                scopedSaveEntries = store::save,
                requireScope = true,
            )
        }
    }
}
