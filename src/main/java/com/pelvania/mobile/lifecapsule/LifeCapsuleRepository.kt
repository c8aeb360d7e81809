/*
 * Keeps the Life Capsule library for the current account scope in step between the remote
 * transport and a local SharedPreferences cache. A scope is either personal or a relationship with
 * a lifecycle epoch, and it is derived from the transport repository and the app mirror. Both
 * cache writers stamp that scope into a JSON envelope, and both cache readers reject envelopes
 * from another scope. loadLibraryDocument merges today's remote clips into the cached state, bumps
 * the revision when something changed and rewrites the cache. The caption, index and save paths
 * build on it and re-check the scope before writing. Upload and delete calls go straight to the
 * transport on the IO dispatcher, and top-level helpers let other code read the cached remote-clip
 * snapshots and fill missing remote fields on a clip.
 */
package com.pelvania.mobile.lifecapsule

import com.pelvania.mobile.lifecapsule.coshoot.normalizeCoShootCaptureDurationSeconds
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.records.LifeCapsuleClipDraft
import com.pelvania.mobile.records.LifeCapsuleRequestScope
import com.pelvania.mobile.records.LifeCapsuleScopeKind
import com.pelvania.mobile.records.LifeCapsuleStorageRecord
import com.pelvania.mobile.records.LifeFeaturesTransportRepository
import com.pelvania.mobile.records.personalLifeCapsuleScopeId
import com.pelvania.mobile.session.SessionMirrorStore
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built only through fromContext in the companion. It holds the application context, the transport
 * repository used for network calls and scope lookups, and the mirror store read for scope and
 * identity.
 */
