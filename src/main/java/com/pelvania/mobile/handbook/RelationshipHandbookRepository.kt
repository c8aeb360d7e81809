/*
 * Loads, caches and saves a shared relationship handbook for the current relationship space
 * through authorized JSON calls. load fetches the handbook for the server-reported space and
 * parses its pages into a RelationshipHandbookSnapshot. It then merges any pending local snapshot
 * and retries its edits before persisting the result and marking the local scope verified. On
 * IO-caused failures, load falls back to the cached snapshot of the stored space. Each save method
 * first persists an optimistic snapshot flagged as pending, then calls mutateAndReload. That
 * method checks that the session's account and space still match the snapshot, sends a
 * version-guarded PATCH or revision-guarded POST, reloads and persists. Export and promise-echo
 * calls go to an optional contract repository.
 */
package com.pelvania.mobile.handbook

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.SimpleJsonArray
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every remote call goes through an injected function, and the defaults point at apiClient. The
 * default getCurrentSpaceIdCall reads spaceId from /relationship-descriptor and throws when it is
 * absent. A null localStore turns off local persistence, scope marking and the cached fallback.
 * The default currentSpaceIdReader returns null, so space-gated calls fail unless it is replaced.
 * A null contractRepository makes the export and promise-echo methods throw. currentTimeProvider
 * yields epoch milliseconds as a string and is only used as a fallback createdAt for preference
 * entries.
 */
