/*
 * Keeps an in-memory ledger of push notifications keyed by account and identity, and moves each
 * entry between states such as POST_PENDING, OS_POSTED, OS_POST_FAILED, PRESENTED, CONSUMED and
 * DISMISSED. All reads and writes run under one lock. begin decides admission from resolution
 * tombstones, the stored entry's state and version, and the newest version in the same aggregate.
 * It then writes a POST_PENDING entry, may resolve and tombstone another identity, and dismisses
 * overflow in the group. The mark, consume and clear methods act only on entries already stored,
 * so an identity must pass through begin or a restore before they have any effect.
 */
package com.pelvania.mobile.push

class PelvaniaPushLedgerStateMachine : PelvaniaPushLedgerPort {

    /**
     * Guards both maps; every public and internal accessor synchronizes on it, so each call sees
     * and leaves a consistent pair of maps.
     */
    private val lock = Any()
    /**
     * Keyed by key(account, identity). Overwriting a key keeps its original insertion position, so
     * filters and snapshots return entries in first-admission order.
     */
    private val entries = LinkedHashMap<String, PelvaniaPushLedgerEntry>()
    /**
     * Holds identities named as resolvesClearIdentity by an earlier begin. While an identity is
     * present here, begin refuses it. Within this class only replaceResolutionTombstones removes
     * anything.
     */
    private val resolutionTombstones = LinkedHashMap<String, PelvaniaPushResolutionTombstone>()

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
        launchTokenIdentity: String?
    ): PelvaniaPushLedgerAdmission {
        // A blank account or identity after trimming is refused before the lock is taken, so no
        // state changes.
        val normalizedAccount = accountId.trim()
        val normalizedIdentity = identity.trim()
        if (normalizedAccount.isEmpty() || normalizedIdentity.isEmpty()) {
            return PelvaniaPushLedgerAdmission(admitted = false)
        }
        // Non-positive versions count as 1, so 0 and -5 both become 1.
        val version = aggregateVersion.takeIf { it > 0 } ?: 1L
        val normalizedAggregate = aggregateIdentity?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedSession = sessionId?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedLaunchToken = launchTokenIdentity?.trim()?.takeIf { it.isNotEmpty() }
        // Drops a self-reference; otherwise the identity would be tombstoned by its own admission
        // and refused on every later begin.
        val normalizedResolves = resolvesClearIdentity?.trim()
            ?.takeIf { it.isNotEmpty() && it != normalizedIdentity }
        synchronized(lock) {
            // The key lowercases only the account, so identity matching here and in entries stays
            // case-sensitive.
            val tombstoneKey = key(normalizedAccount, normalizedIdentity)
            if (resolutionTombstones.containsKey(tombstoneKey)) {
                return PelvaniaPushLedgerAdmission(admitted = false)
            }
            val existing = entries[key(normalizedAccount, normalizedIdentity)]
            // True for any non-terminal entry, whatever its state, when a strictly higher version
            // arrives. For example, an OS_POSTED entry at version 2 meeting version 3 is treated
            // as POST_PENDING with failure counters reset.
            val newerVersionForExpiredPresented =
                existing != null && version > existing.aggregateVersion &&
                    !existing.state.isTerminal()
            // A failed post is only retried when no newer version supersedes it.
            val failedPost = existing?.takeIf {
                !newerVersionForExpiredPresented && it.state == PelvaniaPushLedgerState.OS_POST_FAILED
            }
            // The retry budget ends after three recorded failures or once the deadline set by
            // markPostFailed has passed. For example, a fourth begin after failures one to three
            // meets count 3 and expires the entry.
            val failedPostExhausted = failedPost?.let {
                it.postFailureCount >= 3 || it.postRetryUntilEpochMs <= System.currentTimeMillis()
            } ?: false
            if (failedPost != null && failedPostExhausted) {
                entries[key(normalizedAccount, normalizedIdentity)] =
                    failedPost.copy(state = PelvaniaPushLedgerState.EXPIRED)
                return PelvaniaPushLedgerAdmission(admitted = false)
            }
            val normalizedExisting = when {
                // This reset copy is only local; the entry written at the end of begin replaces
                // the stored one.
                newerVersionForExpiredPresented -> existing?.copy(
                    state = PelvaniaPushLedgerState.POST_PENDING,
                    postFailureCount = 0,
                    postRetryUntilEpochMs = 0
                )
                failedPost != null -> {
                    // The POST_PENDING copy is stored immediately, so it stays even if a later
                    // check in this method refuses admission.
                    val pending = failedPost.copy(state = PelvaniaPushLedgerState.POST_PENDING)
                    entries[key(normalizedAccount, normalizedIdentity)] = pending
                    pending
                }
                else -> existing
            }
            // A repeat of a version already posted to the OS is refused.
            if (normalizedExisting?.state == PelvaniaPushLedgerState.OS_POSTED &&
                version == normalizedExisting.aggregateVersion
            ) {
                return PelvaniaPushLedgerAdmission(admitted = false)
            }
            if (normalizedExisting != null) {
                // Terminal entries are never reopened, and an older version never replaces a newer
                // one.
                if (normalizedExisting.state.isTerminal() ||
                    version < normalizedExisting.aggregateVersion
                ) {
                    return PelvaniaPushLedgerAdmission(admitted = false)
                }
                if (normalizedExisting.state == PelvaniaPushLedgerState.PRESENTED &&
                    version == normalizedExisting.aggregateVersion
                ) {
                    return PelvaniaPushLedgerAdmission(admitted = false)
                }
            }
            // Within one aggregate only the latest version is admitted, and at equal
            // version only an identity already tracked for that aggregate.
            if (normalizedAggregate != null) {
                // Matches the account case-insensitively and the aggregate exactly, including
                // terminal entries. A consumed or dismissed entry therefore still sets the latest
                // version. With stored versions 2 and 4, version 3 is refused, version 4 under a
                // new identity is refused, and version 5 is admitted.
                val aggregateEntries = entries.values.filter {
                    it.accountId.equals(normalizedAccount, ignoreCase = true) &&
                        it.aggregateIdentity == normalizedAggregate
                }
                val latest = aggregateEntries.maxOfOrNull { it.aggregateVersion }
                if (latest != null && version < latest) {
                    return PelvaniaPushLedgerAdmission(admitted = false)
                }
                if (latest != null && version == latest &&
                    aggregateEntries.none { it.identity == normalizedIdentity }
                ) {
                    return PelvaniaPushLedgerAdmission(admitted = false)
                }
            }
            val resolvedEntries = mutableListOf<PelvaniaPushLedgerEntry>()
            // Only a live entry of the cleared identity turns RESOLVED and is reported; an absent
            // or terminal one is left as is.
            normalizedResolves?.let { clearedIdentity ->
                val clearedKey = key(normalizedAccount, clearedIdentity)
                val cleared = entries[clearedKey]
                if (cleared != null && !cleared.state.isTerminal()) {
                    val resolved = cleared.copy(state = PelvaniaPushLedgerState.RESOLVED)
                    entries[clearedKey] = resolved
                    resolvedEntries += resolved
                }
            }
            // A blank group falls back to "general". A missing launch token inherits the stored
            // one. Failure count and retry deadline carry over unless a newer version reset them,
            // so the retry budget spans repeated begins of one version.
            val entry = PelvaniaPushLedgerEntry(
                accountId = normalizedAccount,
                identity = normalizedIdentity,
                notificationId = notificationId,
                groupKey = groupKey.trim().ifEmpty { "general" },
                contentId = contentId?.trim()?.takeIf { it.isNotEmpty() },
                occurredAt = occurredAt?.trim()?.takeIf { it.isNotEmpty() },
                state = PelvaniaPushLedgerState.POST_PENDING,
                aggregateVersion = version,
                aggregateIdentity = normalizedAggregate,
                sessionId = normalizedSession,
                launchTokenIdentity = normalizedLaunchToken ?: normalizedExisting?.launchTokenIdentity,
                postFailureCount = normalizedExisting?.takeIf { !newerVersionForExpiredPresented }
                    ?.postFailureCount ?: 0,
                postRetryUntilEpochMs = normalizedExisting?.takeIf { !newerVersionForExpiredPresented }
                    ?.postRetryUntilEpochMs ?: 0L
            )
            entries[key(normalizedAccount, normalizedIdentity)] = entry
            // Written even when no entry existed for the cleared identity, so it blocks that
            // identity's future begins.
            normalizedResolves?.let { clearedIdentity ->
                val tombstoneKey = key(normalizedAccount, clearedIdentity)
                resolutionTombstones[tombstoneKey] = PelvaniaPushResolutionTombstone(
                    accountId = normalizedAccount,
                    identity = clearedIdentity
                )
            }
            // The just-admitted identity is excluded from eviction; evictions normalizes the raw
            // group key the same way the entry did.
            val evicted = evictions(normalizedAccount, groupKey, normalizedIdentity)
            return PelvaniaPushLedgerAdmission(admitted = true, evicted = evicted, resolved = resolvedEntries)
        }
    }

    /**
     * Moves any other non-terminal state, including POST_PENDING and OS_POSTED, to PRESENTED.
     * Failed posts stay failed until begin retries them, and unknown identities are ignored.
     */
    override fun markPresented(accountId: String, identity: String) {
        synchronized(lock) {
            entries[key(accountId, identity)]?.let {
                if (!it.state.isTerminal() &&
                    it.state != PelvaniaPushLedgerState.PRESENTED &&
                    it.state != PelvaniaPushLedgerState.OS_POST_FAILED
                ) {
                    entries[key(accountId, identity)] =
                        it.copy(state = PelvaniaPushLedgerState.PRESENTED)
                }
            }
        }
    }

    /**
     * Only POST_PENDING advances; any other state, including a retried failure that has not passed
     * through begin, is left unchanged.
     */
    override fun markOsPosted(accountId: String, identity: String) {
        synchronized(lock) {
            val existing = entries[key(accountId, identity)] ?: return@synchronized
            if (existing.state == PelvaniaPushLedgerState.OS_POSTED) return@synchronized
            if (existing.state != PelvaniaPushLedgerState.POST_PENDING) return@synchronized
            entries[key(accountId, identity)] =
                existing.copy(state = PelvaniaPushLedgerState.OS_POSTED)
        }
    }

    /**
     * Terminal, presented and posted entries ignore failure reports.
     */
    override fun markPostFailed(accountId: String, identity: String) {
        synchronized(lock) {
            val existing = entries[key(accountId, identity)] ?: return@synchronized
            if (existing.state.isTerminal() ||
                existing.state == PelvaniaPushLedgerState.PRESENTED ||
                existing.state == PelvaniaPushLedgerState.OS_POSTED
            ) {
                return@synchronized
            }
            val now = System.currentTimeMillis()
            // The deadline is set at the first failure and kept while still in the future, so
            // repeated failures do not extend it. A failure at t=1000 sets 31000, one at 20000
            // keeps 31000, and one at 40000 sets 70000.
            val retryUntil = existing.postRetryUntilEpochMs.takeIf { it > now }
                ?: (now + 30_000).coerceAtMost(Long.MAX_VALUE)
            entries[key(accountId, identity)] = existing.copy(
                state = PelvaniaPushLedgerState.OS_POST_FAILED,
                postFailureCount = existing.postFailureCount + 1,
                postRetryUntilEpochMs = retryUntil
            )
        }
    }

    override fun markSuppressed(accountId: String, identity: String) {
        // Goes through updateState, which leaves terminal and PRESENTED entries unchanged.
        updateState(accountId, identity, PelvaniaPushLedgerState.SUPPRESSED)
    }

    /**
     * Returns the entry as it now stands; a terminal entry comes back unchanged, and an unknown
     * identity returns null.
     */
    override fun consume(accountId: String, identity: String): PelvaniaPushLedgerEntry? {
        synchronized(lock) {
            val existing = entries[key(accountId, identity)] ?: return null
            if (!existing.state.isTerminal()) {
                entries[key(accountId, identity)] =
                    existing.copy(state = PelvaniaPushLedgerState.CONSUMED)
            }
            return entries[key(accountId, identity)]
        }
    }

    /**
     * Matches contentId exactly and the account case-insensitively, returning only entries it
     * changed. filter builds a separate list first, so the writes inside map only replace values
     * in the map.
     */
    override fun consumeContent(accountId: String, contentId: String): List<PelvaniaPushLedgerEntry> {
        val normalized = contentId.trim()
        if (normalized.isEmpty()) return emptyList()
        synchronized(lock) {
            return entries.values
                .filter {
                    it.accountId.equals(accountId.trim(), ignoreCase = true) &&
                        it.contentId == normalized &&
                        !it.state.isTerminal()
                }
                .map {
                    val consumed = it.copy(state = PelvaniaPushLedgerState.CONSUMED)
                    entries[key(it.accountId, it.identity)] = consumed
                    consumed
                }
        }
    }

    /**
     * Each clear method dismisses matching non-terminal entries and returns just those.
     */
    override fun clearAccount(accountId: String): List<PelvaniaPushLedgerEntry> {
        val normalized = accountId.trim()
        if (normalized.isEmpty()) return emptyList()
        synchronized(lock) {
            return clearEntries { it.accountId.equals(normalized, ignoreCase = true) }
        }
    }

    /**
     * Entries with no session id also match any session being cleared.
     */
    override fun clearSession(accountId: String, sessionId: String): List<PelvaniaPushLedgerEntry> {
        val normalizedAccount = accountId.trim()
        val normalizedSession = sessionId.trim()
        if (normalizedAccount.isEmpty() || normalizedSession.isEmpty()) return emptyList()
        synchronized(lock) {
            return clearEntries {
                it.accountId.equals(normalizedAccount, ignoreCase = true) &&
                    (it.sessionId == normalizedSession || it.sessionId == null)
            }
        }
    }

    /**
     * Group is compared case-insensitively here, while evictions compares group keys exactly.
     */
    override fun clearGroup(accountId: String, groupKey: String): List<PelvaniaPushLedgerEntry> {
        val normalizedAccount = accountId.trim()
        val normalizedGroup = groupKey.trim()
        if (normalizedAccount.isEmpty() || normalizedGroup.isEmpty()) return emptyList()
        synchronized(lock) {
            return clearEntries {
                it.accountId.equals(normalizedAccount, ignoreCase = true) &&
                    it.groupKey.equals(normalizedGroup, ignoreCase = true)
            }
        }
    }

    /**
     * Includes accounts whose entries are all terminal.
     */
    override fun accountIds(): Set<String> = synchronized(lock) {
        entries.values.map { it.accountId }.toSet()
    }

    override fun isTerminal(accountId: String, identity: String): Boolean =
        synchronized(lock) {
            // An unknown identity reports false rather than terminal.
            entries[key(accountId, identity)]?.state?.isTerminal() ?: false
        }

    override val isDurable: Boolean = true

    override fun entries(accountId: String): List<PelvaniaPushLedgerEntry> = synchronized(lock) {
        entries.values.filter { it.accountId.equals(accountId.trim(), ignoreCase = true) }
    }

    /**
     * Overwrites without any of begin's checks.
     */
    internal fun restoreEntry(entry: PelvaniaPushLedgerEntry) {
        synchronized(lock) {
            entries[key(entry.accountId, entry.identity)] = entry
        }
    }

    internal fun allEntries(): List<PelvaniaPushLedgerEntry> = synchronized(lock) {
        entries.values.toList()
    }

    internal fun allResolutionTombstones(): List<PelvaniaPushResolutionTombstone> =
        synchronized(lock) {
            resolutionTombstones.values.toList()
        }

    /**
     * Drops every current entry before loading the snapshot; a later duplicate key in the snapshot
     * wins.
     */
    internal fun replaceEntries(snapshot: List<PelvaniaPushLedgerEntry>) {
        synchronized(lock) {
            entries.clear()
            snapshot.forEach { entry ->
                entries[key(entry.accountId, entry.identity)] = entry
            }
        }
    }

    internal fun replaceResolutionTombstones(snapshot: List<PelvaniaPushResolutionTombstone>) {
        synchronized(lock) {
            resolutionTombstones.clear()
            snapshot.forEach { tombstone ->
                resolutionTombstones[key(tombstone.accountId, tombstone.identity)] = tombstone
            }
        }
    }

    internal fun restoreResolutionTombstone(tombstone: PelvaniaPushResolutionTombstone) {
        synchronized(lock) {
            resolutionTombstones[key(tombstone.accountId, tombstone.identity)] = tombstone
        }
    }

    /**
     * Shared by markSuppressed; PRESENTED entries and terminal entries are never overwritten.
     */
    private fun updateState(
        accountId: String,
        identity: String,
        state: PelvaniaPushLedgerState
    ) {
        synchronized(lock) {
            val existing = entries[key(accountId, identity)] ?: return@synchronized
            if (!existing.state.isTerminal() &&
                existing.state != PelvaniaPushLedgerState.PRESENTED
            ) {
                entries[key(accountId, identity)] = existing.copy(state = state)
            }
        }
    }

    /**
     * Callers must already hold the lock. The filtered list is built before any write, so
     * replacing values while mapping is safe.
     */
    private fun clearEntries(
        predicate: (PelvaniaPushLedgerEntry) -> Boolean
    ): List<PelvaniaPushLedgerEntry> {
        return entries.values
            .filter { predicate(it) && !it.state.isTerminal() }
            .map {
                val dismissed = it.copy(state = PelvaniaPushLedgerState.DISMISSED)
                entries[key(it.accountId, it.identity)] = dismissed
                dismissed
            }
    }

    // Keeps the nine newest live entries of the group besides the protected one; older ones are dismissed.
    private fun evictions(
        accountId: String,
        groupKey: String,
        protectedIdentity: String
    ): List<PelvaniaPushLedgerEntry> {
        // Normalizes the group the same way begin stores it, so both compare the same key.
        val normalizedGroup = groupKey.trim().ifEmpty { "general" }
        // Candidates are ordered by occurredAt as a string, newest first, with identity breaking
        // ties; a missing occurredAt sorts as empty and falls last. With 11 candidates, drop(9)
        // dismisses the 2 at the end.
        val candidates = entries.values.filter {
            it.accountId.equals(accountId, ignoreCase = true) &&
                it.groupKey == normalizedGroup &&
                it.state.isPresentedOrPending() &&
                it.identity != protectedIdentity
        }.sortedWith(compareByDescending<PelvaniaPushLedgerEntry> { it.occurredAt.orEmpty() }
            .thenByDescending { it.identity })
        val evicted = candidates.drop(9)
        evicted.forEach {
            entries[key(it.accountId, it.identity)] =
                it.copy(state = PelvaniaPushLedgerState.DISMISSED)
        }
        return evicted
    }

    /**
     * The account is trimmed and lowercased but the identity is used verbatim, so "A"/"x" and
     * "a"/"x" share a slot while "x" and "X" do not.
     */
    private fun key(accountId: String, identity: String): String =
        "${accountId.trim().lowercase()}:$identity"
}