class LifeCapsuleRepository private constructor(
    private val context: Context,
    internal val lifeFeaturesTransportRepository: LifeFeaturesTransportRepository,
    private val appMirrorStore: AppMirrorStore
) {
    /**
     * Opened lazily on first access. The same preferences file holds both the library document
     * envelope and the today-remote-clips envelope, under separate keys.
     */
    private val cachePreferences: SharedPreferences by lazy {
        context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * Returns the cached document only when a scope can be derived and the stored envelope matches
     * it. A missing or blank entry gives null without touching storage.
     */
    fun loadCachedLibraryDocument(): LifeCapsuleLibraryDocument? {
        val currentScope = currentLifeCapsuleCacheScope() ?: return null
        val raw = cachePreferences
            .getString(CACHE_DOCUMENT_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        // Any parse failure removes the stored entry, including an envelope written for another
        // account, space, epoch or scope kind. As a result, the first read after a scope switch
        // discards the previous scope's cached document.
        return parseCachedLibraryDocumentOrNull(raw, currentScope).also { document ->
            if (document == null) {
                cachePreferences.edit().remove(CACHE_DOCUMENT_KEY).apply()
            }
        }
    }

    /**
     * Takes the account id from the transport first and from the mirror second, the current
     * display name from the stored auth session, and the counterpart fields from the mirror. Each
     * value is trimmed, and blank becomes null.
     */
    fun readViewerIdentity(): LifeCapsuleViewerIdentity {
        val snapshot = appMirrorStore.read()
        val authSession = NativeAuthSessionStore(SessionMirrorStore.fromContext(context)).read()
        return LifeCapsuleViewerIdentity(
            currentAccountId = lifeFeaturesTransportRepository.currentAccountId()
                ?: snapshot.accountId.trim().takeIf { it.isNotEmpty() },
            counterpartAccountId = snapshot.counterpartAccountId?.trim()?.takeIf { it.isNotEmpty() },
            currentDisplayName = authSession?.displayName?.trim()?.takeIf { it.isNotEmpty() },
            counterpartDisplayName = snapshot.counterpartDisplayName?.trim()?.takeIf { it.isNotEmpty() },
            counterpartRemark = snapshot.counterpartRemark?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Pass-through to the transport repository, which is also the only source scope derivation
     * uses for the active space.
     */
    fun activeRelationshipSpaceIdOrNull(): String? =
        lifeFeaturesTransportRepository.activeRelationshipSpaceIdOrNull()

    fun activeRelationshipLifecycleEpochOrNull(): String? =
        lifeFeaturesTransportRepository.activeRelationshipLifecycleEpochOrNull()

    /**
     * Network-first refresh with a cache fallback. It returns null when there is no scope, and the
     * cached document (possibly null) when the today request throws or yields null. Otherwise it
     * returns a merged document that is also written to cache.
     */
    suspend fun loadLibraryDocument(): LifeCapsuleLibraryDocument? {
        val currentScope = currentLifeCapsuleCacheScope() ?: return null
        val expectedScope = currentScope.toRequestScope()
        val cachedDocument = loadCachedLibraryDocument()
        // runCatching also swallows transport exceptions, so a failing or offline request falls
        // back to whatever the cache holds.
        val todayResponse = runCatching {
            lifeFeaturesTransportRepository.getLifeCapsuleToday(
                expectedScope = expectedScope
            )
        }.getOrNull()
            ?: return cachedDocument

        // Throws IllegalArgumentException if the scope changed while the request was in flight.
        // This keeps clips from one relationship or epoch out of another's document.
        requireCurrentLifeCapsuleScope(expectedScope)
        // Personal scopes upsert clips as single-participant; relationship scopes upsert them as
        // double.
        val participantMode = if (currentScope.scopeKind == LifeCapsuleScopeKind.PERSONAL) LifeCapsuleParticipantMode.SINGLE else LifeCapsuleParticipantMode.DOUBLE
        // Merging starts from the cached state, so local-only clips and tombstones carry over.
        // With no cache it starts from the seeded experience state.
        var baseState = cachedDocument?.state ?: seedLifeCapsuleExperienceState()

        // Clips whose id is in deletedRemoteClipIds are skipped, so a clip deleted locally is not
        // brought back by the server list.
        todayResponse.lifeCapsule.clips.forEach { clip ->
            if (baseState.deletedRemoteClipIds.contains(clip.id)) return@forEach
            // A clip with an unparsable capsuleDate is dropped silently rather than failing the
            // refresh.
            val date = runCatching { LocalDate.parse(clip.capsuleDate) }.getOrNull() ?: return@forEach
            // Duration is whole seconds from milliseconds, floored, with a minimum of 1: 2500 ms
            // gives 2, a missing value falls back to 2000 ms and gives 2, and 400 ms gives 0,
            // which is raised to 1. The caption passed is null unless the server flags it present.
            baseState = upsertLifeCapsuleClipForSlot(
                state = baseState,
                date = date,
                slotHour = clip.slotHour,
                accountId = clip.ownerAccountId,
                clipId = clip.id,
                remoteMediaKey = clip.mediaKey,
                remoteSignedUrl = clip.signedUrl,
                caption = clip.caption.takeIf { clip.captionPresent },
                localVideoUriString = null,
                replaceCaption = true,
                durationSeconds = ((clip.durationMs ?: 2000) / 1000).coerceAtLeast(1),
                participantMode = participantMode
            )
        }
        // Route, auth session, draft and open detail log are reset before tombstones are applied,
        // so the refreshed document opens on HOME with an empty draft.
        baseState = applyLifeCapsuleDeletionTombstones(
            baseState.copy(
                route = LifeCapsuleRoute.HOME,
                authSession = null,
                draft = LifeCapsuleDraft(),
                activeDetailLogId = null
            )
        )

        // Reminder window length in hours, wrapping around midnight.
        val hours = (todayResponse.lifeCapsule.settings.reminderEndHour - todayResponse.lifeCapsule.settings.reminderStartHour).mod(24).coerceAtLeast(1)
        // reminderHours is the wrapped window length computed just above. Start 22 and end 6 give
        // (6 - 22) mod 24 = 8, and equal start and end give 0, which is raised to 1. Auto-capture
        // is forced off here and its window copies the server reminder hours, replacing any cached
        // settings.
        val settings = LifeCapsuleLibrarySettings(
            reminderHours = hours,
            autoCaptureEnabled = false,
            autoCaptureWindowStartHour = todayResponse.lifeCapsule.settings.reminderStartHour,
            autoCaptureWindowEndHour = todayResponse.lifeCapsule.settings.reminderEndHour
        )
        // Revision grows by one only when state or settings differ from the cache, and a first
        // load with no cache counts as changed. cachedDocument is non-null on the right-hand side
        // because a null cache already makes the left side true.
        val hasChanges = cachedDocument?.state != baseState || cachedDocument.settings != settings
        // Reuses the cached document id; otherwise it derives an id from the space id, so one
        // scope keeps the same id across loads.
        val documentId = cachedDocument?.documentId?.trim()?.takeIf { it.isNotEmpty() } ?: "canonical-life-capsule-${currentScope.spaceId}"
        // storageRecordUpdatedAt takes the server's capsule date string rather than a local
        // timestamp.
        val document = LifeCapsuleLibraryDocument(
            storageRecordId = documentId,
            documentId = documentId,
            revision = (cachedDocument?.revision ?: 0) + if (hasChanges) 1 else 0,
            storageRecordUpdatedAt = todayResponse.capsuleDate,
            state = baseState,
            detailSession = cachedDocument?.detailSession ?: LifeCapsuleDetailSession(),
            settings = settings
        )
        // Both caches are written against the scope captured at the start, and each write is
        // skipped if the current scope no longer equals it.
        cacheTodayRemoteClips(todayResponse.lifeCapsule.clips, currentScope)
        cacheLibraryDocument(document, currentScope)
        return document
    }

    /**
     * The scope comes from the caller, or else from the current state; with neither, it throws
     * IllegalStateException. The scope re-check and the write both run on the IO dispatcher, and a
     * scope change throws IllegalArgumentException from require.
     */
    suspend fun saveLibraryDocument(
        state: LifeCapsuleState,
        detailSession: LifeCapsuleDetailSession,
        settings: LifeCapsuleLibrarySettings,
        previousDocument: LifeCapsuleLibraryDocument?,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleLibraryDocument {
        val requestScope = expectedScope
            ?: currentLifeCapsuleCacheScope()?.toRequestScope()
            ?: throw IllegalStateException("当前关系生命周期不可用，同拍保存已停止。")
        return withContext(Dispatchers.IO) {
            requireCurrentLifeCapsuleScope(requestScope)
            saveLibraryDocumentInternal(
                state = state,
                detailSession = detailSession,
                settings = settings,
                previousDocument = previousDocument,
                expectedScope = requestScope
            )
        }
    }

    /**
     * Updates the server caption first when a non-blank remote id is given, so a failing server
     * call leaves local state untouched. Local state is then rebuilt on the freshest base
     * available and saved through saveLibraryDocument, which re-checks the scope.
     */
    suspend fun saveLifeCapsuleClipCaption(
        date: LocalDate,
        hour: Int,
        ownerAccountId: String?,
        remoteClipId: String?,
        remoteMediaKey: String?,
        remoteSignedUrl: String?,
        caption: String?,
        localVideoUriString: String?,
        expectedScope: LifeCapsuleRequestScope?,
        participantMode: LifeCapsuleParticipantMode = LifeCapsuleParticipantMode.DOUBLE
    ): LifeCapsuleLibraryDocument {
        // The trimmed id only decides whether the server is called; the untrimmed remoteClipId is
        // what goes into local state.
        val cleanRemoteClipId = remoteClipId?.trim()?.takeIf(String::isNotEmpty)
        if (cleanRemoteClipId != null) {
            lifeFeaturesTransportRepository.updateLifeCapsuleCaption(
                itemId = cleanRemoteClipId,
                caption = caption,
                expectedScope = expectedScope
            )
        }

        // The cache is read first because loadLibraryDocument can throw on a scope change.
        // runCatching turns any failure into the cached copy, and with neither, the seeded state
        // and default settings are used.
        val fallbackDocument = loadCachedLibraryDocument()
        val baseDocument = runCatching { loadLibraryDocument() }.getOrNull() ?: fallbackDocument
        val updatedState = updateLifeCapsuleClipCaptionForSlot(
            state = baseDocument?.state ?: seedLifeCapsuleExperienceState(),
            date = date,
            slotHour = hour,
            accountId = ownerAccountId,
            clipId = remoteClipId,
            remoteMediaKey = remoteMediaKey,
            remoteSignedUrl = remoteSignedUrl,
            caption = caption,
            localVideoUriString = localVideoUriString,
            participantMode = participantMode
        )
        return saveLibraryDocument(
            state = updatedState,
            detailSession = baseDocument?.detailSession ?: LifeCapsuleDetailSession(),
            settings = baseDocument?.settings ?: LifeCapsuleLibrarySettings(),
            previousDocument = baseDocument,
            expectedScope = expectedScope
        )
    }

    /**
     * Writes a clip the server has confirmed into its date and hour slot in the local library. It
     * needs a captured date, an hour and an owner account, and throws IllegalArgumentException
     * when any of them cannot be found.
     */
    suspend fun indexConfirmedLifeCapsuleClip(
        clip: LifeCapsuleClip,
        expectedScope: LifeCapsuleRequestScope,
        participantMode: LifeCapsuleParticipantMode
    ): LifeCapsuleLibraryDocument {
        val date = clip.capturedOnDate
            ?: throw IllegalArgumentException("已确认的同拍片段缺少业务日期。")
        // Falls back to the number before the first colon of postedAtLabel. "14:30" gives 14,
        // while "24:00" or "ab" give null, and the call then throws.
        val slotHour = clip.slotHour
            ?: clip.postedAtLabel.substringBefore(':').toIntOrNull()?.takeIf { it in 0..23 }
            ?: throw IllegalArgumentException("已确认的同拍片段缺少时间段。")
        // The owner is the clip's remote owner; otherwise it is the account of the expected scope.
        val accountId = clip.remoteOwnerAccountId?.trim()?.takeIf(String::isNotEmpty)
            ?: expectedScope.accountId.trim().takeIf(String::isNotEmpty)
            ?: throw IllegalArgumentException("已确认的同拍片段缺少归属账号。")
        val fallbackDocument = loadCachedLibraryDocument()
        val baseDocument = runCatching { loadLibraryDocument() }.getOrNull() ?: fallbackDocument
        // Prefers the remote id, so the slot entry matches the id the server reports on later
        // refreshes. Caption is passed as null with replaceCaption set.
        val updatedState = upsertLifeCapsuleClipForSlot(
            state = baseDocument?.state ?: seedLifeCapsuleExperienceState(),
            date = date,
            slotHour = slotHour,
            accountId = accountId,
            clipId = clip.remoteClipId ?: clip.id,
            remoteMediaKey = clip.remoteMediaKey,
            remoteSignedUrl = clip.remoteSignedUrl,
            caption = null,
            localVideoUriString = null,
            replaceCaption = true,
            durationSeconds = clip.durationSeconds,
            participantMode = participantMode
        )
        return saveLibraryDocument(
            state = updatedState,
            detailSession = baseDocument?.detailSession ?: LifeCapsuleDetailSession(),
            settings = baseDocument?.settings ?: LifeCapsuleLibrarySettings(),
            previousDocument = baseDocument,
            expectedScope = expectedScope
        )
    }

    /**
     * Applies tombstones, keeps the previous document id or derives one from the space id, and
     * stamps today's local date. The revision is raised by one on every call, unlike the refresh
     * path, which bumps only on change.
     */
    private suspend fun saveLibraryDocumentInternal(
        state: LifeCapsuleState,
        detailSession: LifeCapsuleDetailSession,
        settings: LifeCapsuleLibrarySettings,
        previousDocument: LifeCapsuleLibraryDocument?,
        expectedScope: LifeCapsuleRequestScope
    ): LifeCapsuleLibraryDocument {
        // Captured before the check; cacheLibraryDocument then skips the write if the scope moves
        // afterwards. When this is null, no expected scope is passed, and the write depends only
        // on a scope existing at that moment.
        val cacheScope = currentLifeCapsuleCacheScope()
        requireCurrentLifeCapsuleScope(expectedScope)
        val sanitizedState = applyLifeCapsuleDeletionTombstones(state)
        val documentId = previousDocument?.documentId?.trim()?.takeIf { it.isNotEmpty() }
            ?: "canonical-life-capsule-${expectedScope.spaceId}"
        val document = LifeCapsuleLibraryDocument(
            storageRecordId = documentId,
            documentId = documentId,
            revision = (previousDocument?.revision ?: 0) + 1,
            storageRecordUpdatedAt = LocalDate.now().toString(),
            state = sanitizedState,
            detailSession = detailSession,
            settings = settings
        )
        cacheLibraryDocument(document, cacheScope)
        return document
    }

    /**
     * Drops clips that shouldKeepSharedLifeCapsuleClip rejects and rebuilds the recap status of
     * each changed log. The original state instance comes back untouched when nothing was removed.
     */
    private fun sanitizeSharedLifeCapsuleState(state: LifeCapsuleState): LifeCapsuleState {
        var removedLocalClip = false
        val sanitizedLogs = state.capsule.logs.map { log ->
            val sanitizedClips = log.clips.filter { clip ->
                val keep = shouldKeepSharedLifeCapsuleClip(clip)
                if (!keep) removedLocalClip = true
                keep
            }
            // List equality keeps unchanged logs as the same instance.
            if (sanitizedClips == log.clips) {
                log
            } else {
                log.copy(
                    clips = sanitizedClips,
                    recapStatus = rebuildLifeCapsuleRecapStatus(sanitizedClips)
                )
            }
        }
        return if (removedLocalClip) {
            state.copy(capsule = state.capsule.copy(logs = sanitizedLogs))
        } else {
            state
        }
    }

    /**
     * Keeps any clip with a remote id, media key or signed URL, and any clip whose video URI is
     * blank or unparsable. Otherwise a local URI survives only for http or https, for a reference
     * resolveLifeCapsuleAppPrivateFileReference resolves, or for a content or android.resource URI
     * that can still be opened. For example, any other file URI returns false.
     */
    private fun shouldKeepSharedLifeCapsuleClip(clip: LifeCapsuleClip): Boolean {
        if (!clip.remoteClipId.isNullOrBlank()) return true
        if (!clip.remoteMediaKey.isNullOrBlank()) return true
        if (!clip.remoteSignedUrl.isNullOrBlank()) return true

        val rawUri = clip.videoUriString?.trim()?.takeIf { it.isNotEmpty() } ?: return true
        val uri = runCatching { Uri.parse(rawUri) }.getOrNull() ?: return true
        val scheme = uri.scheme?.trim()?.lowercase().orEmpty()
        if (scheme == "http" || scheme == "https") {
            return true
        }
        if (resolveLifeCapsuleAppPrivateFileReference(context, rawUri) != null) {
            return true
        }
        if (scheme != "content" && scheme != "android.resource") {
            return false
        }
        // Keep local content only while it can still be opened.
        return runCatching {
            // A null descriptor or any exception, such as a revoked permission, yields false. use
            // closes the descriptor at once.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
        }.getOrDefault(false)
    }

    /**
     * Chooses the status text by whether any clip has member id self, partner, both or neither.
     */
    private fun rebuildLifeCapsuleRecapStatus(
        clips: List<LifeCapsuleClip>
    ): String {
        val hasSelf = clips.any { it.memberId == "self" }
        val hasPartner = clips.any { it.memberId == "partner" }
        return when {
            hasSelf && hasPartner -> "这一页今天已经被你们两个人填上了。"
            hasSelf -> "你已经记下这一段，等 TA 接上。"
            hasPartner -> "TA 已经先记下了，等你补上。"
            else -> "这一页还空着。"
        }
    }

    /**
     * Reads the whole video from the URI into memory, uploads it, and maps the server clip back to
     * a local clip that keeps the given URI and duration. Everything runs on the IO dispatcher,
     * and read or transport failures propagate to the caller.
     */
    suspend fun uploadCapturedClip(
        videoUriString: String,
        durationSeconds: Int,
        slotHour: Int? = null,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        return withContext(Dispatchers.IO) {
            val draft = readClipDraft(videoUriString, durationSeconds, slotHour)
            val remoteClip = lifeFeaturesTransportRepository.createLifeCapsuleClip(
                draft = draft,
                expectedScope = expectedScope
            )
            remoteClip.toLifeCapsuleRemoteClip(
                videoUriString = videoUriString,
                durationSeconds = durationSeconds
            )
        }
    }

    /**
     * Same upload path for callers that already hold the bytes. The idempotency key is forwarded
     * in the draft, and videoUriString defaults to an empty string on the returned clip.
     */
    suspend fun uploadCapturedClipBytes(
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
        durationSeconds: Int,
        slotHour: Int?,
        videoUriString: String = "",
        idempotencyKey: String? = null,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        return withContext(Dispatchers.IO) {
            val draft = LifeCapsuleClipDraft(
                mimeType = mimeType,
                bytes = bytes,
                durationMs = normalizeCoShootCaptureDurationSeconds(durationSeconds) * 1000,
                slotHour = slotHour ?: lifeCapsuleBusinessHour(),
                source = "manual",
                fileName = fileName,
                idempotencyKey = idempotencyKey
            )
            val remoteClip = lifeFeaturesTransportRepository.createLifeCapsuleClip(
                draft = draft,
                expectedScope = expectedScope
            )
            remoteClip.toLifeCapsuleRemoteClip(
                videoUriString = videoUriString,
                durationSeconds = durationSeconds
            )
        }
    }

    /**
     * A blank id returns without any network call; otherwise the trimmed id is sent and errors
     * propagate. The cached library document is not changed here.
     */
    suspend fun deleteUploadedClip(remoteClipId: String, expectedScope: LifeCapsuleRequestScope? = null) {
        val cleanClipId = remoteClipId.trim()
        if (cleanClipId.isEmpty()) return
        withContext(Dispatchers.IO) {
            lifeFeaturesTransportRepository.deleteLifeCapsuleClip(
                clipId = cleanClipId,
                expectedScope = expectedScope
            )
        }
    }

    /**
     * Wraps a storage record and state into a document, carrying over the record's id and
     * timestamps and resetting route, auth session, draft and open detail log.
     */
    private fun buildFallbackDocument(
        storageRecord: LifeCapsuleStorageRecord,
        state: LifeCapsuleState,
        detailSession: LifeCapsuleDetailSession,
        settings: LifeCapsuleLibrarySettings,
        documentId: String,
        revision: Int
    ): LifeCapsuleLibraryDocument {
        return LifeCapsuleLibraryDocument(
            storageRecordId = storageRecord.id,
            documentId = documentId,
            revision = revision,
            storageRecordCreatedAt = storageRecord.createdAt,
            storageRecordUpdatedAt = storageRecord.updatedAt,
            state = state.copy(
                route = LifeCapsuleRoute.HOME,
                authSession = null,
                draft = LifeCapsuleDraft(),
                activeDetailLogId = null
            ),
            detailSession = detailSession,
            settings = settings
        )
    }

    /**
     * Runs on the caller's thread and reads the entire stream into memory through
     * readLifeCapsuleVideoBytes. The MIME type falls back to video/mp4 when the resolver reports
     * none, and a null input stream throws IllegalStateException.
     */
    private fun readClipDraft(
        videoUriString: String,
        durationSeconds: Int,
        slotHour: Int?
    ): LifeCapsuleClipDraft {
        val uri = Uri.parse(videoUriString)
        val contentResolver = context.contentResolver
        val mimeType = contentResolver.getType(uri)?.trim()?.takeIf(String::isNotEmpty) ?: "video/mp4"
        val videoBytes = contentResolver.openInputStream(uri)?.use(::readLifeCapsuleVideoBytes)
            ?: throw IllegalStateException("无法读取拍摄好的同拍视频。")
        val fileName = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        return LifeCapsuleClipDraft(
            mimeType = mimeType,
            bytes = videoBytes,
            durationMs = normalizeCoShootCaptureDurationSeconds(durationSeconds) * 1000,
            slotHour = slotHour ?: lifeCapsuleBusinessHour(),
            source = "manual",
            fileName = fileName
        )
    }

    /**
     * Blank content gives null. The record id doubles as the fallback document id, revision falls
     * back to 1, and the record's timestamps are then copied on.
     */
    private fun parseLibraryDocumentOrNull(storageRecord: LifeCapsuleStorageRecord): LifeCapsuleLibraryDocument? {
        val content = storageRecord.content?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return parseLibraryDocumentContentOrNull(
            rawContent = content,
            storageRecordId = storageRecord.id,
            fallbackDocumentId = storageRecord.id,
            fallbackRevision = 1
        )?.copy(
            storageRecordCreatedAt = storageRecord.createdAt,
            storageRecordUpdatedAt = storageRecord.updatedAt
        )
    }

    /**
     * Any JSON error, a missing capsule object or an unparsable clip date makes the whole document
     * null through runCatching. A schema string other than DOCUMENT_SCHEMA also returns null.
     */
    private fun parseLibraryDocumentContentOrNull(
        rawContent: String,
        storageRecordId: String,
        fallbackDocumentId: String,
        fallbackRevision: Int
    ): LifeCapsuleLibraryDocument? {
        return runCatching {
            val json = JSONObject(rawContent)
            // Because runCatching's lambda is inline, this return leaves the enclosing function
            // directly with null.
            if (json.optString("schema").trim() != DOCUMENT_SCHEMA) return null
            val capsule = parseCapsule(json.optJSONObject("capsule"))
            val detailSession = parseDetailSession(json.optJSONObject("detailSession"))
            val settings = parseLibrarySettings(json.optJSONObject("settings"))
            // Tombstone ids are trimmed and blanks are dropped; a missing array gives an empty
            // set.
            val deletedRemoteClipIds = json.optJSONArray("deletedRemoteClipIds")?.let { array ->
                buildSet {
                    for (i in 0 until array.length()) {
                        array.optString(i).trim().takeIf { it.isNotEmpty() }?.let(::add)
                    }
                }
            }.orEmpty()
            // Revision is at least 1, so a stored 0 or negative value becomes 1. Display names and
            // the title are copied from the capsule, and tombstones are applied to the rebuilt
            // state, so a deleted clip still present in stored content is removed on load.
            LifeCapsuleLibraryDocument(
                storageRecordId = storageRecordId,
                documentId = json.optString("documentId").trim().ifEmpty { fallbackDocumentId },
                revision = json.optInt("revision", fallbackRevision).coerceAtLeast(1),
                state = applyLifeCapsuleDeletionTombstones(LifeCapsuleState(
                    route = LifeCapsuleRoute.HOME,
                    selfDisplayName = capsule.selfMember.name,
                    partnerDisplayName = capsule.partnerMember.name,
                    relationshipTitleInput = capsule.relationshipTitle,
                    authSession = null,
                    deletedRemoteClipIds = deletedRemoteClipIds,
                    capsule = capsule,
                    draft = LifeCapsuleDraft(),
                    activeDetailLogId = null
                )),
                detailSession = detailSession,
                settings = settings
            )
        }.getOrNull()
    }

    /**
     * The cache entry is an envelope holding the scope fields, asset id, document id, revision,
     * and the serialized document as a string under content. Scope is checked first, then a blank
     * asset id or blank content gives null. The envelope's document id and revision only serve as
     * fallbacks for the inner ones.
     */
    private fun parseCachedLibraryDocumentOrNull(
        rawCache: String,
        expectedScope: LifeCapsuleCacheScope
    ): LifeCapsuleLibraryDocument? {
        return runCatching {
            val json = JSONObject(rawCache)
            if (!matchesLifeCapsuleCacheScope(
                    cachedAccountId = json.optString("accountId"),
                    cachedSpaceId = json.optString("spaceId"),
                    cachedLifecycleEpoch = json.optString("lifecycleEpoch"),
                    cachedCapabilitySnapshotId = optNullableString(json, "capabilitySnapshotId"),
                    cachedScopeKind = json.optString("scopeKind"),
                    expectedScope = expectedScope
                )
            ) {
                return null
            }
            val storageRecordId = json.optString("assetId").trim().takeIf { it.isNotEmpty() } ?: return null
            val documentId = json.optString("documentId").trim().ifEmpty { storageRecordId }
            val revision = json.optInt("revision", 1).coerceAtLeast(1)
            val content = json.optString("content").trim().takeIf { it.isNotEmpty() } ?: return null
            parseLibraryDocumentContentOrNull(
                rawContent = content,
                storageRecordId = storageRecordId,
                fallbackDocumentId = documentId,
                fallbackRevision = revision
            )
        }.getOrNull()
    }

    /**
     * Produces the inner document JSON stored under content. Tombstone ids are trimmed,
     * de-duplicated and sorted, so [" b", "a", "a"] becomes ["a", "b"] and equal sets serialize
     * the same way.
     */
    private fun serializeLibraryDocument(
        state: LifeCapsuleState,
        detailSession: LifeCapsuleDetailSession,
        settings: LifeCapsuleLibrarySettings,
        documentId: String,
        revision: Int
    ): String {
        return JSONObject()
            .put("schema", DOCUMENT_SCHEMA)
            .put("documentId", documentId)
            .put("revision", revision)
            .put("deletedRemoteClipIds", JSONArray().apply {
                state.deletedRemoteClipIds
                    .map(String::trim)
                    .filter(String::isNotEmpty)
                    .distinct()
                    .sorted()
                    .forEach(::put)
            })
            .put("capsule", capsuleJson(state.capsule))
            .put("detailSession", detailSessionJson(detailSession))
            .put("settings", settingsJson(settings))
            .toString()
    }

    /**
     * Writes nothing when no scope exists, or when an expected scope is given and differs from the
     * current one. The envelope records the current scope for parseCachedLibraryDocumentOrNull to
     * compare on read. apply writes asynchronously, so the call returns before the disk write
     * finishes.
     */
    private fun cacheLibraryDocument(
        document: LifeCapsuleLibraryDocument,
        expectedScope: LifeCapsuleCacheScope? = null
    ) {
        val cacheScope = currentLifeCapsuleCacheScope() ?: return
        if (expectedScope != null && cacheScope != expectedScope) return
        val serialized = serializeLibraryDocument(
            state = document.state,
            detailSession = document.detailSession,
            settings = document.settings,
            documentId = document.documentId,
            revision = document.revision
        )
        val envelope = JSONObject()
            .put("assetId", document.storageRecordId)
            .put("accountId", cacheScope.accountId)
            .put("spaceId", cacheScope.spaceId)
            .put("lifecycleEpoch", cacheScope.lifecycleEpoch)
            .put("capabilitySnapshotId", cacheScope.capabilitySnapshotId ?: JSONObject.NULL)
            .put("scopeKind", cacheScope.scopeKind.wireValue)
            .put("documentId", document.documentId)
            .put("revision", document.revision)
            .put("content", serialized)
            .toString()
        cachePreferences.edit().putString(CACHE_DOCUMENT_KEY, envelope).apply()
    }

    /**
     * Removes only the document entry; the today-remote-clips entry stays.
     */
    private fun clearCachedLibraryDocument() {
        cachePreferences.edit().remove(CACHE_DOCUMENT_KEY).apply()
    }

    /**
     * Stores a slim snapshot of each server clip (id, media key, owner, signed URL with expiry,
     * date and hour) under its own key, with the same scope fields and guards as
     * cacheLibraryDocument. readCachedLifeCapsuleRemoteClips reads it back.
     */
    private fun cacheTodayRemoteClips(
        clips: List<com.pelvania.mobile.records.LifeCapsuleClip>,
        expectedScope: LifeCapsuleCacheScope? = null
    ) {
        val cacheScope = currentLifeCapsuleCacheScope() ?: return
        if (expectedScope != null && cacheScope != expectedScope) return
        val clipArray = JSONArray().apply {
            clips.forEach { clip ->
                put(
                    JSONObject()
                        .put("id", clip.id)
                        .put("mediaKey", clip.mediaKey)
                        .put("ownerAccountId", clip.ownerAccountId)
                        .put("signedUrl", clip.signedUrl ?: JSONObject.NULL)
                        .put("expiresAt", clip.expiresAt ?: JSONObject.NULL)
                        .put("capsuleDate", clip.capsuleDate)
                        .put("slotHour", clip.slotHour)
                )
            }
        }
        val envelope = JSONObject()
            .put("accountId", cacheScope.accountId)
            .put("spaceId", cacheScope.spaceId)
            .put("lifecycleEpoch", cacheScope.lifecycleEpoch)
            .put("capabilitySnapshotId", cacheScope.capabilitySnapshotId ?: JSONObject.NULL)
            .put("scopeKind", cacheScope.scopeKind.wireValue)
            .put("clips", clipArray)
            .toString()
        cachePreferences.edit().putString(CACHE_TODAY_REMOTE_CLIPS_KEY, envelope).apply()
    }

    /**
     * Internal entry point to the same write; unlike the private method, the expected scope is
     * required here.
     */
    internal fun cacheTodayRemoteClipSnapshots(
        clips: List<com.pelvania.mobile.records.LifeCapsuleClip>,
        expectedScope: LifeCapsuleCacheScope
    ) {
        cacheTodayRemoteClips(clips, expectedScope)
    }

    /**
     * Re-derived on every call from the transport and a fresh mirror read, so each check sees the
     * latest relationship state.
     */
    private fun currentLifeCapsuleCacheScope(): LifeCapsuleCacheScope? =
        currentLifeCapsuleCacheScopeOrNull(
            transportRepository = lifeFeaturesTransportRepository,
            mirror = appMirrorStore.read()
        )

    /**
     * Compares the scope re-derived now with the one the operation started under. require throws
     * IllegalArgumentException when they differ, including when no scope can be derived now.
     */
    private fun requireCurrentLifeCapsuleScope(expectedScope: LifeCapsuleRequestScope) {
        val currentScope = currentLifeCapsuleCacheScope()?.toRequestScope()
        require(currentScope == expectedScope) {
            "当前关系生命周期已切换，同拍请求已安全停止。"
        }
    }

    /**
     * The serializers from here down mirror the parse functions further below. Each key written
     * must match the key read, or the value falls back to its default on load.
     */
    private fun capsuleJson(capsule: LifeCapsuleCapsule): JSONObject {
        return JSONObject()
            .put("relationshipTitle", capsule.relationshipTitle)
            .put("subtitle", capsule.subtitle)
            .put("selfMember", memberJson(capsule.selfMember))
            .put("partnerMember", memberJson(capsule.partnerMember))
            .put(
                "logs",
                JSONArray().apply {
                    capsule.logs.forEach { log ->
                        put(logJson(log))
                    }
                }
            )
    }

    private fun memberJson(member: LifeCapsuleMember): JSONObject {
        return JSONObject()
            .put("id", member.id)
            .put("name", member.name)
            .put("tone", member.tone)
    }

    /**
     * Enums are written by name to match the valueOf lookups in parseParticipantMode and
     * parseCapsuleType. Null owners are written as JSON null, which optNullableString reads back
     * as null.
     */
    private fun logJson(log: LifeCapsuleDayLog): JSONObject {
        return JSONObject()
            .put("id", log.id)
            .put("title", log.title)
            .put("relativeLabel", log.relativeLabel)
            .put("prompt", log.prompt)
            .put("recapStatus", log.recapStatus)
            .put("participantMode", log.participantMode.name)
            .put("capsuleType", log.capsuleType.name)
            .put("ownerMemberId", log.ownerMemberId ?: JSONObject.NULL)
            .put("ownerAccountId", log.ownerAccountId ?: JSONObject.NULL)
            .put("privateLabel", log.privateLabel)
            .put(
                "clips",
                JSONArray().apply {
                    log.clips.forEach { clip ->
                        put(clipJson(clip))
                    }
                }
            )
    }

    /**
     * Dates are written as ISO strings, and absent optional fields become JSON null so that
     * parseClips restores them as null rather than as empty text.
     */
    private fun clipJson(clip: LifeCapsuleClip): JSONObject {
        return JSONObject()
            .put("id", clip.id)
            .put("memberId", clip.memberId)
            .put("memberName", clip.memberName)
            .put("postedAtLabel", clip.postedAtLabel)
            .put("capturedOnDate", clip.capturedOnDate?.toString() ?: JSONObject.NULL)
            .put("durationSeconds", clip.durationSeconds)
            .put("caption", clip.caption)
            .put("locationLabel", clip.locationLabel)
            .put("tone", clip.tone)
            .put("videoUriString", clip.videoUriString ?: JSONObject.NULL)
            .put("remoteClipId", clip.remoteClipId ?: JSONObject.NULL)
            .put("remoteMediaKey", clip.remoteMediaKey ?: JSONObject.NULL)
            .put("remoteOwnerAccountId", clip.remoteOwnerAccountId ?: JSONObject.NULL)
            .put("remoteSignedUrl", clip.remoteSignedUrl ?: JSONObject.NULL)
            .put("remoteSignedUrlExpiresAt", clip.remoteSignedUrlExpiresAt ?: JSONObject.NULL)
            .put("slotHour", clip.slotHour ?: JSONObject.NULL)
    }

    /**
     * Map keys and date lists are sorted, and so are the dismissed ids, so equal sessions produce
     * the same key and element order.
     */
    private fun detailSessionJson(detailSession: LifeCapsuleDetailSession): JSONObject {
        return JSONObject()
            .put("weeklyDaySelectionsByLogId", dateSelectionMapJson(detailSession.weeklyDaySelectionsByLogId))
            .put("weeklySelectionsByLogId", dateSelectionMapJson(detailSession.weeklySelectionsByLogId))
            .put("weeklyDayClipSelectionsByLogId", clipSelectionMapJson(detailSession.weeklyDayClipSelectionsByLogId))
            .put("weeklyClipSelectionsByLogId", clipSelectionMapJson(detailSession.weeklyClipSelectionsByLogId))
            .put(
                "dismissedWeeklyHintLogIds",
                JSONArray().apply {
                    detailSession.dismissedWeeklyHintLogIds.sorted().forEach(::put)
                }
            )
    }

    private fun dateSelectionMapJson(value: Map<String, List<LocalDate>>): JSONObject {
        return JSONObject().apply {
            value.toSortedMap().forEach { (logId, dates) ->
                put(
                    logId,
                    JSONArray().apply {
                        dates.sortedBy { it }.forEach { date -> put(date.toString()) }
                    }
                )
            }
        }
    }

    /**
     * Blank clip ids are skipped on write, matching the read side, which also ignores them.
     */
    private fun clipSelectionMapJson(value: Map<String, Map<LocalDate, String>>): JSONObject {
        return JSONObject().apply {
            value.toSortedMap().forEach { (logId, selections) ->
                put(
                    logId,
                    JSONObject().apply {
                        selections.toSortedMap().forEach { (date, clipId) ->
                            clipId.trim().takeIf(String::isNotEmpty)?.let { put(date.toString(), it) }
                        }
                    }
                )
            }
        }
    }

    /**
     * A null reminderHours is written as JSON null and read back as null by optNullableInt.
     */
    private fun settingsJson(settings: LifeCapsuleLibrarySettings): JSONObject {
        return JSONObject()
            .put("reminderHours", settings.reminderHours ?: JSONObject.NULL)
            .put("autoCaptureEnabled", settings.autoCaptureEnabled)
            .put("autoCaptureWindowStartHour", settings.autoCaptureWindowStartHour)
            .put("autoCaptureWindowEndHour", settings.autoCaptureWindowEndHour)
    }

    /**
     * A missing capsule object throws through error, which the enclosing runCatching turns into a
     * null document. Other missing fields take fixed defaults, with members defaulting to ids self
     * and partner.
     */
    private fun parseCapsule(json: JSONObject?): LifeCapsuleCapsule {
        val source = json ?: error("同拍快照缺少 capsule。")
        return LifeCapsuleCapsule(
            relationshipTitle = source.optString("relationshipTitle").trim().ifEmpty { "同拍" },
            subtitle = source.optString("subtitle").trim().ifEmpty { "整点记下一小段，但只属于你和 TA。" },
            selfMember = parseMember(source.optJSONObject("selfMember"), "self", "我"),
            partnerMember = parseMember(source.optJSONObject("partnerMember"), "partner", "对方"),
            logs = source.optJSONArray("logs")?.let(::parseLogs).orEmpty()
        )
    }

    /**
     * Each field falls back on its own: a null object, or a null or blank field, gives the
     * fallback id, the fallback name, or tone rose.
     */
    private fun parseMember(json: JSONObject?, fallbackId: String, fallbackName: String): LifeCapsuleMember {
        return LifeCapsuleMember(
            id = json?.let { optNullableString(it, "id") } ?: fallbackId,
            name = json?.let { optNullableString(it, "name") } ?: fallbackName,
            tone = json?.let { optNullableString(it, "tone") } ?: "rose"
        )
    }

    /**
     * Non-object entries are skipped but still use up their index, so default ids can have gaps:
     * with a non-object at index 1, the next entry gets log-2. When an owner field is absent,
     * inferLifeCapsuleLogOwner derives it from the clips.
     */
    private fun parseLogs(json: JSONArray): List<LifeCapsuleDayLog> {
        val results = mutableListOf<LifeCapsuleDayLog>()
        for (index in 0 until json.length()) {
            val item = json.optJSONObject(index) ?: continue
            val clips = item.optJSONArray("clips")?.let(::parseClips).orEmpty()
            val inferredOwner = inferLifeCapsuleLogOwner(clips)
            results += LifeCapsuleDayLog(
                id = item.optString("id").trim().ifEmpty { "log-$index" },
                title = item.optString("title").trim().ifEmpty { "同拍" },
                relativeLabel = item.optString("relativeLabel").trim().ifEmpty { "今天待拍" },
                prompt = item.optString("prompt").trim().ifEmpty { "先留一个位置，等你们把这一页慢慢填满。" },
                clips = clips,
                recapStatus = item.optString("recapStatus").trim().ifEmpty { "这一页还空着。" },
                participantMode = parseParticipantMode(item.optString("participantMode")),
                capsuleType = parseCapsuleType(item.optString("capsuleType")),
                ownerMemberId = item.let { optNullableString(it, "ownerMemberId") } ?: inferredOwner.memberId,
                ownerAccountId = item.let { optNullableString(it, "ownerAccountId") } ?: inferredOwner.accountId,
                privateLabel = item.optString("privateLabel").trim().ifEmpty { "只限你和 TA" }
            )
        }
        return results
    }

    /**
     * capturedOnDate goes through LocalDate.parse without its own guard, so a single malformed
     * date fails the whole document parse. durationSeconds defaults to 3 with a minimum of 1, and
     * a missing id becomes clip- followed by the index.
     */
    private fun parseClips(json: JSONArray): List<LifeCapsuleClip> {
        val results = mutableListOf<LifeCapsuleClip>()
        for (index in 0 until json.length()) {
            val item = json.optJSONObject(index) ?: continue
            results += LifeCapsuleClip(
                id = item.optString("id").trim().ifEmpty { "clip-$index" },
                memberId = item.optString("memberId").trim().ifEmpty { "self" },
                memberName = item.optString("memberName").trim().ifEmpty { "我" },
                postedAtLabel = item.optString("postedAtLabel").trim().ifEmpty { "00:00" },
                capturedOnDate = item.let { optNullableString(it, "capturedOnDate") }?.let(LocalDate::parse),
                durationSeconds = item.optInt("durationSeconds", 3).coerceAtLeast(1),
                caption = normalizeLifeCapsuleCaption(item.optString("caption")),
                locationLabel = item.optString("locationLabel").trim(),
                tone = item.optString("tone").trim().ifEmpty { "rose" },
                videoUriString = item.let { optNullableString(it, "videoUriString") },
                remoteClipId = item.let { optNullableString(it, "remoteClipId") },
                remoteMediaKey = item.let { optNullableString(it, "remoteMediaKey") },
                remoteOwnerAccountId = item.let { optNullableString(it, "remoteOwnerAccountId") },
                remoteSignedUrl = item.let { optNullableString(it, "remoteSignedUrl") },
                remoteSignedUrlExpiresAt = item.let { optNullableString(it, "remoteSignedUrlExpiresAt") },
                slotHour = item.let { optNullableInt(it, "slotHour") }
            )
        }
        return results
    }

    /**
     * A missing object gives a default session; each map and the dismissed-id set are parsed
     * independently.
     */
    private fun parseDetailSession(json: JSONObject?): LifeCapsuleDetailSession {
        if (json == null) return LifeCapsuleDetailSession()
        return LifeCapsuleDetailSession(
            weeklyDaySelectionsByLogId = parseDateSelectionMap(json.optJSONObject("weeklyDaySelectionsByLogId")),
            weeklySelectionsByLogId = parseDateSelectionMap(json.optJSONObject("weeklySelectionsByLogId")),
            weeklyDayClipSelectionsByLogId = parseClipSelectionMap(json.optJSONObject("weeklyDayClipSelectionsByLogId")),
            weeklyClipSelectionsByLogId = parseClipSelectionMap(json.optJSONObject("weeklyClipSelectionsByLogId")),
            dismissedWeeklyHintLogIds = json.optJSONArray("dismissedWeeklyHintLogIds")?.let(::parseStringArray)?.toSet().orEmpty()
        )
    }

    /**
     * Hours are clamped to 0..23, so 30 becomes 23 and -1 becomes 0. Missing hours default to 9
     * and 23, and auto-capture defaults to off.
     */
    private fun parseLibrarySettings(json: JSONObject?): LifeCapsuleLibrarySettings {
        if (json == null) return LifeCapsuleLibrarySettings()
        return LifeCapsuleLibrarySettings(
            reminderHours = optNullableInt(json, "reminderHours"),
            autoCaptureEnabled = json.optBoolean("autoCaptureEnabled", false),
            autoCaptureWindowStartHour = json.optInt("autoCaptureWindowStartHour", 9).coerceIn(0, 23),
            autoCaptureWindowEndHour = json.optInt("autoCaptureWindowEndHour", 23).coerceIn(0, 23)
        )
    }

    /**
     * Blank log ids are skipped, unparsable dates are dropped and the rest are sorted. A log whose
     * dates all fail is still kept, with an empty list.
     */
    private fun parseDateSelectionMap(json: JSONObject?): Map<String, List<LocalDate>> {
        if (json == null) return emptyMap()
        val results = mutableMapOf<String, List<LocalDate>>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val logId = keys.next().trim()
            if (logId.isEmpty()) continue
            val dates = json.optJSONArray(logId)?.let(::parseStringArray)
                ?.mapNotNull { date -> runCatching { LocalDate.parse(date) }.getOrNull() }
                ?.sortedBy { it }
                .orEmpty()
            results[logId] = dates
        }
        return results
    }

    /**
     * Unlike the date map, a log is stored only when at least one of its dates parsed and carried
     * a non-blank clip id.
     */
    private fun parseClipSelectionMap(json: JSONObject?): Map<String, Map<LocalDate, String>> {
        if (json == null) return emptyMap()
        val results = mutableMapOf<String, Map<LocalDate, String>>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val logId = keys.next().trim()
            if (logId.isEmpty()) continue
            val selectionObject = json.optJSONObject(logId)
            val selections = mutableMapOf<LocalDate, String>()
            selectionObject?.let { source ->
                val dateKeys = source.keys()
                while (dateKeys.hasNext()) {
                    val dateValue = dateKeys.next().trim()
                    val date = runCatching { LocalDate.parse(dateValue) }.getOrNull() ?: continue
                    val clipId = source.optString(dateValue).trim()
                    if (clipId.isNotEmpty()) {
                        selections[date] = clipId
                    }
                }
            }
            if (selections.isNotEmpty()) {
                results[logId] = selections
            }
        }
        return results
    }

    /**
     * Trims each element and drops blanks; optString turns non-string elements into their text
     * form.
     */
    private fun parseStringArray(json: JSONArray): List<String> {
        val values = mutableListOf<String>()
        for (index in 0 until json.length()) {
            val value = json.optString(index).trim()
            if (value.isNotEmpty()) {
                values += value
            }
        }
        return values
    }

    /**
     * Matches enum names exactly after trimming, so case must match what logJson wrote; anything
     * else becomes SINGLE.
     */
    private fun parseParticipantMode(rawValue: String?): LifeCapsuleParticipantMode {
        return runCatching { LifeCapsuleParticipantMode.valueOf(rawValue.orEmpty().trim()) }
            .getOrDefault(LifeCapsuleParticipantMode.SINGLE)
    }

    /**
     * Same exact-name lookup as parseParticipantMode, defaulting to STANDARD.
     */
    private fun parseCapsuleType(rawValue: String?): LifeCapsuleCapsuleType {
        return runCatching { LifeCapsuleCapsuleType.valueOf(rawValue.orEmpty().trim()) }
            .getOrDefault(LifeCapsuleCapsuleType.STANDARD)
    }

    /**
     * The text depends first on the log count, then on the total clip count across all logs.
     */
    private fun buildLibrarySummary(capsule: LifeCapsuleCapsule): String {
        val logCount = capsule.logs.size
        val clipCount = capsule.logs.sumOf { it.clips.size }
        return when {
            logCount == 0 -> "还没有创建胶囊。"
            clipCount == 0 -> "已创建 $logCount 个胶囊，等待拍摄内容。"
            else -> "已创建 $logCount 个胶囊，累计 $clipCount 段片段。"
        }
    }

    /**
     * The preference file name and document schema come from shared constants, while the two cache
     * keys are literals here. readCachedLifeCapsuleRemoteClips repeats the today_remote_clips
     * literal, so the two must change together.
     */
    companion object {
        private const val CACHE_PREFERENCES = LIFE_CAPSULE_LEGACY_CACHE_PREFERENCES
        private const val CACHE_DOCUMENT_KEY = "library_document"
        private const val CACHE_TODAY_REMOTE_CLIPS_KEY = "today_remote_clips"
        private const val ASSET_KIND = LIFE_CAPSULE_LEGACY_ASSET_KIND

        /**
         * Switches to the application context before building the repository and its transport and
         * mirror dependencies, so the repository never stores the passed-in context.
         */
        fun fromContext(context: Context): LifeCapsuleRepository {
            val appContext = context.applicationContext
            return LifeCapsuleRepository(
                context = appContext,
                lifeFeaturesTransportRepository = LifeFeaturesTransportRepository.fromContext(appContext),
                appMirrorStore = AppMirrorStore.fromContext(appContext)
            )
        }

        private const val DOCUMENT_SCHEMA = LIFE_CAPSULE_LEGACY_DOCUMENT_SCHEMA
    }
}

/**
 * File-level copy of the preferences name for top-level readers outside the class; it must name
 * the same file as CACHE_PREFERENCES.
 */
private const val LIFE_CAPSULE_CACHE_PREFERENCES_NAME = LIFE_CAPSULE_LEGACY_CACHE_PREFERENCES

/**
 * Sorts ascending by revision, then updated-at, created-at and record id, with nulls first. The
 * last element is the one treated as newest, and ties break in a fixed order.
 */
private val lifeCapsuleLibraryDocumentAscendingComparator = compareBy<LifeCapsuleLibraryDocument>(
    { document -> document.revision },
    { document -> document.storageRecordUpdatedAt },
    { document -> document.storageRecordCreatedAt },
    { document -> document.storageRecordId },
)

/**
 * True when any relationship field in the mirror is set or the mode is relationship. It is used to
 * refuse a personal scope while relationship data is still present.
 */
private fun AppMirrorSnapshot.hasRelationshipScopeResidue(): Boolean {
    return relationshipBound ||
        !activeSpaceId.isNullOrBlank() ||
        !activeSpaceType.isNullOrBlank() ||
        !relationshipBoundAt.isNullOrBlank() ||
        !counterpartAccountId.isNullOrBlank() ||
        !counterpartDisplayName.isNullOrBlank() ||
        !counterpartRemark.isNullOrBlank() ||
        !counterpartAvatarUrl.isNullOrBlank() ||
        !relationshipType.isNullOrBlank() ||
        !relationshipLabel.isNullOrBlank() ||
        relationshipMode?.trim()?.lowercase() == "relationship" ||
        !relationshipLifecycleEpoch.isNullOrBlank() ||
        !relationshipCapabilitySnapshotId.isNullOrBlank() ||
        !relationshipPetId.isNullOrBlank() ||
        !relationshipPendingJson.isNullOrBlank()
}

/**
 * Returns a relationship scope when the transport reports an active space, using its epoch and
 * capability snapshot. Otherwise it returns null if the mirror still shows relationship residue,
 * and a personal scope keyed by personalLifeCapsuleScopeId if it does not. An active space without
 * an epoch or an account id still yields null through lifeCapsuleCacheScopeOrNull.
 */
internal fun currentLifeCapsuleCacheScopeOrNull(
    transportRepository: LifeFeaturesTransportRepository,
    mirror: AppMirrorSnapshot,
): LifeCapsuleCacheScope? {
    // The transport's account id wins; the mirror's is the fallback and may be blank.
    val accountId = transportRepository.currentAccountId() ?: mirror.accountId
    val activeSpaceId = transportRepository.activeRelationshipSpaceIdOrNull()
    if (activeSpaceId != null) {
        return lifeCapsuleCacheScopeOrNull(
            accountId = accountId,
            spaceId = activeSpaceId,
            lifecycleEpoch = transportRepository.activeRelationshipLifecycleEpochOrNull(),
            capabilitySnapshotId = transportRepository.activeRelationshipCapabilitySnapshotIdOrNull(),
            scopeKind = LifeCapsuleScopeKind.RELATIONSHIP,
        )
    }
    if (mirror.hasRelationshipScopeResidue()) {
        return null
    }
    val normalizedAccountId = accountId.trim().takeIf { it.isNotEmpty() } ?: return null
    return lifeCapsuleCacheScopeOrNull(
        accountId = normalizedAccountId,
        spaceId = personalLifeCapsuleScopeId(normalizedAccountId),
        lifecycleEpoch = null,
        capabilitySnapshotId = null,
        scopeKind = LifeCapsuleScopeKind.PERSONAL,
    )
}

/**
 * Normalizes and validates a scope: account and space ids must be non-blank. PERSONAL requires the
 * space id to equal the derived personal id and allows no epoch or snapshot; RELATIONSHIP requires
 * an epoch. Any other kind passes without extra checks.
 */
internal fun lifeCapsuleCacheScopeOrNull(
    accountId: String?,
    spaceId: String?,
    lifecycleEpoch: String?,
    capabilitySnapshotId: String? = null,
    scopeKind: LifeCapsuleScopeKind = LifeCapsuleScopeKind.RELATIONSHIP,
): LifeCapsuleCacheScope? {
    val normalizedAccountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val normalizedSpaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A null epoch is stored as an empty string, so a personal scope read back from JSON, where
    // optString yields an empty string, compares equal to one derived live.
    val normalizedEpoch = lifecycleEpoch?.trim().orEmpty()
    val normalizedCapabilitySnapshotId = capabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }
    when (scopeKind) {
        LifeCapsuleScopeKind.PERSONAL -> {
            if (normalizedSpaceId != personalLifeCapsuleScopeId(normalizedAccountId)) return null
            if (normalizedEpoch.isNotEmpty() || normalizedCapabilitySnapshotId != null) return null
        }
        LifeCapsuleScopeKind.RELATIONSHIP -> {
            if (normalizedEpoch.isEmpty()) return null
        }
        else -> Unit
    }
    return LifeCapsuleCacheScope(
        accountId = normalizedAccountId,
        spaceId = normalizedSpaceId,
        lifecycleEpoch = normalizedEpoch,
        capabilitySnapshotId = normalizedCapabilitySnapshotId,
        scopeKind = scopeKind,
    )
}

/**
 * Copies every field across, so requireCurrentLifeCapsuleScope can compare a scope derived now
 * against a request scope created earlier.
 */
internal fun LifeCapsuleCacheScope.toRequestScope(): LifeCapsuleRequestScope {
    return LifeCapsuleRequestScope(
        accountId = accountId,
        spaceId = spaceId,
        lifecycleEpoch = lifecycleEpoch,
        capabilitySnapshotId = capabilitySnapshotId,
        scopeKind = scopeKind,
    )
}

/**
 * Rebuilds a scope from the stored fields and compares it with the expected one. A blank or
 * missing kind is read as RELATIONSHIP. An unknown kind such as "team" also maps to RELATIONSHIP,
 * but then fails the wire-value check below and returns false.
 */
internal fun matchesLifeCapsuleCacheScope(
    cachedAccountId: String?,
    cachedSpaceId: String?,
    cachedLifecycleEpoch: String?,
    cachedCapabilitySnapshotId: String? = null,
    cachedScopeKind: String? = null,
    expectedScope: LifeCapsuleCacheScope,
): Boolean {
    val normalizedScopeKind = cachedScopeKind?.trim()?.takeIf { it.isNotEmpty() }
    val scopeKind = normalizedScopeKind
        ?.let { value ->
            LifeCapsuleScopeKind.entries.firstOrNull { kind -> kind.wireValue == value.lowercase() }
        }
        ?: LifeCapsuleScopeKind.RELATIONSHIP
    if (normalizedScopeKind != null && scopeKind.wireValue != normalizedScopeKind.lowercase()) return false
    return lifeCapsuleCacheScopeOrNull(
        accountId = cachedAccountId,
        spaceId = cachedSpaceId,
        lifecycleEpoch = cachedLifecycleEpoch,
        capabilitySnapshotId = cachedCapabilitySnapshotId,
        scopeKind = scopeKind,
    ) == expectedScope
}

/**
 * Sorts ascending and takes the last document as the accepted one. Every state and detail session
 * is then folded from oldest to newest with the merge functions, and tombstones are applied to the
 * merged state. Only state and detailSession are replaced on the accepted document, which keeps
 * its own id, revision, timestamps and settings.
 */
internal fun selectMergedLifeCapsuleLibraryDocument(
    documents: List<LifeCapsuleLibraryDocument>,
): LifeCapsuleLibraryDocument? {
    if (documents.isEmpty()) return null
    val ordered = documents.sortedWith(lifeCapsuleLibraryDocumentAscendingComparator)
    val accepted = ordered.lastOrNull() ?: return null
    val state = ordered.drop(1).fold(ordered.first().state) { left, right ->
        mergeLifeCapsuleLibraryState(left, right.state)
    }
    val detailSession = ordered.drop(1).fold(ordered.first().detailSession) { left, right ->
        mergeLifeCapsuleDetailSession(left, right.detailSession)
    }
    return accepted.copy(
        state = applyLifeCapsuleDeletionTombstones(state),
        detailSession = detailSession,
    )
}

/**
 * Maps a server clip to a local clip owned by self with empty labels and caption. An unparsable
 * capsule date becomes null, the remote id also serves as the local id, and the duration goes
 * through normalizeCoShootCaptureDurationSeconds.
 */
internal fun com.pelvania.mobile.records.LifeCapsuleClip.toLifeCapsuleRemoteClip(
    videoUriString: String,
    durationSeconds: Int,
): LifeCapsuleClip {
    val capturedDate = runCatching { LocalDate.parse(capsuleDate) }.getOrNull()
    return LifeCapsuleClip(
        id = id,
        memberId = "self",
        memberName = "",
        locationLabel = "",
        capturedOnDate = capturedDate,
        durationSeconds = normalizeCoShootCaptureDurationSeconds(durationSeconds),
        postedAtLabel = "",
        caption = "",
        tone = "rose",
        videoUriString = videoUriString,
        remoteClipId = id,
        remoteMediaKey = mediaKey,
        remoteOwnerAccountId = ownerAccountId,
        remoteSignedUrl = signedUrl,
        remoteSignedUrlExpiresAt = expiresAt,
        slotHour = slotHour,
    )
}

/**
 * Returns null for a null object, a missing key, JSON null or a blank value; otherwise it returns
 * the trimmed text.
 */
private fun optNullableString(
    json: JSONObject?,
    key: String,
): String? {
    if (json == null || json.isNull(key)) return null
    return json.optString(key).trim().ifEmpty { null }
}

/**
 * A missing key or JSON null gives null, while a non-numeric value comes back as 0 from optInt.
 */
private fun optNullableInt(
    json: JSONObject,
    key: String,
): Int? {
    return if (json.isNull(key)) null else json.optInt(key)
}

/**
 * Reads the snapshot written by cacheTodayRemoteClips and builds its own transport and mirror
 * stores from the context. Any failure, a missing scope, or an envelope from another scope gives
 * an empty list.
 */
internal fun readCachedLifeCapsuleRemoteClips(context: Context): List<LifeCapsuleRemoteClipSnapshot> {
    val cached = runCatching {
        context.getSharedPreferences(LIFE_CAPSULE_CACHE_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString("today_remote_clips", null)
    }.getOrNull()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return emptyList()

    return runCatching {
        val scope = currentLifeCapsuleCacheScopeOrNull(
            transportRepository = LifeFeaturesTransportRepository.fromContext(context),
            mirror = AppMirrorStore.fromContext(context).read(),
        ) ?: return@runCatching emptyList()
        val json = JSONObject(cached)
        if (!matchesLifeCapsuleCacheScope(
                cachedAccountId = json.optString("accountId"),
                cachedSpaceId = json.optString("spaceId"),
                cachedLifecycleEpoch = json.optString("lifecycleEpoch"),
                cachedCapabilitySnapshotId = optNullableString(json, "capabilitySnapshotId"),
                cachedScopeKind = json.optString("scopeKind"),
                expectedScope = scope,
            )
        ) {
            return@runCatching emptyList()
        }
        // This return leaves readCachedLifeCapsuleRemoteClips itself with an empty list, the same
        // result as the labelled returns above.
        val array = json.optJSONArray("clips") ?: return emptyList()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // An unparsable date becomes null instead of failing the entry. Every object entry
                // yields a snapshot, even if all its fields are null.
                val capsuleDate = optNullableString(item, "capsuleDate")
                    ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
                add(
                    LifeCapsuleRemoteClipSnapshot(
                        remoteClipId = optNullableString(item, "id"),
                        mediaKey = optNullableString(item, "mediaKey"),
                        ownerAccountId = optNullableString(item, "ownerAccountId"),
                        signedUrl = optNullableString(item, "signedUrl"),
                        expiresAt = optNullableString(item, "expiresAt"),
                        capsuleDate = capsuleDate,
                        slotHour = optNullableInt(item, "slotHour"),
                    ),
                )
            }
        }
    }.getOrElse { emptyList() }
}

/**
 * Tries matches in order: remote clip id, then media key, then owner account plus date plus slot
 * hour. For example, a clip with no remote id or key, owner a1, a captured date and postedAtLabel
 * 09:00 matches a snapshot with owner a1, the same date and hour 9.
 */
internal fun findCachedLifeCapsuleRemoteClipSnapshot(
    clip: LifeCapsuleClip,
    cachedClips: List<LifeCapsuleRemoteClipSnapshot>,
): LifeCapsuleRemoteClipSnapshot? {
    clip.remoteClipId?.trim()?.takeIf { it.isNotEmpty() }?.let { remoteClipId ->
        cachedClips.firstOrNull { snapshot -> snapshot.remoteClipId == remoteClipId }?.let { return it }
    }

    clip.remoteMediaKey?.trim()?.takeIf { it.isNotEmpty() }?.let { remoteMediaKey ->
        cachedClips.firstOrNull { snapshot -> snapshot.mediaKey == remoteMediaKey }?.let { return it }
    }

    val ownerAccountId = clip.remoteOwnerAccountId?.trim()?.takeIf { it.isNotEmpty() }
    val capsuleDate = clip.capturedOnDate
    // The hour comes from slotHour, or else from the label: "09:00" gives 9, but "09:00:00" gives
    // null because the label must have exactly two parts.
    val slotHour = clip.slotHour ?: clip.postedAtLabel.parseLifeCapsuleSlotHourLabel()
    if (ownerAccountId == null || capsuleDate == null || slotHour == null) {
        return null
    }

    return cachedClips.firstOrNull { snapshot ->
        snapshot.ownerAccountId == ownerAccountId &&
            snapshot.capsuleDate == capsuleDate &&
            snapshot.slotHour == slotHour
    }
}

/**
 * Returns null when no snapshot matches, so the caller can tell that nothing was found. Ids,
 * owner, date and hour keep the clip's own values and only fill gaps, while the signed URL and its
 * expiry prefer the snapshot's, which is rewritten on each successful refresh.
 */
internal fun enrichLifeCapsuleClipWithCachedRemoteMetadata(
    context: Context,
    clip: LifeCapsuleClip,
): LifeCapsuleClip? {
    val snapshot = findCachedLifeCapsuleRemoteClipSnapshot(
        clip = clip,
        cachedClips = readCachedLifeCapsuleRemoteClips(context),
    ) ?: return null
    return clip.copy(
        capturedOnDate = clip.capturedOnDate ?: snapshot.capsuleDate,
        remoteClipId = clip.remoteClipId ?: snapshot.remoteClipId,
        remoteMediaKey = clip.remoteMediaKey ?: snapshot.mediaKey,
        remoteOwnerAccountId = clip.remoteOwnerAccountId ?: snapshot.ownerAccountId,
        remoteSignedUrl = snapshot.signedUrl ?: clip.remoteSignedUrl,
        remoteSignedUrlExpiresAt = snapshot.expiresAt ?: clip.remoteSignedUrlExpiresAt,
        slotHour = clip.slotHour ?: snapshot.slotHour,
    )
}

// Reads the hour from an "HH:mm" label; anything outside 0..23 yields null.
private fun String.parseLifeCapsuleSlotHourLabel(): Int? {
    val parts = split(":")
    if (parts.size != 2) return null
    // Only the hour part is checked and the minutes are not validated, so "7:99" gives 7.
    return parts.firstOrNull()?.toIntOrNull()?.takeIf { it in 0..23 }
}