internal class RelationshipHandbookRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = { _ -> },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot? = { _ ->
        null
    },
    private val apiClient: NativeAuthApiClient,
    internal val currentTimeProvider: () -> String = { System.currentTimeMillis().toString() },
    private val getCurrentSpaceIdCall: suspend (NativeAuthSessionSnapshot) -> String = { session ->
        SimpleJsonObject.parse(apiClient.getAuthorizedJson(session, "/relationship-descriptor"))
            .string("spaceId")
            ?: throw IllegalStateException("当前关系空间信息缺少 spaceId。")
    },
    private val getAuthorizedJsonCall: suspend (NativeAuthSessionSnapshot, String) -> String = { session, path ->
        apiClient.getAuthorizedJson(session, path)
    },
    internal val postAuthorizedJsonCall: suspend (NativeAuthSessionSnapshot, String, String) -> String =
        { session, path, body ->
            apiClient.postAuthorizedJson(session, path, body)
        },
    internal val patchAuthorizedJsonCall: suspend (NativeAuthSessionSnapshot, String, String) -> String =
        { session, path, body ->
            apiClient.patchAuthorizedJson(session, path, body)
        },
    internal val localStore: RelationshipHandbookLocalStore? = null,
    private val currentSpaceIdReader: () -> String? = { null },
    private val contractRepository: RelationshipHandbookContractRepository? = null
) {
    companion object {
        /**
         * Builds the production instance from the application context, so no Activity is retained.
         * The contract repository gets its own writer, refresher and fetch wrappers, but they are
         * built over the same sessionStore and apiClient as this repository's, so both sides read
         * and save one session.
         */
        fun fromContext(context: Context): RelationshipHandbookRepository {
            val appContext = context.applicationContext
            val runtimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val apiClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfig.read().apiUrl },
                authorityHostProvider = { runtimeConfig.read().apiAuthorityHost },
                endpointIdProvider = endpointIdStore::ensure,
                debugCaPem = loadBundledDebugCaPem(appContext),
            )
            return RelationshipHandbookRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = SessionSnapshotWriter(sessionStore),
                refreshSessionCall = SessionSnapshotRefresher(apiClient),
                apiClient = apiClient,
                localStore = RelationshipHandbookLocalStore.fromContext(appContext),
                currentSpaceIdReader = ActiveSpaceIdLookup(appContext),
                contractRepository = RelationshipHandbookContractRepository(
                    currentSessionReader = sessionStore::read,
                    sessionSaver = SessionSnapshotWriter(sessionStore),
                    refreshSessionCall = SessionSnapshotRefresher(apiClient),
                    getAuthorizedJsonCall = AuthorizedJsonFetch(apiClient),
                    postAuthorizedJsonCall = { session, path, body, headers ->
                        apiClient.postAuthorizedJson(session, path, body, headers)
                    },
                )
            )
        }

        /**
         * Returns the bytes of the bundled PEM asset, which is handed to the client as debugCaPem.
         * Only a missing asset is mapped to null; any other IO failure while opening or reading
         * still throws. use closes the stream in both cases.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }

    // The refresher lambda turns a null refreshed session into an IllegalArgumentException through
    // requireNotNull. withSessionRefreshRetry therefore sees a failure rather than a null session.
    suspend fun load(): RelationshipHandbookSnapshot {
        return try {
            withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = { session -> requireNotNull(refreshSessionCall(session)) },
                missingSessionMessage = "请先登录后再查看关系手账。"
            ) { session ->
                val remoteSnapshot = loadSnapshot(session)
                // The pending-copy lookup runs only when a store is configured. It is read on the
                // IO dispatcher and kept only if it is flagged hasPendingLocalChanges. A cached
                // copy without pending edits is ignored and the fresh remote snapshot wins.
                val localPendingSnapshot = localStore?.let { store ->
                    withContext(Dispatchers.IO) {
                        loadPendingLocalSnapshot(session, remoteSnapshot)
                    }?.takeIf { it.hasPendingLocalChanges }
                }
                // With pending local edits, those edits are pushed against the just-loaded remote
                // state. retryPendingStructuredChanges never fails the load except on
                // cancellation; otherwise the remote snapshot is used unchanged.
                val snapshot = localPendingSnapshot?.let {
                    retryPendingStructuredChanges(session, remoteSnapshot, it)
                } ?: remoteSnapshot

                // Persisting comes first so the stored copy reflects the returned snapshot.
                // markLocalScopeVerified does nothing unless the snapshot's remoteScopeVerified is
                // true.
                persistLocalSnapshot(snapshot)
                markLocalScopeVerified(snapshot)
                snapshot
            }
        } catch (exception: Exception) {
            // Coroutine cancellation must not be turned into an offline fallback, so it is
            // rethrown before anything else.
            if (exception is CancellationException) {
                throw exception
            }
            // Only failures caused by an IOException somewhere in the cause chain reach the cache
            // fallback. NativeAuthApiException and parse or validation errors propagate unchanged.
            if (!isTransientNetworkOrIoFailure(exception)) {
                throw exception
            }

            // Network or IO failure: fall back to the cached snapshot of the current space.
            val session = currentSessionReader() ?: throw exception
            val spaceId = currentSpaceIdReader()?.trim().orEmpty()
            if (spaceId.isEmpty() || localStore == null) {
                throw exception
            }
            // A null result from the cache also rethrows the original network error, so callers
            // never receive an empty placeholder snapshot.
            withContext(Dispatchers.IO) {
                loadCachedSnapshot(session, spaceId)
            } ?: throw exception
        }
    }

    // The default spaceId is evaluated on each call. requireRemoteSpaceId rejects a null or blank
    // id before the transport check, so a missing space is reported even when no contract
    // repository exists.
    internal suspend fun loadPromiseEcho(
        spaceId: String? = currentSpaceIdReader(),
    ): RelationshipHandbookPromiseEcho {
        val authorizedSpaceId = requireRemoteSpaceId(spaceId, "查看承诺回响")
        val repository = contractRepository
            ?: throw IllegalArgumentException(
                "RelationshipHandbookRepository promise echo transport is not configured"
            )
        return repository.loadPromiseEcho(authorizedSpaceId)
    }

    // Unlike the other delegated calls, this one performs no space-id check here. It throws only
    // when contractRepository is null.
    internal suspend fun decidePromiseProposal(
        proposalId: String,
        decision: RelationshipHandbookPromiseDecision,
    ): RelationshipHandbookPromiseProposal {
        return contractRepository
            ?.decidePromiseProposal(proposalId, decision)
            ?: throw IllegalArgumentException(
                "RelationshipHandbookRepository promise echo transport is not configured"
            )
    }

    // idempotencyKey is forwarded unchanged, including null. The space id forwarded is the trimmed
    // value returned by requireRemoteSpaceId, not the raw argument.
    internal suspend fun createRemoteExport(
        exportScope: RelationshipHandbookExportScope,
        spaceId: String? = currentSpaceIdReader(),
        idempotencyKey: String? = null
    ): RelationshipHandbookExport {
        val authorizedSpaceId = requireRemoteSpaceId(spaceId, "导出关系手账")
        val repository = contractRepository
            ?: throw IllegalArgumentException(
                "RelationshipHandbookRepository export transport is not configured"
            )
        return repository.createExport(
            exportScope = exportScope,
            spaceId = authorizedSpaceId,
            idempotencyKey = idempotencyKey
        )
    }

    // The space always comes from currentSpaceIdReader, so an export can only be fetched within
    // whichever space is currently stored.
    internal suspend fun getRemoteExport(exportId: String): RelationshipHandbookExport {
        val authorizedSpaceId = requireRemoteSpaceId(currentSpaceIdReader(), "查看关系手账导出")
        val repository = contractRepository
            ?: throw IllegalArgumentException(
                "RelationshipHandbookRepository export transport is not configured"
            )
        return repository.getExport(
            exportId = exportId,
            spaceId = authorizedSpaceId
        )
    }

    // The optimistic copy is written locally before any network call, so the edit survives a
    // failed request as pending state that a later load retries. The PATCH is versioned from the
    // original snapshot, and the returned value is the freshly reloaded remote snapshot.
    suspend fun saveManualEntries(
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookManualEntry>,
    ): RelationshipHandbookSnapshot {
        // copy keeps every other section and version of the base snapshot, so only manualEntries
        // and the pending flag differ.
        val optimisticSnapshot = snapshot.copy(
            manualEntries = entries,
            hasPendingLocalChanges = true,
        )
        persistLocalSnapshot(optimisticSnapshot)
        return mutateAndReload(
            missingSessionMessage = "请先登录后再保存关系说明书。",
            snapshot = snapshot,
            optimisticSnapshot = optimisticSnapshot,
        ) { session, baseSnapshot, optimistic ->
            patchManualEntries(session, baseSnapshot, optimistic.manualEntries)
            null
        }
    }

    suspend fun savePreferenceEntries(
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookPreferenceEntry>,
    ): RelationshipHandbookSnapshot {
        // Same flow as saveManualEntries, but only the preference section changes and the
        // preference page version guards the PATCH.
        val optimisticSnapshot = snapshot.copy(
            preferenceEntries = entries,
            hasPendingLocalChanges = true,
        )
        persistLocalSnapshot(optimisticSnapshot)
        return mutateAndReload(
            missingSessionMessage = "请先登录后再保存偏好。",
            snapshot = snapshot,
            optimisticSnapshot = optimisticSnapshot,
        ) { session, baseSnapshot, optimistic ->
            patchPreferenceEntries(session, baseSnapshot, optimistic.preferenceEntries)
            null
        }
    }

    suspend fun saveWishEntries(
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookWishEntry>,
    ): RelationshipHandbookSnapshot {
        // Removed wishes in PENDING_APPROVAL or COMPLETED state get a deletion tombstone; removals
        // in any other state leave none. Example: the old list holds A (PENDING_APPROVAL), B
        // (COMPLETED) and C (another state), and the new list is [C]. A is recorded with
        // WITHDRAW_PROPOSAL and B with CONFIRM_DELETION.
        val remainingEntryIds = entries.map(RelationshipHandbookWishEntry::entryId).toSet()
        val tombstones = snapshot.wishEntries
            .asSequence()
            .filter { it.entryId !in remainingEntryIds }
            .filter {
                it.state == RelationshipHandbookWishState.PENDING_APPROVAL ||
                    it.state == RelationshipHandbookWishState.COMPLETED
            }
            .map { entry ->
                RelationshipHandbookWishDeletionTombstone(
                    entryId = entry.entryId,
                    baseWishVersion = entry.version,
                    basePageVersion = snapshot.wishPageVersion,
                    actorAccountId = snapshot.currentAccountId,
                    requesterAccountId = entry.requestedByAccountId,
                    reason = if (entry.state == RelationshipHandbookWishState.PENDING_APPROVAL) {
                        RelationshipHandbookWishRemovalReason.WITHDRAW_PROPOSAL
                    } else {
                        RelationshipHandbookWishRemovalReason.CONFIRM_DELETION
                    },
                )
            }
            .toList()
        // distinctBy keeps the first tombstone per entryId, so an already-recorded tombstone wins
        // over a new one for the same wish.
        val optimisticSnapshot = snapshot.copy(
            wishEntries = entries,
            wishDeletionTombstones = (snapshot.wishDeletionTombstones + tombstones)
                .distinctBy { it.entryId },
            hasPendingLocalChanges = true,
        )
        persistLocalSnapshot(optimisticSnapshot)
        return mutateAndReload(
            missingSessionMessage = "请先登录后再保存共同愿望。",
            snapshot = snapshot,
            optimisticSnapshot = optimisticSnapshot,
        ) { session, baseSnapshot, optimistic ->
            patchWishEntries(session, baseSnapshot, optimistic.wishEntries)
            null
        }
    }

    // Saves the edited section of the optimistic snapshot against the snapshot it was edited from.
    internal suspend fun saveEntry(
        baseSnapshot: RelationshipHandbookSnapshot,
        optimisticSnapshot: RelationshipHandbookSnapshot,
        kind: RelationshipHandbookEditableKind,
    ): RelationshipHandbookSnapshot = when (kind) {
        // Only the chosen section is taken from optimisticSnapshot. Each save method builds its
        // own optimistic copy from baseSnapshot, so edits to other sections of optimisticSnapshot
        // are not persisted or sent here.
        RelationshipHandbookEditableKind.MANUAL -> saveManualEntries(baseSnapshot, optimisticSnapshot.manualEntries)
        RelationshipHandbookEditableKind.PREFERENCE ->
            savePreferenceEntries(baseSnapshot, optimisticSnapshot.preferenceEntries)
        RelationshipHandbookEditableKind.WISH -> saveWishEntries(baseSnapshot, optimisticSnapshot.wishEntries)
    }

    // Forces the pending flag on, so a later load treats this copy as unsent edits.
    // restoreLocalSnapshot below stores the snapshot with its flag as given.
    internal suspend fun persistOptimisticSnapshot(snapshot: RelationshipHandbookSnapshot) {
        persistLocalSnapshot(snapshot.copy(hasPendingLocalChanges = true))
    }

    internal suspend fun restoreLocalSnapshot(snapshot: RelationshipHandbookSnapshot) {
        persistLocalSnapshot(snapshot)
    }

    // The requested order is stored optimistically as given. postNotePageOrder then normalises it
    // against the base snapshot's known note pages before posting.
    suspend fun reorderNotePages(
        snapshot: RelationshipHandbookSnapshot,
        notePageIdsInOrder: List<String>,
    ): RelationshipHandbookSnapshot {
        val optimisticSnapshot = snapshot.copy(
            notePageIds = notePageIdsInOrder,
            hasPendingLocalChanges = true,
        )
        persistLocalSnapshot(optimisticSnapshot)
        return mutateAndReload(
            missingSessionMessage = "请先登录后再调整手记顺序。",
            snapshot = snapshot,
            optimisticSnapshot = optimisticSnapshot,
        ) { session, baseSnapshot, optimistic ->
            postNotePageOrder(session, baseSnapshot, optimistic.notePageIds)
            null
        }
    }

    // mergePendingRelationshipHandbookSnapshot combines the remote snapshot with the stored
    // pending one. If the merge leaves nothing pending, no request is sent.
    private suspend fun retryPendingStructuredChanges(
        session: NativeAuthSessionSnapshot,
        remoteSnapshot: RelationshipHandbookSnapshot,
        snapshot: RelationshipHandbookSnapshot,
    ): RelationshipHandbookSnapshot {
        val pendingSnapshot = mergePendingRelationshipHandbookSnapshot(remoteSnapshot, snapshot)
        if (!pendingSnapshot.hasPendingLocalChanges) {
            return pendingSnapshot
        }

        // A failed retry keeps the pending local state instead of failing the load.
        return try {
            var hasRemoteChange = false
            // A section is patched only when its page id, title or entries differ from the remote
            // ones. The patch body takes versions from remoteSnapshot, so expectedVersion matches
            // what the server just returned.
            if (
                remoteSnapshot.manualPageId != pendingSnapshot.manualPageId ||
                remoteSnapshot.manualPageTitle != pendingSnapshot.manualPageTitle ||
                remoteSnapshot.manualEntries != pendingSnapshot.manualEntries
            ) {
                // Sections are sent in order manual, preference, wish, then note order. A failure
                // partway leaves earlier patches applied and returns the still-pending snapshot
                // via the catch.
                patchManualEntries(session, remoteSnapshot, pendingSnapshot.manualEntries)
                hasRemoteChange = true
            }
            if (
                remoteSnapshot.preferencePageId != pendingSnapshot.preferencePageId ||
                remoteSnapshot.preferencePageTitle != pendingSnapshot.preferencePageTitle ||
                remoteSnapshot.preferenceEntries != pendingSnapshot.preferenceEntries
            ) {
                patchPreferenceEntries(session, remoteSnapshot, pendingSnapshot.preferenceEntries)
                hasRemoteChange = true
            }
            if (
                remoteSnapshot.wishPageId != pendingSnapshot.wishPageId ||
                remoteSnapshot.wishPageTitle != pendingSnapshot.wishPageTitle ||
                remoteSnapshot.wishEntries != pendingSnapshot.wishEntries
            ) {
                patchWishEntries(session, remoteSnapshot, pendingSnapshot.wishEntries)
                hasRemoteChange = true
            }
            // Note order is compared as a list, so a changed order alone triggers a reorder POST
            // guarded by the remote revision.
            if (remoteSnapshot.notePageIds != pendingSnapshot.notePageIds) {
                postNotePageOrder(session, remoteSnapshot, pendingSnapshot.notePageIds)
                hasRemoteChange = true
            }
            // When nothing differed, no reload is made and the merged snapshot is returned as it
            // stands.
            if (!hasRemoteChange) {
                return pendingSnapshot
            }

            // The reload picks up the new server versions after the patches. Merging the pending
            // snapshot over it again leaves the final pending flag to
            // mergePendingRelationshipHandbookSnapshot.
            val reloaded = loadSnapshot(session)
            mergePendingRelationshipHandbookSnapshot(reloaded, pendingSnapshot)
        } catch (exception: Exception) {
            if (exception is CancellationException) {
                throw exception
            }
            pendingSnapshot
        }
    }

    // A blank page id throws IllegalArgumentException before any request. The id is URL-encoded
    // into the path segment.
    private suspend fun patchManualEntries(
        session: NativeAuthSessionSnapshot,
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookManualEntry>,
    ) {
        requireCanonicalStructuredPage(snapshot.manualPageId, "关系说明书")
        patchAuthorizedJsonCall(
            session,
            "/relationship-handbook/pages/${encodePath(snapshot.manualPageId)}",
            manualEntriesPatchBody(snapshot, entries)
        )
    }

    private fun manualEntriesPatchBody(
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookManualEntry>,
    ): String {
        // Page and entry versions are serialized with toString as bare JSON numbers, while strings
        // go through simpleJsonString. Every section is sent with status active, so sections
        // omitted from entries are simply absent from the new content.
        return simpleJsonObject(
            "expectedVersion" to snapshot.manualPageVersion.toString(),
            "content" to simpleJsonObject(
                "title" to simpleJsonString(snapshot.manualPageTitle),
                "sections" to jsonArray(
                    entries.mapIndexed { index, entry ->
                        val sectionId = entry.sectionId.ifBlank { nextManualSectionId(index) }
                        simpleJsonObject(
                            "sectionId" to simpleJsonString(sectionId),
                            "text" to simpleJsonString(
                                encodeManualEntryText(
                                    entryId = entry.entryId,
                                    ownerAccountId = entry.ownerAccountId,
                                    sectionId = sectionId,
                                    text = entry.text
                                )
                            ),
                            "status" to simpleJsonString("active"),
                            "version" to entry.version.toString()
                        )
                    }
                )
            )
        )
    }

    // Same guard and path shape as patchManualEntries, applied to the preference page and its
    // version.
    private suspend fun patchPreferenceEntries(
        session: NativeAuthSessionSnapshot,
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookPreferenceEntry>,
    ) {
        requireCanonicalStructuredPage(snapshot.preferencePageId, "偏好")
        patchAuthorizedJsonCall(
            session,
            "/relationship-handbook/pages/${encodePath(snapshot.preferencePageId)}",
            preferenceEntriesPatchBody(snapshot, entries)
        )
    }

    private fun preferenceEntriesPatchBody(
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookPreferenceEntry>,
    ): String {
        // label is always sent as an empty string and the text goes in value.
        // parsePreferenceEntries reads value first, so a round trip keeps the text.
        return simpleJsonObject(
            "expectedVersion" to snapshot.preferencePageVersion.toString(),
            "content" to simpleJsonObject(
                "title" to simpleJsonString(snapshot.preferencePageTitle),
                "items" to jsonArray(
                    entries.map { entry ->
                        simpleJsonObject(
                            "entryId" to simpleJsonString(entry.entryId),
                            "ownerAccountId" to simpleJsonString(entry.ownerAccountId),
                            "label" to simpleJsonString(""),
                            "value" to simpleJsonString(entry.text),
                            "status" to simpleJsonString("active"),
                            "version" to entry.version.toString(),
                            "createdAt" to simpleJsonString(entry.createdAt ?: currentTimeProvider())
                        )
                    }
                )
            )
        )
    }

    private suspend fun patchWishEntries(
        session: NativeAuthSessionSnapshot,
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookWishEntry>,
    ) {
        requireCanonicalStructuredPage(snapshot.wishPageId, "共同愿望")
        patchAuthorizedJsonCall(
            session,
            "/relationship-handbook/pages/${encodePath(snapshot.wishPageId)}",
            wishEntriesPatchBody(snapshot, entries)
        )
    }

    // The wishes array holds the kept entries followed by removed entries that were
    // PENDING_APPROVAL or COMPLETED, sent with status deleted. Removed entries in other states are
    // left out of the array entirely.
    internal fun wishEntriesPatchBody(
        snapshot: RelationshipHandbookSnapshot,
        entries: List<RelationshipHandbookWishEntry>,
    ): String {
        val existingEntries = snapshot.wishEntries.associateBy(RelationshipHandbookWishEntry::entryId)
        val remainingEntryIds = entries.map(RelationshipHandbookWishEntry::entryId).toSet()
        val deletedEntries = snapshot.wishEntries
            .asSequence()
            .filter { it.entryId !in remainingEntryIds }
            .filter {
                it.state == RelationshipHandbookWishState.PENDING_APPROVAL ||
                    it.state == RelationshipHandbookWishState.COMPLETED
            }
            .map { entry ->
                entry.copy(
                    text = entry.text,
                    state = RelationshipHandbookWishState.COMPLETED,
                )
            }
            .toList()
        // Deleted entries are appended after the kept ones, so their fallback sortOrder continues
        // from the end of the list.
        val allEntries = entries + deletedEntries
        return simpleJsonObject(
            "expectedVersion" to snapshot.wishPageVersion.toString(),
            "content" to simpleJsonObject(
                "title" to simpleJsonString(snapshot.wishPageTitle),
                "wishes" to jsonArray(
                    allEntries.mapIndexed { index, entry ->
                        val sortOrder = entry.sortOrder.takeIf { it > 0 } ?: ((index + 1) * 10)
                        // The version from the base snapshot wins for an existing entryId. An
                        // edited wish is therefore sent with the version it was loaded with, and
                        // only new wishes use their own version.
                        val existingEntry = existingEntries[entry.entryId]
                        val fields = linkedMapOf(
                            "text" to simpleJsonString(entry.text),
                            "status" to simpleJsonString(
                                if (entry in deletedEntries) {
                                    "deleted"
                                } else {
                                    // entry in deletedEntries uses equality against the copied
                                    // deleted entries. Kept entries never match because their
                                    // entryIds were excluded when building that list.
                                    entry.state.toRelationshipHandbookWireStatus()
                                }
                            ),
                            "version" to (existingEntry?.version ?: entry.version).toString(),
                            "sortOrder" to sortOrder.toString()
                        )
                        // entryId is written after the other wish fields.
                        fields["entryId"] = simpleJsonString(entry.entryId)
                        // linkedMapOf keeps insertion order, so the spread pairs reach
                        // simpleJsonObject in that order.
                        simpleJsonObject(*fields.map { (key, value) -> key to value }.toTypedArray())
                    }
                )
            )
        )
    }

    private suspend fun postNotePageOrder(
        session: NativeAuthSessionSnapshot,
        snapshot: RelationshipHandbookSnapshot,
        notePageIdsInOrder: List<String>,
    ) {
        // The reorder body always lists every known non-blank note page exactly once. Requested
        // ids are filtered to known ones and deduplicated, then missing known ids are appended in
        // their original order. Example: known [a, b, c] and requested [c, x, c, a] give
        // normalized [c, a] and complete [c, a, b].
        val knownIds = snapshot.notePageIds.filter(String::isNotBlank).distinct()
        val normalizedOrder = notePageIdsInOrder
            .filter(knownIds::contains)
            .distinct()
        val completeOrder = normalizedOrder + knownIds.filterNot(normalizedOrder::contains)
        // expectedRevision is the handbook revision of the snapshot being edited, not a page
        // version.
        postAuthorizedJsonCall(
            session,
            "/relationship-handbook/pages/reorder",
            simpleJsonObject(
                "expectedRevision" to snapshot.revision.toString(),
                "pageIds" to jsonArray(completeOrder.map(::simpleJsonString))
            )
        )
    }

    // The operation's return value is not used; the result is always a fresh loadSnapshot. That
    // snapshot is also written to the local store and may mark the scope verified.
    private suspend fun mutateAndReload(
        missingSessionMessage: String,
        snapshot: RelationshipHandbookSnapshot,
        optimisticSnapshot: RelationshipHandbookSnapshot = snapshot,
        operation: suspend (
            NativeAuthSessionSnapshot,
            RelationshipHandbookSnapshot,
            RelationshipHandbookSnapshot
        ) -> RelationshipHandbookSnapshot?,
    ): RelationshipHandbookSnapshot {
        // withSessionRefreshRetry receives the same reader, saver and null-rejecting refresher as
        // load.
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = { session -> requireNotNull(refreshSessionCall(session)) },
            missingSessionMessage = missingSessionMessage
        ) { session ->
            requireSnapshotContext(session, snapshot)
            operation(session, snapshot, optimisticSnapshot)
            val remoteSnapshot = loadSnapshot(session)
            persistLocalSnapshot(remoteSnapshot)
            markLocalScopeVerified(remoteSnapshot)
            remoteSnapshot
        }
    }

    // Without a store this returns at once. Otherwise the two-argument persistLocalSnapshot
    // overload runs on the IO dispatcher.
    internal suspend fun persistLocalSnapshot(snapshot: RelationshipHandbookSnapshot) {
        val store = localStore ?: return
        withContext(Dispatchers.IO) {
            persistLocalSnapshot(store, snapshot)
        }
    }

    // require throws IllegalArgumentException, which isTransientNetworkOrIoFailure does not treat
    // as a network failure.
    internal fun requireCanonicalStructuredPage(pageId: String, pageLabel: String) {
        require(pageId.isNotBlank()) {
            "${pageLabel}固定页暂不可用，已保留本地编辑内容，未发送无效远端请求。"
        }
    }

    // Returns the trimmed id. Null, empty or whitespace-only input throws before any remote call.
    private fun requireRemoteSpaceId(spaceId: String?, operation: String): String {
        return spaceId?.trim()?.takeIf(String::isNotEmpty)
            ?: throw IllegalArgumentException("${operation}缺少已确认的关系空间，已阻止远端请求。")
    }

    // Marking is keyed by account and space id, and only snapshots with remoteScopeVerified true
    // are marked.
    internal suspend fun markLocalScopeVerified(snapshot: RelationshipHandbookSnapshot) {
        val store = localStore ?: return
        if (!snapshot.remoteScopeVerified) {
            return
        }
        withContext(Dispatchers.IO) {
            store.markRemoteScopeVerified(snapshot.currentAccountId, snapshot.spaceId)
        }
    }

    // Each load first asks for the current space, then fetches the handbook for it. A blank space
    // id or a missing pages array throws IllegalStateException, so no snapshot is built from
    // partial data.
    internal suspend fun loadSnapshot(
        session: NativeAuthSessionSnapshot,
    ): RelationshipHandbookSnapshot {
        val spaceId = getCurrentSpaceIdCall(session).trim().ifEmpty {
            throw IllegalStateException("当前关系空间不可用，已停止读取关系手账。")
        }
        val json = SimpleJsonObject.parse(
            getAuthorizedJsonCall(
                session,
                "/relationship-handbook?spaceId=${encodeQuery(spaceId)}"
            )
        )
        val pagesJson = json.array("pages")
            ?: throw IllegalStateException("服务端返回的关系手账缺少 pages，已停止建立本地 scope 信任。")
        // parsePages rejects pages belonging to another space. Sorting by sortOrder, then id,
        // makes the page chosen for each kind deterministic.
        val pages = parsePages(pagesJson, expectedSpaceId = spaceId)
            .sortedWith(
                compareBy<RelationshipHandbookRemotePage>(
                    { it.sortOrder },
                    { it.id }
                )
            )

        // When several pages share a kind, the one with the lowest sortOrder is used, with ties
        // broken by id. A missing kind yields an empty page id, and requireCanonicalStructuredPage
        // later refuses to patch it.
        val manualPage = pages.firstOrNull { it.pageKind == "relationship_manual" }
        val preferencePage = pages.firstOrNull { it.pageKind == "preferences" }
        val wishPage = pages.firstOrNull { it.pageKind == "wish_bottle" }
        // Note pages are only shared story pages. notePageIds keeps every such id, while
        // noteContentPageIds keeps only those whose content passes hasUsableStoryContent.
        val notePages = pages.filter {
            it.pageKind == "story" &&
                it.visibility == "relationship_shared"
        }
        val notePageIds = notePages.map { it.id }.filter(String::isNotBlank).distinct()
        val usableNotePageIds = notePages
            .filter { it.hasUsableStoryContent() }
            .map { it.id }
            .filter(String::isNotBlank)
            .distinct()
        // A missing handbook id throws. A missing revision or page version defaults to 1, and
        // missing pages fall back to the built-in default titles.
        val snapshot = RelationshipHandbookSnapshot(
            handbookId = json.string("id")?.trim()?.ifEmpty { null }
                ?: throw IllegalStateException("服务端返回的关系手账缺少 id。"),
            revision = json.long("revision", 1L).toInt(),
            currentAccountId = session.accountId,
            spaceId = spaceId,
            manualPageId = manualPage?.id.orEmpty(),
            manualPageVersion = manualPage?.version ?: 1,
            manualPageTitle = manualPage?.content?.string("title") ?: "关系说明书",
            manualEntries = parseManualEntries(manualPage, session.accountId),
            preferencePageId = preferencePage?.id.orEmpty(),
            preferencePageVersion = preferencePage?.version ?: 1,
            preferencePageTitle = preferencePage?.content?.string("title") ?: "偏好",
            preferenceEntries = parsePreferenceEntries(preferencePage),
            wishPageId = wishPage?.id.orEmpty(),
            wishPageVersion = wishPage?.version ?: 1,
            wishPageTitle = wishPage?.content?.string("title") ?: "共同愿望",
            wishEntries = parseWishEntries(wishPage),
            notePageIds = notePageIds,
            noteContentPageIds = usableNotePageIds,
            noteContentPageIdsAreAuthoritative = true,
            remoteScopeVerified = pages.isNotEmpty() && pages.all { it.spaceId == spaceId }
        )
        return snapshot
    }

    // Without a blocks array, only a non-blank caption makes the page usable. With blocks, a
    // journal-page block demands at least one usable journal element, and plain text blocks then
    // do not count. Without journal pages, any usable element or text block is enough, and
    // otherwise the caption decides.
    private fun RelationshipHandbookRemotePage.hasUsableStoryContent(): Boolean {
        val blocks = content.array("blocks") ?: return content.string("caption")
            ?.isNotBlank() == true
        var hasJournalPage = false
        var hasElement = false
        var hasTextBlock = false
        for (index in 0 until blocks.length()) {
            // Non-object blocks are skipped; an unrecognised or missing kind falls through to the
            // text, content and caption checks.
            val block = blocks.obj(index) ?: continue
            when (block.string("kind")) {
                "pelvania_journal_page" -> hasJournalPage = true
                "pelvania_journal_element" -> {
                    // A journal element block without an element object is skipped rather than
                    // treated as usable.
                    val element = block.obj("element") ?: continue
                    if (element.hasUsableJournalElement()) {
                        hasElement = true
                    }
                }

                else -> {
                    if (
                        !block.string("text").isNullOrBlank() ||
                        !block.string("content").isNullOrBlank() ||
                        !block.string("caption").isNullOrBlank()
                    ) {
                        hasTextBlock = true
                    }
                }
            }
        }
        return when {
            hasJournalPage -> hasElement
            hasElement || hasTextBlock -> true
            else -> content.string("caption")?.isNotBlank() == true
        }
    }

    // Text elements need non-blank text and brush elements need at least one point. Any other
    // type, or a missing one, counts as usable.
    private fun SimpleJsonObject.hasUsableJournalElement(): Boolean {
        return when (string("type")) {
            "text" -> string("text")?.isNotBlank() == true
            "brush" -> array("points")?.length()?.let { it > 0 } == true
            else -> true
        }
    }

    // Both trimmed account ids must be non-empty and equal, and the snapshot must carry a space.
    // The current space is fetched from the server, so every mutation costs one extra request.
    // Each check throws IllegalArgumentException with its own message.
    internal suspend fun requireSnapshotContext(
        session: NativeAuthSessionSnapshot,
        snapshot: RelationshipHandbookSnapshot,
    ) {
        val sessionAccountId = session.accountId.trim()
        val snapshotAccountId = snapshot.currentAccountId.trim()
        require(sessionAccountId.isNotEmpty() && snapshotAccountId.isNotEmpty() && sessionAccountId == snapshotAccountId) {
            "关系手账快照账号已变化，已阻止旧快照远端操作。"
        }
        val snapshotSpaceId = snapshot.spaceId.trim()
        require(snapshotSpaceId.isNotEmpty()) {
            "关系手账快照缺少关系空间，已阻止远端操作。"
        }
        val currentSpaceId = getCurrentSpaceIdCall(session).trim()
        require(currentSpaceId.isNotEmpty() && currentSpaceId == snapshotSpaceId) {
            "当前关系空间已变化，已阻止旧手账快照远端操作。"
        }
    }

    // A NativeAuthApiException is never treated as transient, even if it wraps an IOException.
    // Anything else is transient if an IOException appears anywhere in its cause chain.
    private fun isTransientNetworkOrIoFailure(throwable: Throwable): Boolean {
        if (throwable is NativeAuthApiException) {
            return false
        }
        var current: Throwable? = throwable
        while (current != null) {
            if (current is IOException) {
                return true
            }
            current = current.cause
        }
        return false
    }

    // A non-object entry raises IllegalStateException via error. A present spaceId must be
    // non-empty with no surrounding whitespace and must equal the expected space, otherwise
    // IllegalArgumentException is thrown. An absent spaceId is accepted as null, and missing
    // content becomes an empty object.
    private fun parsePages(
        pagesJson: SimpleJsonArray,
        expectedSpaceId: String
    ): List<RelationshipHandbookRemotePage> {
        return buildList {
            for (index in 0 until pagesJson.length()) {
                val item = pagesJson.obj(index)
                    ?: error("服务端返回了无效的关系手账页。")
                val spaceId = if (item.has("spaceId")) {
                    item.requiredString("spaceId")
                        .takeIf { value -> value == value.trim() && value.isNotEmpty() }
                        ?: throw IllegalArgumentException("服务端返回了无效的关系手账页关系空间。")
                } else {
                    null
                }
                if (spaceId != null && spaceId != expectedSpaceId) {
                    throw IllegalArgumentException("服务端返回了不属于当前关系空间的关系手账页。")
                }
                add(
                    RelationshipHandbookRemotePage(
                        id = item.string("id").orEmpty(),
                        pageKind = item.string("pageKind").orEmpty(),
                        visibility = item.string("visibility").orEmpty(),
                        spaceId = spaceId,
                        content = item.obj("content") ?: SimpleJsonObject.parse("{}"),
                        sortOrder = item.long("sortOrder", 0L).toInt(),
                        version = item.long("version", 1L).toInt()
                    )
                )
            }
        }
    }

    // Sections that are not objects or have blank text are skipped. The owner falls back to the
    // current account when updatedByAccountId is absent. parseManualEntryText splits the stored
    // text into metadata and visible text, and entries whose visible text is blank are dropped.
    private fun parseManualEntries(
        page: RelationshipHandbookRemotePage?,
        currentAccountId: String,
    ): List<RelationshipHandbookManualEntry> {
        val sections = page?.content?.array("sections") ?: return emptyList()
        return buildList {
            for (index in 0 until sections.length()) {
                val section = sections.obj(index) ?: continue
                val sectionText = section.string("text").orEmpty()
                if (sectionText.isBlank()) {
                    continue
                }
                // The fallback section id uses the raw array index, including skipped items,
                // matching how manualEntriesPatchBody fills blank ids by position.
                val sectionId = section.string("sectionId")
                    .orEmpty()
                    .ifBlank { nextManualSectionId(index) }
                val ownerAccountId = section.string("updatedByAccountId") ?: currentAccountId
                val (meta, text) = parseManualEntryText(sectionText, ownerAccountId, sectionId)
                if (text.isBlank()) {
                    continue
                }
                add(
                    RelationshipHandbookManualEntry(
                        entryId = meta.entryId,
                        ownerAccountId = meta.ownerAccountId,
                        text = text,
                        sectionId = meta.sectionId,
                        version = section.long("version", 1L).toInt()
                    )
                )
            }
        }
    }

    // The text comes from a non-blank value, else a non-blank label, and an item with neither is
    // skipped. A missing entryId gets a random UUID, so that id changes on every load.
    private fun parsePreferenceEntries(
        page: RelationshipHandbookRemotePage?,
    ): List<RelationshipHandbookPreferenceEntry> {
        val items = page?.content?.array("items") ?: return emptyList()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.obj(index) ?: continue
                val text = item.string("value")
                    ?.takeIf(String::isNotBlank)
                    ?: item.string("label")
                        ?.takeIf(String::isNotBlank)
                    ?: continue
                add(
                    RelationshipHandbookPreferenceEntry(
                        entryId = item.string("entryId") ?: UUID.randomUUID().toString(),
                        ownerAccountId = item.string("ownerAccountId").orEmpty(),
                        text = text,
                        version = item.long("version", 1L).toInt(),
                        createdAt = item.string("createdAt")
                    )
                )
            }
        }
    }

    // Wishes with blank text or a status that isHiddenRemoteWishStatus accepts are skipped. The
    // status is trimmed and lowercased before resolveRelationshipHandbookWishState combines it
    // with the state parsed from sourceLabel.
    private fun parseWishEntries(
        page: RelationshipHandbookRemotePage?,
    ): List<RelationshipHandbookWishEntry> {
        val wishes = page?.content?.array("wishes") ?: return emptyList()
        return buildList {
            for (index in 0 until wishes.length()) {
                val item = wishes.obj(index) ?: continue
                val text = item.string("text").orEmpty()
                if (text.isBlank()) {
                    continue
                }
                if (isHiddenRemoteWishStatus(item.string("status"))) {
                    continue
                }
                val sourceMetadata = parseWishSourceLabel(item.string("sourceLabel").orEmpty())
                val status = item.string("status").orEmpty().trim().lowercase(Locale.ROOT)
                add(
                    RelationshipHandbookWishEntry(
                        entryId = item.string("entryId") ?: UUID.randomUUID().toString(),
                        ownerAccountId = item.string("ownerAccountId").orEmpty(),
                        text = text,
                        state = resolveRelationshipHandbookWishState(status, sourceMetadata.state),
                        version = item.long("version", 1L).toInt(),
                        sortOrder = item.long("sortOrder", ((index + 1) * 10).toLong()).toInt(),
                        createdAt = item.string("createdAt"),
                        requestedByAccountId = item.string("requestedByAccountId")
                            ?.takeIf(String::isNotBlank)
                            ?: sourceMetadata.requestedByAccountId,
                        completedAt = item.string("completedAt")
                            ?.takeIf(String::isNotBlank)
                            ?: sourceMetadata.completedAt
                    )
                )
            }
        }
    }

    // URLEncoder applies form encoding, so a space becomes a plus sign rather than %20. Path
    // segments and query values are encoded identically.
    internal fun encodePath(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }

    private fun encodeQuery(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }

    // The values must already be serialized JSON, because they are joined as-is with the default
    // comma-and-space separator and no escaping. An empty list gives [].
    internal fun jsonArray(values: List<String>): String = values.joinToString(prefix = "[", postfix = "]")

}
