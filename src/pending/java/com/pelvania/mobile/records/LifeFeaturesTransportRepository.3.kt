package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject

/**
 * Each network step is a constructor lambda. The defaults build a new NativeApiClient and
 * transport on every invocation, and several optional calls default to null.
 */
internal class LifeFeaturesTransportRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = {
        NativeAuthRouteSessionStore.currentSession()
    },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {
        NativeAuthRouteSessionStore.saveSession(it)
    },
    private val activeSpaceIdReader: () -> Any? = {
        NativeAuthRouteSessionStore.currentSession()?.let {
            // The active space is looked up by the current session's accountId; with no session
            // this yields null.
            NativeAuthRouteSpaceContextStore.currentSpace(it.accountId)
        }
    },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { session ->
        NativeAuthTransport(NativeApiClient()).refreshSession(NativeAuthSessionStore.snapshot(session))
    },
    private val listLifeCapsuleStorageRecordsJsonCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String?,
    ) -> String = { session, spaceId, kind ->
        LifeCapsuleTransport(NativeApiClient())
            .listLifeCapsuleStorageRecordsJson(session, spaceId, kind)
    },
    private val createLifeCapsuleStorageRecordCall: suspend (
        NativeAuthSessionSnapshot,
        LifeCapsuleStorageRecordRequest,
    ) -> String = { session, request ->
        LifeCapsuleTransport(NativeApiClient())
            .createLifeCapsuleStorageRecordJson(session, request)
    },
    private val deleteLifeCapsuleStorageRecordCall: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> String = { session, recordId ->
        LifeCapsuleTransport(NativeApiClient())
            .deleteLifeCapsuleStorageRecordJson(session, recordId)
    },
    private val lifeCapsuleMutationCall: (
        suspend (NativeAuthSessionSnapshot) -> String
    )? = { session ->
        LifeCapsuleTransport(NativeApiClient()).mutateLifeCapsuleJson(session)
    },
    private val lifeCapsuleSyncCall: (
        suspend (NativeAuthSessionSnapshot, String) -> String
    )? = { session, spaceId ->
        LifeCapsuleTransport(NativeApiClient()).syncLifeCapsuleJson(session, spaceId)
    },
    private val lifeCapsuleClipUpdateCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleClipUpdateRequest) -> String
    )? = { session, request ->
        LifeCapsuleTransport(NativeApiClient()).updateLifeCapsuleClipJson(session, request)
    },
    private val lifeCapsuleClipDeleteCall: (
        suspend (NativeAuthSessionSnapshot, String) -> String
    )? = { session, clipId ->
        LifeCapsuleTransport(NativeApiClient()).deleteLifeCapsuleClipJson(session, clipId)
    },
    private val lifeCapsuleClipListCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleSpaceIdRequest) -> String
    )? = { session, request ->
        LifeCapsuleTransport(NativeApiClient()).listLifeCapsuleClipsJson(session, request)
    },
    private val lifeCapsuleClipCountCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleSpaceIdRequest) -> String
    )? = { session, request ->
        LifeCapsuleTransport(NativeApiClient()).countLifeCapsuleClipsJson(session, request)
    },
    private val lifeCapsuleShareCall: (
        suspend (NativeAuthSessionSnapshot) -> String
    )? = { session ->
        LifeCapsuleTransport(NativeApiClient()).shareLifeCapsuleClipJson(session)
    },
    private val lifeCapsuleUnshareCall: (
        suspend (NativeAuthSessionSnapshot) -> String
    )? = { session ->
        LifeCapsuleTransport(NativeApiClient()).unshareLifeCapsuleClipJson(session)
    },
    private val lifeCapsuleRefreshCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleSpaceIdRequest) -> String
    )? = null,
    private val lifeCapsuleStatusCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleSpaceIdRequest, String) -> String
    )? = null,
    private val lifeCapsuleMembersCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleSpaceIdRequest) -> String
    )? = { session, request ->
        LifeCapsuleTransport(NativeApiClient()).listLifeCapsuleMembersJson(session, request)
    },
    private val lifeCapsuleInviteCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleInviteTTLRequest) -> String
    )? = { session, request ->
        LifeCapsuleTransport(NativeApiClient()).createLifeCapsuleInviteJson(session, request)
    },
    private val lifeCapsuleBatchCall: (
        suspend (NativeAuthSessionSnapshot, String, String, LifeCapsuleClipBatchRequest) -> String
    )? = { session, spaceId, clipId, request ->
        LifeCapsuleTransport(NativeApiClient()).batchUpdateLifeCapsuleClipsJson(session, spaceId, clipId, request)
    },
    private val lifeCapsuleTagCall: (
        suspend (NativeAuthSessionSnapshot, String) -> String
    )? = { session, spaceId ->
        LifeCapsuleTransport(NativeApiClient()).listLifeCapsuleTagsJson(session, spaceId)
    },
    private val lifeCapsuleMediaCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleSpaceIdRequest) -> String
    )? = { session, request ->
        LifeCapsuleTransport(NativeApiClient()).listLifeCapsuleMediaJson(session, request)
    },
    private val lifeCapsuleCommentCall: (
        suspend (NativeAuthSessionSnapshot, String) -> String
    )? = { session, clipId ->
        LifeCapsuleTransport(NativeApiClient()).listLifeCapsuleCommentsJson(session, clipId)
    },
    private val lifeCapsuleReactionCall: (
        suspend (NativeAuthSessionSnapshot, String) -> String
    )? = { session, clipId ->
        LifeCapsuleTransport(NativeApiClient()).toggleLifeCapsuleReactionJson(session, clipId)
    },
    private val lifeCapsuleArchiveCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleExportRequest) -> String
    )? = { session, request ->
        LifeCapsuleTransport(NativeApiClient()).exportLifeCapsuleArchiveJson(session, request)
    },
    private val lifeCapsuleStorageSourceReferenceIdFactory: () -> String = {
        "native-android-${System.nanoTime()}"
    },
    private val lifeCapsuleRestoreCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleRestoreRequest, String) -> String
    )? = null,
    private val lifeCapsuleExportCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleExportRequest, String) -> String
    )? = null,
    private val lifeCapsuleImportCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleImportRequest, String) -> String
    )? = null,
    private val lifeCapsuleAuditCall: (
        suspend (NativeAuthSessionSnapshot, String, String, String) -> String
    )? = null,
    private val lifeCapsuleBatchImportCall: (
        suspend (NativeAuthSessionSnapshot, LifeCapsuleBatchImportRequest, String) -> String
    )? = null,
    private val lifeCapsuleProgressListener: ((LifeCapsuleProgressPayload) -> Unit)? = null,
    internal val canonicalProductionTransport: Boolean = false,
) {
    internal suspend fun createLifeCapsuleStorageRecord(
        kind: String,
        title: String,
        summary: String? = null,
        content: String? = null,
        visibility: String = "relationship_shared",
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeCapsuleStorageRecord {
        // The whole block runs inside the refresh-retry wrapper, which uses the injected session
        // reader, saver and refresh call.
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            signInRequiredMessage = "Sign in before loading 同拍.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // An explicit expected scope takes precedence over the active space, so the record is
            // created in the caller's space even if the active space differs.
            val spaceId = expectedScope?.spaceId ?: requireActiveSpaceId()
            // Blank summary or content becomes null, and blank visibility falls back to
            // "relationship_shared". Kind and title are only trimmed, never checked for emptiness.
            // The default factory yields one id per call, such as "native-android-" followed by
            // the current nanoTime.
            val record = createLifeCapsuleStorageRecordCall(
                session,
                LifeCapsuleStorageRecordRequest(
                    spaceId = spaceId,
                    kind = kind.trim(),
                    title = title.trim(),
                    summary = summary?.trim()?.takeIf { it.isNotEmpty() },
                    content = content?.trim()?.takeIf { it.isNotEmpty() },
                    visibility = visibility.trim().ifEmpty { "relationship_shared" },
                    sourceReferenceIds = listOf(lifeCapsuleStorageSourceReferenceIdFactory()),
                ),
            )
            // Checked again after the suspending call returns, so a response is parsed only if the
            // scope still passes at that point; a failure here discards the created record's
            // response.
            requireLifeCapsuleRequestScope(session, expectedScope)
            // The create response is parsed as an envelope, while delete and list parse bare
            // records; the returned spaceId must also match the expected scope.
            parseLifeCapsuleStorageRecordEnvelope(record)
                .also { requireLifeCapsuleResponseScope(it.spaceId, expectedScope) }
        }
    }

    internal suspend fun deleteLifeCapsuleStorageRecord(
        recordId: String,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeCapsuleStorageRecord {
        // Trimming before validation means "  " is rejected here, before any session is read or
        // network call is made.
        val normalizedRecordId = recordId.trim()
        require(normalizedRecordId.isNotEmpty()) { "Life Capsule storage record ID is required." }
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            signInRequiredMessage = "Sign in before updating 同拍.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            val record = deleteLifeCapsuleStorageRecordCall(session, normalizedRecordId)
            // Repeats the scope check after the suspending delete call, before the response is
            // parsed.
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Any record whose spaceId fails the expected scope causes an error, even though the
            // delete already completed.
            parseLifeCapsuleStorageRecord(record)
                .also { requireLifeCapsuleResponseScope(it.spaceId, expectedScope) }
        }
    }

    internal suspend fun listLifeCapsuleStorageRecords(
        kind: String? = null,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): List<LifeCapsuleStorageRecord> {
        // Unlike create, listing does not generate a source reference id; only the space and
        // optional kind are sent.
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            signInRequiredMessage = "Sign in before loading 同拍.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            val spaceId = expectedScope?.spaceId ?: requireActiveSpaceId()
            // A blank or whitespace kind is sent as null, the same as omitting it.
            val normalizedKind = kind?.trim()?.takeIf { it.isNotEmpty() }
            val recordsJson = listLifeCapsuleStorageRecordsJsonCall(session, spaceId, normalizedKind)
            // Rechecked after the suspending list call and before any record is parsed.
            requireLifeCapsuleRequestScope(session, expectedScope)
            // The response is a bare array; wrap it so it parses as an object.
            SimpleJsonObject.parse("""{"items":$recordsJson}""")
                .objectList("items")
                .map(::parseLifeCapsuleStorageRecord)
                .also { records -> records.forEach { requireLifeCapsuleResponseScope(it.spaceId, expectedScope) } }
        }
    }

    // A blank or whitespace accountId is reported as null, the same as having no session.
    public fun currentAccountId(): String? =
        currentSessionReader()?.accountId?.trim()?.takeIf { it.isNotEmpty() }

    public fun activeRelationshipSpaceIdOrNull(): String? =
        cachedRelationshipSpaceId()

    // Personal scope needs both no cached relationship space and no leftover relationship scope
    // state; either one alone keeps it unavailable.
    public fun isPersonalLifeScopeAvailable(): Boolean =
        cachedRelationshipSpaceId() == null && !hasRelationshipScopeResidue()
}
