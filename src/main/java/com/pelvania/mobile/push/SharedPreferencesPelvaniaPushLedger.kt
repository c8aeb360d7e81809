/*
 * Keeps a push-notification ledger in SharedPreferences by wrapping an in-memory state machine
 * that holds entries and resolution tombstones. Every mutating call runs under one lock through
 * transact. It snapshots the delegate, applies the change, rewrites all stored keys, and rolls the
 * delegate back if the commit fails. Each operation has a plain form returning only the value and
 * a Durably form that also reports whether the write committed. Reads go straight to the delegate
 * under the same lock, and construction reloads stored records before any call can run.
 */
package com.pelvania.mobile.push

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class SharedPreferencesPelvaniaPushLedger(
    private val preferences: SharedPreferences,
) : PelvaniaPushLedgerPort {
    /**
     * The delegate holds the live state; preferences are a mirror rewritten in full after each
     * change.
     */
    private val delegate = PelvaniaPushLedgerStateMachine()
    private val lock = Any()
    /**
     * Holds the outcome of the last commit and is read by isDurable without taking the lock. It
     * starts true, so it reports durable until a write has actually failed.
     */
    @Volatile
    private var durable = true

    init {
        // Loading in init means the delegate reflects stored records before the first call;
        // restore only reads and never calls persist.
        restore()
    }

    /**
     * An admission whose write did not commit always becomes PelvaniaPushLedgerAdmission(false).
     * The other plain variants return the block's value even when the write failed and the
     * in-memory state was rolled back.
     */
    override fun begin(
        accountId: String,
        identity: String,
        notificationId: Int,
        groupKey: String,
        contentId: String?,
        occurredAt: String?,
        resolvesClearIdentity: String?,
        aggregateVersion: Long,
        aggregateIdentity: String?,
        sessionId: String?,
        launchTokenIdentity: String?,
    ): PelvaniaPushLedgerAdmission = beginDurably(
        accountId,
        identity,
        notificationId,
        groupKey,
        contentId,
        occurredAt,
        resolvesClearIdentity,
        aggregateVersion,
        aggregateIdentity,
        sessionId,
        launchTokenIdentity,
    ).let { if (it.durable) it.value else PelvaniaPushLedgerAdmission(false) }

    /**
     * The commit flag from transact is passed through unchanged; when it is false the delegate is
     * already back at its pre-call snapshot.
     */
    override fun beginDurably(
        accountId: String,
        identity: String,
        notificationId: Int,
        groupKey: String,
        contentId: String?,
        occurredAt: String?,
        resolvesClearIdentity: String?,
        aggregateVersion: Long,
        aggregateIdentity: String?,
        sessionId: String?,
        launchTokenIdentity: String?,
    ): PelvaniaPushLedgerTransition<PelvaniaPushLedgerAdmission> =
        transact { delegate.begin(accountId, identity, notificationId, groupKey, contentId, occurredAt, resolvesClearIdentity, aggregateVersion, aggregateIdentity, sessionId, launchTokenIdentity) }

    /**
     * Dropping the flag means a caller cannot tell a rolled-back mark from one that was kept.
     */
    override fun markPresented(
        accountId: String,
        identity: String,
    ) = markPresentedDurably(accountId, identity).value

    override fun markOsPosted(
        accountId: String,
        identity: String,
    ) = markOsPostedDurably(accountId, identity).value

    override fun markOsPostedDurably(
        accountId: String,
        identity: String,
    ): PelvaniaPushLedgerTransition<Unit> = update { delegate.markOsPosted(accountId, identity) }

    override fun markPresentedDurably(
        accountId: String,
        identity: String,
    ): PelvaniaPushLedgerTransition<Unit> = update { delegate.markPresented(accountId, identity) }

    override fun markPostFailed(
        accountId: String,
        identity: String,
    ) = markPostFailedDurably(accountId, identity).value

    override fun markPostFailedDurably(
        accountId: String,
        identity: String,
    ): PelvaniaPushLedgerTransition<Unit> = update { delegate.markPostFailed(accountId, identity) }

    override fun markSuppressed(
        accountId: String,
        identity: String,
    ) = markSuppressedDurably(accountId, identity).value

    override fun markSuppressedDurably(
        accountId: String,
        identity: String,
    ): PelvaniaPushLedgerTransition<Unit> = update { delegate.markSuppressed(accountId, identity) }

    override fun consume(
        accountId: String,
        identity: String,
    ): PelvaniaPushLedgerEntry? = consumeDurably(accountId, identity).value

    override fun consumeDurably(
        accountId: String,
        identity: String,
    ): PelvaniaPushLedgerTransition<PelvaniaPushLedgerEntry?> =
        transact { delegate.consume(accountId, identity) }

    override fun consumeContent(
        accountId: String,
        contentId: String,
    ): List<PelvaniaPushLedgerEntry> = consumeContentDurably(accountId, contentId).value

    override fun consumeContentDurably(
        accountId: String,
        contentId: String,
    ): PelvaniaPushLedgerTransition<List<PelvaniaPushLedgerEntry>> =
        transact { delegate.consumeContent(accountId, contentId) }

    override fun clearAccount(accountId: String): List<PelvaniaPushLedgerEntry> = clearAccountDurably(accountId).value
    override fun clearAccountDurably(accountId: String): PelvaniaPushLedgerTransition<List<PelvaniaPushLedgerEntry>> =
        transact { delegate.clearAccount(accountId) }

    override fun clearSession(
        accountId: String,
        sessionId: String,
    ): List<PelvaniaPushLedgerEntry> = clearSessionDurably(accountId, sessionId).value
    override fun clearSessionDurably(
        accountId: String,
        sessionId: String,
    ): PelvaniaPushLedgerTransition<List<PelvaniaPushLedgerEntry>> =
        transact { delegate.clearSession(accountId, sessionId) }

    override fun clearGroup(
        accountId: String,
        groupKey: String,
    ): List<PelvaniaPushLedgerEntry> = clearGroupDurably(accountId, groupKey).value

    override fun clearGroupDurably(
        accountId: String,
        groupKey: String,
    ): PelvaniaPushLedgerTransition<List<PelvaniaPushLedgerEntry>> =
        transact { delegate.clearGroup(accountId, groupKey) }

    /**
     * Reads take the same lock, so they never see a state between a block and its rollback.
     */
    override fun accountIds(): Set<String> = synchronized(lock) { delegate.accountIds() }

    override fun isTerminal(
        accountId: String,
        identity: String,
    ): Boolean = synchronized(lock) { delegate.isTerminal(accountId, identity) }

    override fun entries(accountId: String): List<PelvaniaPushLedgerEntry> = synchronized(lock) {
        delegate.entries(accountId)
    }

    /**
     * Gives the mark methods the same snapshot, persist and rollback path as the methods that
     * return values.
     */
    private fun update(block: () -> Unit) = transact {
        block()
    }

    // Applies the block and persists; restores the in-memory state if the write fails.
    private fun <T> transact(block: () -> T): PelvaniaPushLedgerTransition<T> = synchronized(lock) {
        // Both collections are snapshotted because a single operation may change entries,
        // tombstones or both.
        val beforeEntries = delegate.allEntries()
        val beforeTombstones = delegate.allResolutionTombstones()
        val value = block()
        // Persist runs even when the block changed nothing, so every call rewrites the whole
        // stored set.
        val committed = persist()
        if (!committed) {
            delegate.replaceEntries(beforeEntries)
            delegate.replaceResolutionTombstones(beforeTombstones)
        }
        PelvaniaPushLedgerTransition(value, committed)
    }

    private fun restore() {
        synchronized(lock) {
            preferences.all.keys
                .filter { it.startsWith(KEY_PREFIX) }
                .forEach { key ->
                    val raw = preferences.getString(key, null) ?: return@forEach
                    // The limit keeps at most 13 fields. A record with only 7 fields gets defaults
                    // further on: aggregate version 1, null optional strings, failure count 0 and
                    // retry time 0.
                    val fields = raw.split(FIELD_SEPARATOR, limit = 13)
                    // Records with fewer than 7 fields are skipped silently rather than failing
                    // the whole load.
                    if (fields.size !in 7..13) return@forEach
                    val notificationId = fields[2].toIntOrNull() ?: return@forEach
                    // An unknown state name makes valueOf throw; runCatching turns that into a
                    // skipped record.
                    val state = runCatching { PelvaniaPushLedgerState.valueOf(fields[6]) }.getOrNull() ?: return@forEach
                    // Empty strings map back to null, mirroring orEmpty in encode. A stored
                    // version of "0" or "-3" fails takeIf and becomes 1, and a failure count of
                    // "-2" is coerced to 0.
                    val entry = PelvaniaPushLedgerEntry(fields[0], fields[1], notificationId, fields[3], fields[4].ifEmpty { null }, fields[5].ifEmpty { null }, state, fields.getOrNull(7)?.toLongOrNull()?.takeIf { it > 0L } ?: 1L, fields.getOrNull(8)?.ifEmpty { null }, fields.getOrNull(9)?.ifEmpty { null }, fields.getOrNull(10)?.ifEmpty { null }, fields.getOrNull(11)?.toIntOrNull()?.coerceAtLeast(0) ?: 0, fields.getOrNull(12)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L)
                    delegate.restoreEntry(entry)
                }
            preferences.all.keys
                .filter { it.startsWith(TOMBSTONE_KEY_PREFIX) }
                .forEach { key ->
                    val raw = preferences.getString(key, null) ?: return@forEach
                    // With a limit of 2, any later separators stay inside the identity.
                    val fields = raw.split(FIELD_SEPARATOR, limit = 2)
                    if (fields.size != 2) return@forEach
                    val tombstone = PelvaniaPushResolutionTombstone(
                        fields[0].trim().ifEmpty { return@forEach },
                        fields[1].ifEmpty { return@forEach },
                    )
                    delegate.restoreResolutionTombstone(tombstone)
                }
        }
    }

    /**
     * Removals and puts share one editor, so a single commit swaps the old stored set for the
     * current one. Records deleted in memory disappear from storage.
     */
    private fun persist(): Boolean {
        // At commit, SharedPreferences applies all removals before any puts, so a key that is
        // removed and then re-put survives.
        val editor = preferences.edit()
        preferences.all.keys
            .filter { it.startsWith(KEY_PREFIX) }
            .forEach(editor::remove)
        preferences.all.keys
            .filter { it.startsWith(TOMBSTONE_KEY_PREFIX) }
            .forEach(editor::remove)
        delegate.allEntries().forEach { entry ->
            editor.putString(storageKey(entry), encode(entry))
        }
        delegate.allResolutionTombstones().forEach { tombstone ->
            editor.putString(tombstoneStorageKey(tombstone), encode(tombstone))
        }
        // Commit is synchronous and returns false when the write fails, which is what triggers the
        // rollback in transact.
        durable = editor.commit()
        return durable
    }

    override val isDurable: Boolean get() = durable

    /**
     * Account and identity are joined with NUL and hashed into a 64-character hex key. The same
     * pair always maps to the same key, so only one stored record per pair can exist.
     */
    private fun storageKey(entry: PelvaniaPushLedgerEntry): String =
        KEY_PREFIX + digest("${entry.accountId}\u0000${entry.identity}")

    private fun tombstoneStorageKey(tombstone: PelvaniaPushResolutionTombstone): String =
        TOMBSTONE_KEY_PREFIX + digest("${tombstone.accountId}\u0000${tombstone.identity}")

    /**
     * Field order must match the indices restore reads, 0 through 12; nulls are written as empty
     * strings.
     */
    private fun encode(entry: PelvaniaPushLedgerEntry): String =
        listOf(entry.accountId, entry.identity, entry.notificationId.toString(), entry.groupKey, entry.contentId.orEmpty(), entry.occurredAt.orEmpty(), entry.state.name, entry.aggregateVersion.toString(), entry.aggregateIdentity.orEmpty(), entry.sessionId.orEmpty(), entry.launchTokenIdentity.orEmpty(), entry.postFailureCount.toString(), entry.postRetryUntilEpochMs.toString()).joinToString(FIELD_SEPARATOR)

    private fun encode(tombstone: PelvaniaPushResolutionTombstone): String =
        listOf(tombstone.accountId, tombstone.identity).joinToString(FIELD_SEPARATOR)

    companion object {
        // The two prefixes differ after "pelvania_push_ledger" (':' versus '_'), so neither filter
        // matches the other's keys.
        private const val KEY_PREFIX = "pelvania_push_ledger:"
        private const val TOMBSTONE_KEY_PREFIX = "pelvania_push_ledger_resolution:"
        private const val FIELD_SEPARATOR = "\u001F"

        // Uses the application context and a private preferences file.
        fun fromContext(context: Context): SharedPreferencesPelvaniaPushLedger =
            SharedPreferencesPelvaniaPushLedger(
                context.applicationContext.getSharedPreferences("pelvania_push_ledger", Context.MODE_PRIVATE),
            )

        private fun digest(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex digits; a negative byte such
            // as -1 formats as "ff".
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
