/*
 * Transport for the 同拍 life capsule and 瞬间 life screen features. Each public operation reads the
 * stored session and runs through withSessionRefreshRetry inside a captured request scope. Around
 * its injected network calls it re-checks that the account, relationship space, lifecycle epoch
 * and capability snapshot still match the scope the caller captured. Media writes follow a fixed
 * order: create an upload intent, upload the bytes on the IO dispatcher, complete the intent, then
 * register a legacy record or a canonical item. The companion holds the path and body builders,
 * the byte upload client, the strict JSON parsers and the fromContext production wiring.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.lifecapsule.LIFE_CAPSULE_LEGACY_CLIP_IDEMPOTENCY_PREFIX
import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.TlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.debug.NativeDebugSession
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Installs a LifeRequestScopeContext element for the duration of block. The captured* readers
 * below then return the scope's values instead of reading the app mirror. With no scope, block
 * runs in the caller's context unchanged, so those readers fall back to the mirror.
 */
private suspend fun <T> withCapturedLifeRequestScope(
    expectedScope: LifeCapsuleRequestScope?,
    block: suspend () -> T,
): T {
    if (expectedScope == null) return block()
    val authorityHeaders = expectedScope.authorityHeaders()
    // Only a RELATIONSHIP scope contributes a segment ID. Any other scope kind captures null, and
    // because a captured null still wins over the mirror, requests in a personal scope carry no
    // relationship segment.
    val relationshipSegmentId =
        if (expectedScope.scopeKind == LifeCapsuleScopeKind.RELATIONSHIP) {
            expectedScope.spaceId?.trim()
        } else {
            null
        }
    return withContext(
        LifeRequestScopeContext(
            authorityHeaders = authorityHeaders,
            relationshipSegmentId = relationshipSegmentId,
        ),
    ) {
        block()
    }
}

/**
 * The source lambda is only called when no scope element is present, so a captured scope's headers
 * are never mixed with mirror state read later.
 */
internal suspend fun capturedLifeAuthorityHeaders(
    source: () -> AppMirrorSnapshot,
): Map<String, String> =
    coroutineContext[LifeRequestScopeContext.Key]?.authorityHeaders
        ?: source().relationshipAuthorityHeaders()

// A captured scope wins even when it carries no relationship segment.
internal suspend fun capturedLifeRelationshipSegmentId(
    source: () -> AppMirrorSnapshot,
): String? {
    val context = coroutineContext[LifeRequestScopeContext.Key]
    return if (context != null) {
        context.relationshipSegmentId
    } else {
        source().activeRelationshipSpaceIdOrNull()
    }
}

/**
 * Returning Nothing lets this fill any call lambda's result type. fromContext uses it for the
 * three storage record calls, which throw UnsupportedOperationException as soon as they are
 * invoked.
 */
internal fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("LifeFeaturesTransportRepository missing dependency for $methodName")

// Timeouts for the life capsule byte upload transport.
private const val LIFE_CAPSULE_UPLOAD_CONNECT_TIMEOUT_MS = 30_000L

private const val LIFE_CAPSULE_UPLOAD_READ_TIMEOUT_MS = 180_000L

private const val LIFE_CAPSULE_UPLOAD_WRITE_TIMEOUT_MS = 180_000L

private const val LIFE_CAPSULE_UPLOAD_CALL_TIMEOUT_MS = 240_000L

// Validation patterns for canonical identifiers, product dates (yyyy-MM-dd) and months (yyyy-MM).
private val CANONICAL_IDENTIFIER_PATTERN = Regex("""^[A-Za-z0-9][A-Za-z0-9._:-]*$""")

/**
 * Months are limited to 01..12 and days to 01..31. A February 30th passes this pattern and is
 * rejected later by the LocalDate round trip in canonicalLifeScreenDateOrNull.
 */
private val CANONICAL_PRODUCT_DATE_PATTERN = Regex("""^\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\d|3[01])$""")

private val CANONICAL_MONTH_PATTERN = Regex("""^\d{4}-(0[1-9]|1[0-2])$""")

/**
 * Each network step is an injected function. When the nullable canonical* functions are non-null,
 * operations take the canonical path. canonicalProductionTransport turns on strict canonical-only
 * parsing and makes the operations the canonical contract lacks throw. currentSessionReader and
 * appMirrorReader are called again at every check, so scope checks see the latest stored state
 * rather than a value taken at construction.
 */
class LifeFeaturesTransportRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val appMirrorReader: () -> AppMirrorSnapshot,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val listLifeCapsuleStorageRecordsJsonCall: suspend (NativeAuthSessionSnapshot, String, String?) -> String,
    private val createLifeCapsuleStorageRecordCall: suspend (NativeAuthSessionSnapshot, LifeCapsuleStorageRecordRequest) -> String,
    private val deleteLifeCapsuleStorageRecordCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val getLifeCapsuleTodayCall: suspend (NativeAuthSessionSnapshot) -> String,
    private val updateLifeCapsuleSettingsCall: suspend (NativeAuthSessionSnapshot, UpdateLifeCapsuleSettingsRequest) -> String,
    private val createLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, CreateLifeCapsuleClipRequest) -> String,
    private val confirmLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val retakeLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val deleteLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val getLifeScreenTodayCall: suspend (NativeAuthSessionSnapshot) -> String,
    private val listLifeScreenDatesCall: suspend (NativeAuthSessionSnapshot) -> String,
    private val listLifeScreenDatesForMonthCall: (suspend (NativeAuthSessionSnapshot, String) -> String)?,
    private val getLifeCapsuleMonthlyViewCall: (suspend (NativeAuthSessionSnapshot, String, Int) -> String)?,
    private val getLifeScreenDayCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val createLifeCapsuleUploadIntentCall: suspend (NativeAuthSessionSnapshot, LifeCapsuleUploadIntentRequest) -> LifeCapsuleUploadIntent,
    internal val uploadLifeCapsuleBytesCall: suspend (String, ByteArray, Map<String, String>, String?) -> Unit,
    private val completeLifeCapsuleUploadIntentCall: suspend (NativeAuthSessionSnapshot, String) -> Unit,
    private val createLifeScreenPhotoCall: suspend (NativeAuthSessionSnapshot, CreateLifeScreenPhotoRequest) -> String,
    private val deleteLifeScreenPhotoCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val createLifeScreenVoicePostcardCall: suspend (NativeAuthSessionSnapshot, CreateVoicePostcardRequest) -> String,
    private val deleteLifeScreenVoicePostcardCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val lifeCapsuleStorageSourceReferenceIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val canonicalCaptureSessionCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String)? = null,
    private val canonicalSetlogSubmissionCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String)? = null,
    private val canonicalMomentItemCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String)? = null,
    private val canonicalUpdateCaptionCall: (suspend (NativeAuthSessionSnapshot, String, String, String) -> String)? = null,
    private val canonicalDeleteItemCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String)? = null,
    private val canonicalMediaReadUrlFactory: ((mediaId: String) -> String?)? = { null },
    internal val canonicalProductionTransport: Boolean = false,
) {

    // Writes a storage record into the expected scope's space or, with no scope, into the cached
    // relationship space; requireActiveSpaceId throws when none is cached. Optional text is
    // trimmed and blank values become null, a blank visibility becomes relationship_shared, and
    // one fresh ID from the factory becomes the single source reference.
    internal suspend fun createLifeCapsuleStorageRecord(
        kind: String,
        title: String,
        summary: String? = null,
        content: String? = null,
        visibility: String = "relationship_shared",
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeCapsuleStorageRecord {
        // The message is what withSessionRefreshRetry reports when no session is stored; the
        // operation lambda receives the session to use.
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading 同拍.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            val spaceId = expectedScope?.spaceId ?: requireActiveSpaceId()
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
            // The scope is checked again after the network call, so an account or space switch
            // during the request stops the result from reaching the caller.
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Create replies wrap the record in an asset object, unlike the bare record returned
            // by delete. The parsed record's space must equal the expected scope's space.
            parseLifeCapsuleStorageRecordEnvelope(record)
                .also { requireLifeCapsuleResponseScope(it.spaceId, expectedScope) }
        }
    }

    internal suspend fun deleteLifeCapsuleStorageRecord(
        recordId: String,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeCapsuleStorageRecord {
        // A blank ID fails with IllegalArgumentException before any session is read or request is
        // sent.
        val normalizedRecordId = recordId.trim()
        require(normalizedRecordId.isNotEmpty()) { "Life Capsule storage record ID is required." }
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating 同拍.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            val record = deleteLifeCapsuleStorageRecordCall(session, normalizedRecordId)
            requireLifeCapsuleRequestScope(session, expectedScope)
            // The reply is parsed as a bare record; the string overload parses the JSON first.
            parseLifeCapsuleStorageRecord(record)
                .also { requireLifeCapsuleResponseScope(it.spaceId, expectedScope) }
        }
    }

    internal suspend fun listLifeCapsuleStorageRecords(
        kind: String? = null,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): List<LifeCapsuleStorageRecord> {
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading 同拍.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Same space choice as on create: the scope's space, otherwise the cached relationship
            // space or an exception.
            val spaceId = expectedScope?.spaceId ?: requireActiveSpaceId()
            // A blank kind is passed to the call as null rather than as an empty string.
            val normalizedKind = kind?.trim()?.takeIf { it.isNotEmpty() }
            val recordsJson = listLifeCapsuleStorageRecordsJsonCall(session, spaceId, normalizedKind)
            // Every record must belong to the expected space, so one record from another space
            // fails the whole list.
            requireLifeCapsuleRequestScope(session, expectedScope)
            // The response is a bare array; wrap it so it parses as an object.
            SimpleJsonObject.parse("""{"items":$recordsJson}""")
                .objectList("items")
                .map(::parseLifeCapsuleStorageRecord)
                .also { records -> records.forEach { requireLifeCapsuleResponseScope(it.spaceId, expectedScope) } }
        }
    }

    // Returns null both when there is no stored session and when its account ID is blank after
    // trimming.
    public fun currentAccountId(): String? =
        currentSessionReader()?.accountId?.trim()?.takeIf { it.isNotEmpty() }

    // A debug session bypasses the mirror and reports the fixed debug-pair-space only while the
    // mock backend says it is bound. Otherwise the mirror must be marked bound before its active
    // space is looked up.
    fun activeRelationshipSpaceIdOrNull(): String? {
        val debugSession = currentSessionReader()
        if (NativeDebugSession.isDebugSession(debugSession)) {
            return if (NativeDebugMockBackend.isRelationshipBound()) "debug-pair-space" else null
        }
        val snapshot = appMirrorReader()
        if (!snapshot.relationshipBound) return null
        return snapshot.activeRelationshipSpaceIdOrNull()
    }

    // Personal scope needs two things: no cached relationship space, and no leftover relationship
    // field in the mirror as judged by hasRelationshipScopeResidue.
    public fun isPersonalLifeScopeAvailable(): Boolean =
        cachedRelationshipSpaceId() == null && !hasRelationshipScopeResidue()

    // The mirror's capability snapshot ID is ignored unless a relationship space is cached; a
    // blank ID becomes null.
    fun activeRelationshipCapabilitySnapshotIdOrNull(): String? {
        if (cachedRelationshipSpaceId() == null) return null
        return appMirrorReader().relationshipCapabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Parses the day reply with the session account and the media URL factory; in canonical
    // production mode a reply without a canonical day fails. Afterwards the top-level space, the
    // settings, every clip, any daily work and the life screen part must all match the expected
    // space.
    suspend fun getLifeCapsuleToday(expectedScope: LifeCapsuleRequestScope? = null): LifeFeaturesToday {
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading 同拍.",
        ) { currentSession ->
            requireLifeCapsuleRequestScope(currentSession, expectedScope)
            parseLifeFeaturesToday(
                getLifeCapsuleTodayCall(currentSession),
                expectedScope,
                currentSession.accountId,
                canonicalMediaReadUrlFactory,
                canonicalProductionTransport,
            ).also { response ->
                requireLifeCapsuleRequestScope(currentSession, expectedScope)
                requireLifeFeaturesTodayResponseScope(response, expectedScope)
            }
        }
    }

    // The monthly call is optional; when it is null the operation throws
    // UnsupportedOperationException inside the retry wrapper, after the first scope check. The
    // parser itself checks that the reply's segment matches a relationship scope and that a
    // personal scope carries no segment.
    suspend fun getLifeCapsuleMonthlyView(productMonth: String, weekday: Int, expectedScope: LifeCapsuleRequestScope? = null): LifeCapsuleMonthlyView =
        withLifeSessionRefreshRetry(expectedScope, currentSessionReader, sessionSaver, refreshSessionCall, "Sign in before loading 同拍.") { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            val call = getLifeCapsuleMonthlyViewCall ?: throw UnsupportedOperationException("Canonical 同拍 monthly view is unavailable in this transport.")
            parseCanonicalLifeCapsuleMonthlyView(call(session, productMonth, weekday), expectedScope, session.accountId)
                .also { requireLifeCapsuleRequestScope(session, expectedScope) }
        }

    // The three reminder values go into the request as given, nulls included. The reply is parsed
    // as flat legacy settings or, when it has an account object or canonical mode is on, as
    // canonical settings. The expected scope's space and the session account serve as fallbacks in
    // that case.
    suspend fun updateLifeCapsuleSettings(
        reminderEnabled: Boolean? = null,
        reminderStartHour: Int? = null,
        reminderEndHour: Int? = null,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeCapsuleSettings {
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating 同拍.",
        ) { currentSession ->
            requireLifeCapsuleRequestScope(currentSession, expectedScope)
            parseLifeCapsuleSettings(
                json = SimpleJsonObject.parse(
                    updateLifeCapsuleSettingsCall(
                        currentSession,
                        UpdateLifeCapsuleSettingsRequest(
                            reminderEnabled = reminderEnabled,
                            reminderStartHour = reminderStartHour,
                            reminderEndHour = reminderEndHour,
                        ),
                    ),
                ),
                fallbackSpaceId = expectedScope?.spaceId,
                fallbackOwnerAccountId = currentSession.accountId,
                canonicalOnly = canonicalProductionTransport,
            ).also { settings ->
                requireLifeCapsuleRequestScope(currentSession, expectedScope)
                // With no relationship segment in a canonical reply, the fallback space is the
                // expected scope's own space, so this check passes for a matching personal scope.
                requireLifeCapsuleResponseScope(settings.spaceId, expectedScope)
            }
        }
    }

    // Flow: pick an idempotency key, create an upload intent sized from the draft bytes, upload on
    // the IO dispatcher, complete the intent, then register the clip through the canonical capture
    // session and submission or the legacy clip call. The same key is sent to the intent and to
    // every later registration call. Scope checks between steps stop the flow before the next
    // server write if the account or space changes.
    suspend fun createLifeCapsuleClip(
        draft: LifeCapsuleClipDraft,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        return withLifeSessionRefreshRetry(expectedScope, currentSessionReader, sessionSaver, refreshSessionCall, "Sign in before updating 同拍.") { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Without a usable draft key the key is the imported legacy prefix, a hyphen and a
            // random UUID. The key is computed inside the retry lambda, so a rerun of the lambda
            // without a draft key gets a new one.
            val idempotencyKey = draft.idempotencyKey?.trim()?.takeIf(String::isNotEmpty)
                ?: "$LIFE_CAPSULE_LEGACY_CLIP_IDEMPOTENCY_PREFIX-${UUID.randomUUID()}"
            // The intent's purpose is the same imported prefix, and its space is the scope's space
            // or the cached relationship space.
            val intent = createLifeCapsuleUploadIntentCall(
                session,
                LifeCapsuleUploadIntentRequest(
                    purpose = LIFE_CAPSULE_LEGACY_CLIP_IDEMPOTENCY_PREFIX,
                    mimeType = draft.mimeType.trim(),
                    fileName = draft.fileName,
                    sizeBytes = draft.bytes.size.toLong(),
                    spaceId = expectedScope?.spaceId ?: resolveLifeCapsuleSpaceId(),
                    idempotencyKey = idempotencyKey
                )
            )
            requireLifeCapsuleRequestScope(session, expectedScope)
            // LifeCapsuleClipUploader gets this repository, whose internal
            // uploadLifeCapsuleBytesCall lives in the same module, along with the intent and the
            // draft. It runs as the block on Dispatchers.IO, so the suspend caller is not blocked
            // on the main dispatcher.
            withContext(Dispatchers.IO, LifeCapsuleClipUploader(this@LifeFeaturesTransportRepository, intent, draft))
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Completion is keyed by the media key the server returned in the intent, not by the
            // idempotency key.
            completeLifeCapsuleUploadIntentCall(session, intent.mediaKey)
            requireLifeCapsuleRequestScope(session, expectedScope)
            val canonicalCaptureSessionCall = canonicalCaptureSessionCall
            val canonicalSetlogSubmissionCall = canonicalSetlogSubmissionCall
            // Canonical transport opens a capture session first, then submits the uploaded media into it.
            if (canonicalCaptureSessionCall != null && canonicalSetlogSubmissionCall != null) {
                // Both canonical IDs are derived from the idempotency key, so they repeat whenever
                // the key repeats. For key k they are "client-k" and "submission-k", after
                // sanitizing and the 128-character cap.
                val canonicalSessionId = boundedCanonicalIdentifier("client", idempotencyKey)
                val captureSessionBody = buildCanonicalCaptureSessionBody(canonicalSessionId)
                val captureSession = canonicalCaptureSessionCall(session, captureSessionBody, idempotencyKey)
                val captureObject = SimpleJsonObject.parse(captureSession)
                // A reply without the accepted flag is treated as not accepted, and the clip fails
                // with IllegalStateException.
                if (!captureObject.boolean("accepted", false)) {
                    error("Canonical 同拍 capture session was not accepted.")
                }
                val captureSessionId = captureObject.requiredString("sessionId")
                // The capture session's hour, or the draft slot hour when that is absent, clamped
                // to 0..23 (25 becomes 23). In canonical mode parseCanonicalSetlogClip defaults
                // expectedSlotHour to this value, so the submitted item's hour must equal it and
                // its role must be self. In legacy mode it only fills a missing hour.
                val fallbackHour = captureObject.long("hour", draft.slotHour.toLong()).toInt().coerceIn(0, 23)
                val submissionId = boundedCanonicalIdentifier("submission", idempotencyKey)
                // The submission links the capture session to the completed media key; the body
                // declares the media as one video.
                val submissionBody = buildCanonicalSetlogSubmissionBody(submissionId, captureSessionId, intent.mediaKey)
                val submissionResponse = canonicalSetlogSubmissionCall(session, submissionBody, idempotencyKey)
                val clip = parseCanonicalLifeCapsuleSubmission(
                    response = SimpleJsonObject.parse(submissionResponse),
                    mediaKey = intent.mediaKey,
                    expectedScope = expectedScope,
                    accountId = session.accountId,
                    fallbackHour = fallbackHour,
                    canonicalOnly = canonicalProductionTransport
                )
                requireLifeCapsuleRequestScope(session, expectedScope)
                requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
                // Returns from the retry lambda, so the legacy clip call below is skipped.
                return@withLifeSessionRefreshRetry clip
            }
            // Legacy path, taken when either canonical call is null. It registers the uploaded
            // media with the draft's duration, slot hour and source, plus the same idempotency
            // key.
            val body = createLifeCapsuleClipCall(
                session,
                CreateLifeCapsuleClipRequest(
                    mediaKey = intent.mediaKey,
                    mimeType = draft.mimeType.trim(),
                    durationMs = draft.durationMs,
                    slotHour = draft.slotHour,
                    source = draft.source,
                    idempotencyKey = idempotencyKey
                )
            )
            // Parsed in the legacy flat clip shape, which needs id, spaceId, ownerAccountId,
            // mediaKey, status and timestamps.
            val clip = parseLifeCapsuleClip(SimpleJsonObject.parse(body))
            requireLifeCapsuleRequestScope(session, expectedScope)
            requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
            clip
        }
    }

    // Throws before any session is read in canonical production mode; otherwise it goes through
    // mutateLifeCapsuleClip with the confirm call.
    suspend fun confirmLifeCapsuleClip(
        clipId: String,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        if (canonicalProductionTransport) {
            throw UnsupportedOperationException(
                "Canonical 同拍 Contract confirms an online capture during submission; confirmLifeCapsuleClip is not a released operation."
            )
        }
        return mutateLifeCapsuleClip(clipId, "Sign in before updating 同拍.", expectedScope, confirmLifeCapsuleClipCall)
    }

    // Gated the same way as confirmLifeCapsuleClip; outside canonical production mode it uses the
    // retake call.
    suspend fun retakeLifeCapsuleClip(
        clipId: String,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        if (canonicalProductionTransport) {
            throw UnsupportedOperationException(
                "Canonical 同拍 Contract has no retake operation; create a new capture session instead."
            )
        }
        return mutateLifeCapsuleClip(clipId, "Sign in before updating 同拍.", expectedScope, retakeLifeCapsuleClipCall)
    }

    // With a canonical delete call configured, deletion goes through the shared item endpoint and
    // is accepted only on a matching receipt. Without one, the legacy delete call runs through
    // mutateLifeCapsuleClip, which trims and checks the ID itself.
    suspend fun deleteLifeCapsuleClip(
        clipId: String,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        val canonicalDeleteItemCall = canonicalDeleteItemCall
        if (canonicalDeleteItemCall != null) {
            val normalizedClipId = clipId.trim()
            require(normalizedClipId.isNotEmpty()) { "同拍片段 ID is required." }
            return withLifeSessionRefreshRetry(expectedScope, currentSessionReader, sessionSaver, refreshSessionCall, "Sign in before updating 同拍.") { session ->
                requireLifeCapsuleRequestScope(session, expectedScope)
                // The request ID is "delete-" plus the sanitized clip ID, so deleting the same
                // clip again sends the same request ID.
                val response = canonicalDeleteItemCall(
                    session,
                    normalizedClipId,
                    boundedCanonicalIdentifier("delete", normalizedClipId)
                )
                val responseObject = SimpleJsonObject.parse(response)
                // An absent deleted flag counts as false, so a receipt without it fails with
                // IllegalStateException.
                check(responseObject.boolean("deleted", false)) { "Canonical 同拍删除未确认。" }
                // The receipt's itemId must be a valid canonical identifier, and it must name
                // exactly the requested clip before the deletion is accepted.
                val confirmedItemId = requireCanonicalIdentifier(
                    responseObject.requiredStringValue("itemId"),
                    "Canonical 同拍删除回执 itemId"
                )
                check(confirmedItemId == normalizedClipId) { "Canonical 同拍删除回执与请求 itemId 不一致。" }
                // The clip returned below is built on the device from the receipt. Its timestamps
                // are today's date in Asia/Shanghai formatted yyyy-MM-dd, not a server time. Its
                // space is the scope's space or canonical-life-capsule, so the response scope
                // check it would face always matches.
                requireLifeCapsuleRequestScope(session, expectedScope)
                // Local stand-in for the removed clip, built from the confirmed receipt.
                return@withLifeSessionRefreshRetry LifeCapsuleClip(
                    id = confirmedItemId,
                    spaceId = expectedScope?.spaceId ?: "canonical-life-capsule",
                    ownerAccountId = session.accountId,
                    capsuleDate = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(),
                    slotHour = 0,
                    status = "deleted",
                    source = "canonical",
                    mediaKey = "",
                    createdAt = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(),
                    updatedAt = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(),
                    deletedAt = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(),
                )
            }
        }
        return mutateLifeCapsuleClip(clipId, "Sign in before updating 同拍.", expectedScope, deleteLifeCapsuleClipCall)
    }

    // Needs the canonical caption call and throws UnsupportedOperationException without one. The
    // idempotency key is made once, outside the retry wrapper, so every attempt inside the wrapper
    // reuses it. A null caption is sent as an empty string.
    suspend fun updateLifeCapsuleCaption(
        itemId: String,
        caption: String?,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeCapsuleClip {
        val normalizedItemId = itemId.trim()
        require(normalizedItemId.isNotEmpty()) { "同拍片段 ID is required." }
        val updateCall = canonicalUpdateCaptionCall
            ?: throw UnsupportedOperationException(
                "Canonical 同拍 caption operation is unavailable in this transport.",
            )
        // Key is "caption-" plus a random UUID, which fits well under the 128-character limit.
        val idempotencyKey = boundedCanonicalIdentifier(
            prefix = "caption",
            value = UUID.randomUUID().toString(),
        )
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating 同拍.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            val updateBody = buildCanonicalCaptionUpdateBody(
                itemId = normalizedItemId,
                caption = caption.orEmpty(),
            )
            val payload = SimpleJsonObject.parse(
                updateCall(session, normalizedItemId, updateBody, idempotencyKey),
            )
            // Parsed with fallbackRole self and expectedSlotHour null. In canonical mode any hour
            // 0..23 is accepted but the role must be self, and with no expected product date the
            // date only has to be valid.
            val clip = parseCanonicalSetlogClip(
                item = payload,
                spaceId = expectedScope?.spaceId ?: "canonical-life-capsule",
                accountId = session.accountId,
                fallbackHour = 0,
                fallbackRole = "self",
                canonicalOnly = canonicalProductionTransport,
                expectedSlotHour = null,
            )
            // The response must describe the requested item; a reply for another item fails with
            // IllegalStateException.
            check(clip.id == normalizedItemId) {
                "Canonical 同拍 caption response item does not match the requested item."
            }
            requireLifeCapsuleRequestScope(session, expectedScope)
            requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
            clip
        }
    }

    // The raw day JSON goes through the string overload, which picks the canonical or legacy shape
    // by key. The day, each photo, each postcard and the single postcard field must then carry the
    // expected space.
    suspend fun getLifeScreenToday(
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeScreenToday = withLifeSessionRefreshRetry(
        expectedScope = expectedScope,
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "Sign in before loading 瞬间.",
    ) { session ->
        requireLifeCapsuleRequestScope(session, expectedScope)
        val rawPayload = getLifeScreenTodayCall(session)
        val response = parseLifeScreenToday(
            rawJson = rawPayload,
            expectedScope = expectedScope,
            accountId = session.accountId,
            mediaReadUrlFactory = canonicalMediaReadUrlFactory,
            canonicalOnly = canonicalProductionTransport,
        )
        requireLifeCapsuleRequestScope(session, expectedScope)
        requireLifeScreenPayloadScope(response, expectedScope)
        response
    }

    // capsuleDate is passed to the day call as given. Parsing and the scope checks are the same as
    // in getLifeScreenToday.
    suspend fun getLifeScreenDay(
        capsuleDate: String,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeScreenToday = withLifeSessionRefreshRetry(
        expectedScope = expectedScope,
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "Sign in before loading 瞬间.",
    ) { session ->
        requireLifeCapsuleRequestScope(session, expectedScope)
        val response = parseLifeScreenToday(
            rawJson = getLifeScreenDayCall(session, capsuleDate),
            expectedScope = expectedScope,
            accountId = session.accountId,
            mediaReadUrlFactory = canonicalMediaReadUrlFactory,
            canonicalOnly = canonicalProductionTransport,
        )
        requireLifeCapsuleRequestScope(session, expectedScope)
        requireLifeScreenPayloadScope(response, expectedScope)
        response
    }

    // A blank or null month becomes the current Asia/Shanghai month in yyyy-MM form. An explicit
    // month must match yyyy-MM with month 01..12, or the call fails with IllegalArgumentException
    // before any session is read.
    suspend fun listLifeScreenDates(
        productMonth: String? = null,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeScreenDateList {
        val normalizedMonth = productMonth?.trim()?.takeIf { it.isNotEmpty() }
        val monthForRequest = if (normalizedMonth != null) {
            require(CANONICAL_MONTH_PATTERN.matches(normalizedMonth)) {
                "productMonth is invalid."
            }
            normalizedMonth
        } else {
            YearMonth.now(ZoneId.of("Asia/Shanghai")).toString()
        }
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading 瞬间.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // The month reaches the server only through the optional per-month call in canonical
            // mode. When that call is null, or outside canonical mode, the plain date call is
            // used, which takes no month.
            val rawPayload = if (canonicalProductionTransport) {
                listLifeScreenDatesForMonthCall?.invoke(session, monthForRequest)
                    ?: listLifeScreenDatesCall(session)
            } else {
                listLifeScreenDatesCall(session)
            }
            val response = parseLifeScreenDateList(
                rawJson = rawPayload,
                expectedScope = expectedScope,
                accountId = session.accountId,
                canonicalOnly = canonicalProductionTransport,
            )
            // Runs whenever productMonth is non-null, even if it was blank and turned into the
            // current month. Only a null argument skips comparing the reply's month with the
            // requested one.
            if (canonicalProductionTransport && productMonth != null) {
                check(response.month == monthForRequest) {
                    "Canonical Life Screen date index month does not match the requested month."
                }
            }
            requireLifeCapsuleRequestScope(session, expectedScope)
            requireLifeScreenResponseScope(response.spaceId, expectedScope)
            response
        }
    }

    // Uploads the photo bytes, then registers them either as a canonical moment item
    // (when a canonical call is configured) or as a life-screen photo.
    suspend fun createLifeScreenPhoto(
        draft: LifeScreenPhotoDraft,
        idempotencyKey: String? = null,
        expectedScope: LifeCapsuleRequestScope?,
    ): LifeScreenPhoto {
        // Canonical inputs are resolved before any upload: the prompt position, the snapshot ID,
        // the product date and the idempotency key. Invalid input therefore fails before an upload
        // intent exists on the server.
        return withLifeSessionRefreshRetry(
            expectedScope,
            currentSessionReader,
            sessionSaver,
            refreshSessionCall,
            "Sign in before updating 瞬间.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // An unknown or blank wire value fails here in canonical mode. The legacy path sends
            // the trimmed prompt type unchecked.
            val canonicalPromptSlot = if (canonicalMomentItemCall != null) {
                LifeScreenPromptSpec.fromWireValue(draft.promptType.trim())
                    ?.let { spec ->
                        when (spec) {
                            LifeScreenPromptSpec.CURRENT_VIEW -> "photo_1"
                            LifeScreenPromptSpec.FOOD_OR_DRINK -> "photo_2"
                            LifeScreenPromptSpec.STREET_VIEW -> "photo_3"
                        }
                    }
                    ?: throw IllegalArgumentException("瞬间照片缺少有效的提示位。")
            } else {
                null
            }
            val canonicalPromptSnapshotId = if (canonicalMomentItemCall != null) {
                // A blank snapshot ID counts as missing. A present one must already be a valid
                // identifier, with no trimming.
                draft.promptSnapshotId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { requireCanonicalIdentifier(it, "Canonical 瞬间 promptSnapshotId") }
                    ?: throw IllegalArgumentException("Canonical 瞬间照片需要当天提示快照。")
            } else {
                null
            }
            val canonicalResolvedDate = if (canonicalMomentItemCall != null) {
                val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
                // An empty draft date becomes today in Asia/Shanghai. A non-empty one must be
                // canonical exactly, so " yyyy-MM-dd" with a leading space or a February 30th
                // fails.
                val resolvedDate = draft.productDate?.takeIf { it.isNotEmpty() } ?: today
                canonicalLifeScreenDateOrNull(resolvedDate)
                    ?: throw IllegalArgumentException("Canonical 瞬间照片 productDate is invalid.")
                resolvedDate
            } else {
                null
            }
            // Canonical keys come from the argument, then the draft, then "moment-" plus a random
            // UUID, and must be valid identifiers as given. An empty argument does not fall
            // through to the draft key; it goes straight to the UUID. Legacy keys are trimmed, and
            // a blank one becomes null.
            val createIdempotencyKey = if (canonicalMomentItemCall != null) {
                requireCanonicalIdentifier(
                    value = (
                        idempotencyKey
                            ?: draft.idempotencyKey
                        )
                        ?.takeIf { it.isNotEmpty() }
                        ?: "moment-${UUID.randomUUID()}",
                    fieldName = "Canonical Moment Idempotency-Key",
                )
            } else {
                (
                    idempotencyKey
                        ?: draft.idempotencyKey
                    )
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
            // The submission ID is "moment-" plus the sanitized key, so the generated key
            // "moment-abc" gives "moment-moment-abc".
            val canonicalSubmissionId = if (canonicalMomentItemCall != null) {
                requireCanonicalIdentifier(
                    boundedCanonicalIdentifier("moment", checkNotNull(createIdempotencyKey)),
                    "Canonical Moment submissionId",
                )
            } else {
                null
            }
            // The purpose separates canonical moment photos from legacy life screen photos. The
            // idempotency key is the one the later item call also sends.
            val uploadIntent = createLifeCapsuleUploadIntentCall(
                session,
                LifeCapsuleUploadIntentRequest(
                    if (canonicalMomentItemCall != null) "moment-photo" else "life-screen-photo",
                    draft.mimeType.trim(),
                    draft.fileName,
                    draft.bytes.size.toLong(),
                    expectedScope?.spaceId ?: resolveLifeCapsuleSpaceId(),
                    createIdempotencyKey,
                ),
            )
            // In canonical mode the returned media key must be a valid identifier before any bytes
            // are uploaded.
            val writeMediaReference = if (canonicalMomentItemCall != null) {
                requireCanonicalIdentifier(
                    value = uploadIntent.mediaKey,
                    fieldName = "Canonical Moment mediaId",
                )
            } else {
                uploadIntent.mediaKey
            }
            requireLifeCapsuleRequestScope(session, expectedScope)
            // LifeScreenPhotoUploader gets the repository, the intent and the draft, and runs as
            // the block on Dispatchers.IO.
            withContext(Dispatchers.IO, LifeScreenPhotoUploader(this@LifeFeaturesTransportRepository, uploadIntent, draft))
            requireLifeCapsuleRequestScope(session, expectedScope)
            // writeMediaReference equals the intent's media key in both modes; only canonical mode
            // validates it.
            completeLifeCapsuleUploadIntentCall(session, writeMediaReference)
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Legacy path: registers the photo metadata with the trimmed prompt type and upload
            // source, then returns.
            if (canonicalMomentItemCall == null) {
                val metadataResponseJson = createLifeScreenPhotoCall(
                    session,
                    CreateLifeScreenPhotoRequest(
                        draft.promptType.trim(),
                        draft.uploadSource.trim(),
                        uploadIntent.mediaKey,
                        draft.mimeType.trim(),
                        createIdempotencyKey,
                    ),
                )
                return@withLifeSessionRefreshRetry parseLifeScreenPhoto(
                    SimpleJsonObject.parse(metadataResponseJson)
                ).also { photo ->
                    requireLifeCapsuleRequestScope(session, expectedScope)
                    requireLifeScreenResponseScope(photo.spaceId, expectedScope)
                }
            }

            // Each of these was set under the same non-null canonicalMomentItemCall condition, so
            // none is null here; checkNotNull gives them non-null types.
            val promptType = checkNotNull(canonicalPromptSlot)
            val promptSnapshotId = checkNotNull(canonicalPromptSnapshotId)
            val resolvedDate = checkNotNull(canonicalResolvedDate)
            val submissionId = checkNotNull(canonicalSubmissionId)
            val momentResponseJson = canonicalMomentItemCall.invoke(
                session,
                buildCanonicalMomentItemBody(
                    submissionId = submissionId,
                    productDate = resolvedDate,
                    position = promptType,
                    promptSnapshotId = promptSnapshotId,
                    mediaKey = writeMediaReference,
                    mediaKind = "image",
                ),
                checkNotNull(createIdempotencyKey),
            )
            val momentResponse = SimpleJsonObject.parse(momentResponseJson)
            // Parsed with canonicalOnly true whatever the transport flag says, and with role self
            // expected. A reply item that is not retained parses to null and fails with
            // IllegalStateException.
            return@withLifeSessionRefreshRetry parseCanonicalMomentMediaItem(
                momentResponse,
                "photo_",
                "life-capsule-day-$resolvedDate",
                expectedScope?.spaceId ?: "canonical-life-capsule",
                resolvedDate,
                session.accountId,
                "self",
                canonicalMediaReadUrlFactory,
                true,
            )?.also { photo ->
                requireLifeCapsuleRequestScope(session, expectedScope)
                requireLifeScreenResponseScope(photo.spaceId, expectedScope)
            } ?: throw IllegalStateException("Canonical 瞬间照片响应缺少 retained media。")
        }
    }

    // Unlike most operations, expectedScope is required here. The canonical branch takes the photo
    // ID untrimmed and must get a matching receipt. The legacy branch sends the trimmed ID and
    // inspects the returned photo.
    suspend fun deleteLifeScreenPhoto(
        photoId: String,
        expectedScope: LifeCapsuleRequestScope
    ): LifeScreenItemDeletionReceipt =
        withLifeSessionRefreshRetry(
            expectedScope,
            currentSessionReader,
            sessionSaver,
            refreshSessionCall,
            "Sign in before updating 瞬间.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Prefer the canonical item deletion endpoint when it is configured.
            canonicalDeleteItemCall?.let { deleteItem ->
                val canonicalItemId = requireCanonicalIdentifier(photoId, "Canonical 瞬间 itemId")
                // "delete-" plus the item ID gives a stable request ID per item, as in
                // deleteLifeCapsuleClip.
                val stableRequestId = boundedCanonicalIdentifier("delete", canonicalItemId)
                val rawReceipt = deleteItem(session, canonicalItemId, stableRequestId)
                return@withLifeSessionRefreshRetry parseCanonicalLifeScreenItemDeletionReceipt(
                    response = SimpleJsonObject.parse(rawReceipt),
                    requestedItemId = canonicalItemId,
                ).also { requireLifeCapsuleRequestScope(session, expectedScope) }
            }
            val rawPhoto = deleteLifeScreenPhotoCall(session, photoId.trim())
            val photo = parseLifeScreenPhoto(SimpleJsonObject.parse(rawPhoto))
            // Deletion counts as confirmed when the status is deleted in any letter case or
            // deletedAt is set; only a photo with neither fails.
            if (!photo.status.equals("deleted", ignoreCase = true) && photo.deletedAt == null) {
                error("Life Screen photo deletion was not confirmed.")
            }
            requireLifeScreenResponseScope(photo.spaceId, expectedScope)
            LifeScreenItemDeletionReceipt(photo.id, true).also {
                requireLifeCapsuleRequestScope(session, expectedScope)
            }
        }

    // Checks the receipt's item before its deleted flag, which counts as false when absent. Both
    // must pass before a receipt for the requested item is returned.
    private fun parseCanonicalLifeScreenItemDeletionReceipt(
        response: SimpleJsonObject,
        requestedItemId: String,
    ): LifeScreenItemDeletionReceipt {
        val responseItemId = requireCanonicalIdentifier(
            response.requiredStringValue("itemId"),
            "Canonical 瞬间删除回执 itemId",
        )
        check(responseItemId == requestedItemId) { "Canonical 瞬间删除回执与请求 itemId 不一致。" }
        check(response.boolean("deleted", false)) { "Canonical 瞬间照片删除未确认。" }
        return LifeScreenItemDeletionReceipt(responseItemId, true)
    }

    // Same steps as createLifeScreenPhoto, applied to audio. It resolves the canonical date, key
    // and submission ID first, creates an intent, uploads on the IO dispatcher and completes the
    // intent. Then it registers either a legacy postcard or a canonical moment item at position
    // voice with no prompt snapshot.
    suspend fun createLifeScreenVoicePostcard(
        draft: LifeScreenVoiceDraft,
        idempotencyKey: String? = null,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeScreenVoicePostcard = withLifeSessionRefreshRetry(
        expectedScope = expectedScope,
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "Sign in before updating 瞬间."
    ) { session ->
        requireLifeCapsuleRequestScope(session, expectedScope)
        // Declared without values and assigned exactly once in each branch below, so all three
        // stay read-only.
        val canonicalDate: String?
        val canonicalItemIdempotencyKey: String?
        val submissionId: String?
        if (canonicalMomentItemCall != null) {
            // An empty draft date means today in Asia/Shanghai; any other value must be canonical
            // exactly.
            canonicalDate = draft.productDate?.takeIf { it.isNotEmpty() }
                ?: LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
            require(canonicalLifeScreenDateOrNull(canonicalDate) != null) {
                "Canonical 瞬间语音 productDate is invalid."
            }
            // Same key precedence as for photos: argument, draft, then "moment-" plus a random
            // UUID, validated untrimmed.
            canonicalItemIdempotencyKey = requireCanonicalIdentifier(
                (idempotencyKey ?: draft.idempotencyKey)
                    ?.takeIf { it.isNotEmpty() }
                    ?: "moment-${UUID.randomUUID()}",
                "Canonical Moment Idempotency-Key"
            )
            submissionId = requireCanonicalIdentifier(
                boundedCanonicalIdentifier("moment", checkNotNull(canonicalItemIdempotencyKey)),
                "Canonical Moment submissionId"
            )
        } else {
            canonicalDate = null
            canonicalItemIdempotencyKey = (idempotencyKey ?: draft.idempotencyKey)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            submissionId = null
        }
        // No file name is sent for voice uploads; the purpose separates canonical moment voice
        // from legacy voice postcards.
        val intent = createLifeCapsuleUploadIntentCall(
            session,
            LifeCapsuleUploadIntentRequest(
                purpose = if (canonicalMomentItemCall != null) "moment-voice" else "voice-postcard",
                mimeType = draft.mimeType.trim(),
                fileName = null,
                sizeBytes = draft.bytes.size.toLong(),
                spaceId = expectedScope?.spaceId ?: resolveLifeCapsuleSpaceId(),
                idempotencyKey = canonicalItemIdempotencyKey
            )
        )
        val mediaId = if (canonicalMomentItemCall != null) {
            requireCanonicalIdentifier(intent.mediaKey, "Canonical Moment mediaId")
        } else {
            intent.mediaKey
        }
        requireLifeCapsuleRequestScope(session, expectedScope)
        // LifeScreenVoicePostcardUploader gets the repository, the intent and the draft, and runs
        // as the block on Dispatchers.IO.
        withContext(Dispatchers.IO, LifeScreenVoicePostcardUploader(this@LifeFeaturesTransportRepository, intent, draft))
        requireLifeCapsuleRequestScope(session, expectedScope)
        completeLifeCapsuleUploadIntentCall(session, mediaId)
        requireLifeCapsuleRequestScope(session, expectedScope)
        // Legacy path: registers the postcard with the draft duration and key, then returns with a
        // space check.
        if (canonicalMomentItemCall == null) {
            val body = createLifeScreenVoicePostcardCall(
                session,
                CreateVoicePostcardRequest(
                    mediaKey = intent.mediaKey,
                    mimeType = draft.mimeType.trim(),
                    durationMs = draft.durationMs,
                    idempotencyKey = canonicalItemIdempotencyKey
                )
            )
            return@withLifeSessionRefreshRetry parseLifeScreenVoicePostcard(SimpleJsonObject.parse(body)).also { postcard ->
                requireLifeCapsuleRequestScope(session, expectedScope)
                requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
            }
        }
        val responseBody = canonicalMomentItemCall.invoke(
            session,
            buildCanonicalMomentItemBody(
                submissionId = checkNotNull(submissionId),
                productDate = checkNotNull(canonicalDate),
                position = "voice",
                promptSnapshotId = null,
                mediaKey = mediaId,
                mediaKind = "audio"
            ),
            checkNotNull(canonicalItemIdempotencyKey)
        )
        // The canonical item carries no duration, so the draft duration is copied onto the parsed
        // postcard. A voice item that is not retained parses to null and fails with
        // IllegalStateException.
        return@withLifeSessionRefreshRetry parseCanonicalMomentVoiceItem(
                item = SimpleJsonObject.parse(responseBody),
                dayId = "life-capsule-day-$canonicalDate",
                spaceId = expectedScope?.spaceId ?: "canonical-life-capsule",
                productDate = canonicalDate,
                ownerAccountId = session.accountId,
                expectedRole = "self",
                mediaReadUrlFactory = canonicalMediaReadUrlFactory,
                canonicalOnly = true
            )?.copy(durationMs = draft.durationMs)
            ?.also { postcard ->
                requireLifeCapsuleRequestScope(session, expectedScope)
                requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
            } ?: error("Canonical 瞬间语音响应缺少 retained media。")
    }

    // Throws before any session is read in canonical production mode. Otherwise the trimmed ID
    // goes to the legacy call and the returned postcard is scope-checked.
    suspend fun deleteLifeScreenVoicePostcard(
        postcardId: String,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeScreenVoicePostcard {
        if (canonicalProductionTransport) {
            throw UnsupportedOperationException(
                "Canonical 瞬间 Contract exposes the shared item delete endpoint, but voice deletion is not wired to avoid deleting an item without a confirmed UI tombstone projection."
            )
        }
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating 瞬间."
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            val body = deleteLifeScreenVoicePostcardCall(session, postcardId.trim())
            return@withLifeSessionRefreshRetry parseLifeScreenVoicePostcard(SimpleJsonObject.parse(body)).also { postcard ->
                requireLifeCapsuleRequestScope(session, expectedScope)
                requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
            }
        }
    }

    // The scope context is installed outside withSessionRefreshRetry, so the captured headers and
    // segment ID hold for everything it runs, including its operation. The reader, saver and
    // refresh parameters shadow the properties of the same names, and every caller passes those
    // properties.
    private suspend fun <T> withLifeSessionRefreshRetry(
        expectedScope: LifeCapsuleRequestScope?,
        currentSessionReader: () -> NativeAuthSessionSnapshot?,
        sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
        refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
        missingSessionMessage: String,
        operation: suspend (NativeAuthSessionSnapshot) -> T
    ): T = withCapturedLifeRequestScope(expectedScope) {
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = missingSessionMessage,
            operation = operation
        )
    }

    // Only the cached relationship space is used, never a personal scope. Calls made without an
    // expectedScope therefore need a bound relationship, or they fail with IllegalStateException.
    private fun requireActiveSpaceId(): String =
        cachedRelationshipSpaceId()
            ?: error("当前关系空间和生命周期不可用，生活数据请求已安全停止。")

    // Used for upload intents when no expectedScope supplies the space.
    private fun resolveLifeCapsuleSpaceId(): String = requireActiveSpaceId()

    // True when a session is stored and its access token is non-blank after trimming.
    fun isConfigured(): Boolean = currentSessionReader()?.accessToken?.trim()?.isNotEmpty() == true

    fun isReady(): Boolean {
        // Ready also needs a relationship space from activeRelationshipSpaceIdOrNull, which counts
        // the debug mock binding too.
        return isConfigured() && activeRelationshipSpaceIdOrNull() != null
    }

    fun readiness(): DatabaseReadiness {
        // Maps configured to configured and ready to initialized.
        return DatabaseReadiness(
            configured = isConfigured(),
            initialized = isReady(),
        )
    }

    fun activeRelationshipLifecycleEpochOrNull(): String? {
        // Like the capability snapshot ID, the epoch is reported only while a relationship space
        // is cached; a blank epoch becomes null.
        cachedRelationshipSpaceId() ?: return null
        return appMirrorReader().relationshipLifecycleEpoch?.trim()?.takeIf(String::isNotEmpty)
    }

    // Throws IllegalArgumentException when the scope captured at the start of a request no longer
    // matches. Both the session handed to the operation and a fresh read of the stored session are
    // compared, which catches an account switch after the operation got its session. A missing
    // stored session also fails. A null scope skips all checks.
    private fun requireLifeCapsuleRequestScope(
        privateSession: NativeAuthSessionSnapshot,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        if (expectedScope == null) return
        if (privateSession.accountId.trim() != expectedScope.accountId.trim()) {
            throw IllegalArgumentException("当前账号已切换，生活数据请求已安全停止。")
        }
        val currentAccountId = currentSessionReader()?.accountId?.trim()
        if (currentAccountId != expectedScope.accountId.trim()) {
            throw IllegalArgumentException("当前账号已切换，生活数据请求已安全停止。")
        }
        // Any scope kind other than these two only gets the account checks above.
        when (expectedScope.scopeKind) {
            LifeCapsuleScopeKind.PERSONAL -> {
                // A personal scope's space must be exactly the account's personal scope ID,
                // "single-member-product:acc" for account acc.
                if (expectedScope.spaceId.trim() != personalLifeCapsuleScopeId(expectedScope.accountId)) {
                    throw IllegalArgumentException("个人生活流空间不属于当前账号，生活数据请求已安全停止。")
                }
                // A personal request also stops if a relationship is now cached or any
                // relationship field lingers in the mirror.
                if (cachedRelationshipSpaceId() != null || hasRelationshipScopeResidue()) {
                    throw IllegalArgumentException("当前关系空间已变化，个人生活数据请求已安全停止。")
                }
            }
            LifeCapsuleScopeKind.RELATIONSHIP -> {
                // A missing cached space never equals the scope's non-null space, so unbinding
                // stops relationship requests.
                if (cachedRelationshipSpaceId()?.trim() != expectedScope.spaceId.trim()) {
                    throw IllegalArgumentException("当前关系空间已切换，生活数据请求已安全停止。")
                }
                // A missing mirror epoch also never matches, because the scope's epoch is a
                // non-null string.
                if (activeRelationshipLifecycleEpochOrNull()?.trim() != expectedScope.lifecycleEpoch.trim()) {
                    throw IllegalArgumentException("当前关系生命周期已切换，生活数据请求已安全停止。")
                }
                // Blank and absent capability snapshot IDs both become null on each side, so a
                // scope without one matches a mirror without one.
                val expectedCapabilitySnapshotId = expectedScope.capabilitySnapshotId
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                val activeCapabilitySnapshotId = activeRelationshipCapabilitySnapshotIdOrNull()
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                if (activeCapabilitySnapshotId != expectedCapabilitySnapshotId) {
                    throw IllegalArgumentException("当前关系能力快照已切换，生活数据请求已安全停止。")
                }
            }
            else -> Unit
        }
    }

    // Compares trimmed space IDs; a null scope accepts any response.
    private fun requireLifeCapsuleResponseScope(
        responseSpaceId: String,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        if (expectedScope == null) return
        if (responseSpaceId.trim() != expectedScope.spaceId.trim()) {
            throw IllegalArgumentException("同拍响应不属于当前数据空间，请刷新后重试。")
        }
    }

    // Same comparison as requireLifeCapsuleResponseScope; only the error message differs.
    private fun requireLifeScreenResponseScope(
        responseSpaceId: String,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        if (expectedScope == null) return
        if (responseSpaceId.trim() != expectedScope.spaceId.trim()) {
            throw IllegalArgumentException("瞬间响应不属于当前关系空间，请刷新后重试。")
        }
    }

    private fun requireLifeFeaturesTodayResponseScope(
        response: LifeFeaturesToday,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        requireLifeCapsuleResponseScope(response.spaceId, expectedScope)
        requireLifeCapsuleResponseScope(response.lifeCapsule.settings.spaceId, expectedScope)
        response.lifeCapsule.clips.forEach { clip ->
            requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
        }
        // Daily work is optional and is checked only when present.
        response.lifeCapsule.dailyWork?.let { dailyWork ->
            requireLifeCapsuleResponseScope(dailyWork.spaceId, expectedScope)
        }
        requireLifeScreenPayloadScope(response.lifeScreen, expectedScope)
    }

    private fun requireLifeScreenPayloadScope(
        response: LifeScreenToday,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        // The day itself is checked even when it holds no photos or postcards, so an empty day
        // still has to carry the expected space.
        requireLifeScreenResponseScope(response.spaceId, expectedScope)
        response.photos.forEach { photo ->
            requireLifeScreenResponseScope(photo.spaceId, expectedScope)
        }
        response.voicePostcards.forEach { postcard ->
            requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
        }
        response.voicePostcard?.let { postcard ->
            requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
        }
    }

    // Any relationship data left in the mirror means the personal scope is not clean.
    private fun hasRelationshipScopeResidue(): Boolean {
        val snapshot = appMirrorReader()
        // relationshipMode counts only when it equals "relationship" after trimming and
        // lowercasing. The bound flag counts when true, and every other listed field counts when
        // non-blank.
        return snapshot.relationshipBound ||
            !snapshot.activeSpaceId.isNullOrBlank() ||
            !snapshot.activeSpaceType.isNullOrBlank() ||
            !snapshot.relationshipBoundAt.isNullOrBlank() ||
            !snapshot.counterpartAccountId.isNullOrBlank() ||
            !snapshot.counterpartDisplayName.isNullOrBlank() ||
            !snapshot.counterpartRemark.isNullOrBlank() ||
            !snapshot.counterpartAvatarUrl.isNullOrBlank() ||
            !snapshot.relationshipType.isNullOrBlank() ||
            !snapshot.relationshipLabel.isNullOrBlank() ||
            snapshot.relationshipMode?.trim()?.lowercase() == "relationship" ||
            !snapshot.relationshipLifecycleEpoch.isNullOrBlank() ||
            !snapshot.relationshipCapabilitySnapshotId.isNullOrBlank() ||
            !snapshot.relationshipPetId.isNullOrBlank() ||
            !snapshot.relationshipPendingJson.isNullOrBlank()
    }

    private fun cachedRelationshipSpaceId(): String? {
        val snapshot = appMirrorReader()
        // The debug check runs before the bound flag, so a debug session whose mock backend is
        // bound reports debug-pair-space even when the mirror is unbound.
        if (isDebugRelationshipBound()) {
            return "debug-pair-space"
        }
        if (!snapshot.relationshipBound) return null
        return snapshot.activeRelationshipSpaceIdOrNull()
    }

    // Shared by confirm, retake and legacy delete. It trims and requires the clip ID, checks the
    // scope, calls the operation, re-checks the scope, parses the flat clip shape and checks its
    // space.
    private suspend fun mutateLifeCapsuleClip(
        clipId: String,
        missingSessionMessage: String,
        expectedScope: LifeCapsuleRequestScope? = null,
        operation: suspend (NativeAuthSessionSnapshot, String) -> String,
    ): LifeCapsuleClip {
        val normalizedClipId = clipId.trim()
        // A blank ID fails with IllegalArgumentException before the session is read.
        require(normalizedClipId.isNotEmpty()) { "同拍片段 ID is required." }
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = missingSessionMessage,
        ) { privateSession ->
            requireLifeCapsuleRequestScope(privateSession, expectedScope)
            val rawJson = operation(privateSession, normalizedClipId)
            requireLifeCapsuleRequestScope(privateSession, expectedScope)
            val clip = parseLifeCapsuleClip(SimpleJsonObject.parse(rawJson))
            requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
            clip
        }
    }

    private fun isDebugRelationshipBound(): Boolean {
        // Both conditions must hold; a debug session whose mock backend is not bound reports no
        // relationship.
        return NativeDebugSession.isDebugSession(currentSessionReader()) &&
            NativeDebugMockBackend.isRelationshipBound()
    }

    // Stateless helpers: request paths and bodies, the byte upload client and header rules, the
    // JSON parsers, and the production factory.
    companion object {
        /**
         * Builds the production repository. One runtime config, session store, mirror store,
         * optional bundled CA and API client are shared by all the call lambdas.
         * canonicalProductionTransport is set, which turns on strict parsing and makes confirm,
         * retake and voice deletion throw.
         */
        fun fromContext(context: Context): LifeFeaturesTransportRepository {
            val appContext = context.applicationContext
            val config = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val mirrorStore = AppMirrorStore.fromContext(appContext)
            // Null when the bundled PEM asset is absent; any other read error propagates out of
            // fromContext.
            val debugCaPem = loadBundledDebugCaPem(appContext)
            val client = NativeAuthApiClient(
                baseUrlProvider = ApiUrlProvider(config),
                authorityHostProvider = ApiAuthorityHostProvider(config),
                endpointIdProvider = EndpointIdProvider(EndpointIdStore.fromContext(appContext)),
                debugCaPem = debugCaPem,
            )
            // Each call reads the mirror when it runs, so requests carry the latest mirror state.
            // Operations the canonical contract does not release stay unsupported.
            return LifeFeaturesTransportRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = LifeSessionSaver(sessionStore),
                appMirrorReader = LifeAppMirrorReader(mirrorStore),
                refreshSessionCall = LifeRefreshSessionCall(client),
                listLifeCapsuleStorageRecordsJsonCall = { _, _, _ -> unsupported("listLifeCapsuleStorageRecords") },
                createLifeCapsuleStorageRecordCall = { _, _ -> unsupported("createLifeCapsuleStorageRecord") },
                deleteLifeCapsuleStorageRecordCall = { _, _ -> unsupported("deleteLifeCapsuleStorageRecord") },
                getLifeCapsuleTodayCall = { session -> fetchCanonicalLifeCapsule(session, mirrorStore, client) },
                updateLifeCapsuleSettingsCall = { session, request ->
                    patchLifeCapsuleSettings(session, request, client, mirrorStore)
                },
                createLifeCapsuleClipCall = { session, request -> CreateLifeCapsuleClipAction(session, request) },
                confirmLifeCapsuleClipCall = { session, clipId -> ConfirmLifeCapsuleClipAction(session, clipId) },
                retakeLifeCapsuleClipCall = { session, clipId -> RetakeLifeCapsuleClipAction(session, clipId) },
                deleteLifeCapsuleClipCall = { session, clipId -> DeleteLifeCapsuleClipAction(session, clipId) },
                getLifeScreenTodayCall = { session -> fetchCanonicalLifeCapsuleDay(session, client, mirrorStore) },
                listLifeScreenDatesCall = { session -> ListLifeScreenDatesAction(session) },
                listLifeScreenDatesForMonthCall = FromContextDatesJsonRequest(mirrorStore, client),
                getLifeCapsuleMonthlyViewCall = FromContextMonthlyJsonRequest(mirrorStore, client),
                getLifeScreenDayCall = { session, day -> fetchCanonicalLifeCapsuleDay(session, client, mirrorStore, day) },
                createLifeCapsuleUploadIntentCall = { session, request ->
                    requestLifeCapsuleUploadIntent(client, mirrorStore, session, request)
                },
                uploadLifeCapsuleBytesCall = { path, bytes, headers, mediaType ->
                    uploadLifeCapsuleBytesWithConfig(config, debugCaPem, path, bytes, headers, mediaType)
                },
                completeLifeCapsuleUploadIntentCall = { session, uploadId ->
                    completeLifeCapsuleUpload(client, mirrorStore, session, uploadId)
                },
                createLifeScreenPhotoCall = { session, request -> CreateLifeScreenPhotoAction(session, request) },
                deleteLifeScreenPhotoCall = { session, photoId -> DeleteLifeScreenPhotoAction(session, photoId) },
                createLifeScreenVoicePostcardCall = { session, request -> CreateLifeScreenVoicePostcardAction(session, request) },
                deleteLifeScreenVoicePostcardCall = { session, postcardId -> DeleteLifeScreenVoicePostcardAction(session, postcardId) },
                canonicalCaptureSessionCall = { session, body, key ->
                    postLifeCaptureSession(client, mirrorStore, session, body, key)
                },
                canonicalSetlogSubmissionCall = { session, body, key ->
                    postLifeSubmission(client, mirrorStore, session, body, key)
                },
                canonicalMomentItemCall = CanonicalMomentItemCall(client, mirrorStore),
                canonicalUpdateCaptionCall = CanonicalUpdateCaptionCall(client, mirrorStore),
                canonicalDeleteItemCall = CanonicalDeleteItemCall(mirrorStore, client),
                canonicalMediaReadUrlFactory = CanonicalMediaReadUrlFactory(config),
                canonicalProductionTransport = true,
            )
        }

        /**
         * Regex.matches needs the whole string to match, so this pattern works without anchors:
         * "2024-05" passes and "2024-05x" fails.
         */
        private val CANONICAL_MONTH_PATTERN = Regex("""\d{4}-(0[1-9]|1[0-2])""")

        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            runCatching {
                // Only FileNotFoundException maps to null; every other failure while reading the
                // asset is rethrown.
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            }.getOrElse { error ->
                when (error) {
                    is FileNotFoundException -> null
                    else -> throw error
                }
            }

        /**
         * URLEncoder does form encoding and turns spaces into '+', which are replaced by "%20". A
         * literal '+' has already become "%2B", so it is unaffected: "a b+c" becomes "a%20b%2Bc".
         */
        private fun encodeQueryValue(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

        // brief: 将单个动态路径片段做 URL 编码，空格编码为 %20，不接触 scheme/authority。
        internal fun encodePathSegment(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

        /**
         * Returns "" for a null or blank ID, otherwise "?relationshipSegmentId=" plus the trimmed,
         * encoded ID. The leading '?' lets callers append the result straight to a path.
         */
        private fun canonicalLifeCapsuleScopeQuery(relationshipSegmentId: String?): String {
            val segment = relationshipSegmentId
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let(::encodeQueryValue)
                ?: return ""
            return "?relationshipSegmentId=$segment"
        }

        // brief: 生成 canonical 单日 Life Capsule 路径，可附带关系空间 segment 查询参数。
        internal fun canonicalLifeCapsuleDayPath(
            productDate: String,
            relationshipSegmentId: String?,
        ): String = "/life-capsule/days/${encodePathSegment(productDate)}${canonicalLifeCapsuleScopeQuery(relationshipSegmentId)}"

        // brief: 生成 canonical 日期查询路径；month 始终 URL 编码，可选关系空间 segment 沿用 canonical query helper。
        internal fun canonicalLifeCapsuleDatesPath(
            month: String,
            relationshipSegmentId: String?,
        ): String {
            val scopeQuery = canonicalLifeCapsuleScopeQuery(relationshipSegmentId)
            val monthQuery = "month=${encodeQueryValue(month)}"
            // The month query always comes first. For month M and segment s the path is
            // "/life-capsule/dates?month=M&relationshipSegmentId=s", with the scope query's '?'
            // dropped; with no segment it is "/life-capsule/dates?month=M".
            val combinedQuery = if (scopeQuery.isEmpty()) monthQuery else "$monthQuery&${scopeQuery.removePrefix("?")}"
            return "/life-capsule/dates?$combinedQuery"
        }

        internal fun canonicalLifeCapsuleMonthlyViewPath(
            productMonth: String,
            weekday: Int,
            relationshipSegmentId: String?,
        ): String {
            // Validation happens before building: month yyyy-MM with month 01..12, and weekday
            // 0..6, where 0 is Sunday as in canonicalWeekday. A valid month contains only digits
            // and '-', so encoding leaves it unchanged. Weekday 3 and segment s give
            // "/life-capsule/monthly/M/3?relationshipSegmentId=s".
            require(CANONICAL_MONTH_PATTERN.matches(productMonth)) {
                "Canonical Life Capsule monthly productMonth is invalid."
            }
            require(weekday in 0..6) { "Canonical Life Capsule monthly weekday is invalid." }
            return "/life-capsule/monthly/${encodePathSegment(productMonth)}/$weekday" +
                canonicalLifeCapsuleScopeQuery(relationshipSegmentId)
        }

        private fun createLifeCapsuleStorageRecordBody(request: LifeCapsuleStorageRecordRequest): String {
            val sourceReferenceIds = request.sourceReferenceIds.joinToString(prefix = "[", postfix = "]") {
                simpleJsonString(it)
            }
            return simpleJsonObject(
                "spaceId" to simpleJsonString(request.spaceId),
                "kind" to simpleJsonString(request.kind),
                "title" to simpleJsonString(request.title),
                "summary" to request.summary?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "content" to request.content?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "visibility" to simpleJsonString(request.visibility),
                "sourceReferenceIds" to sourceReferenceIds,
            )
        }

        /**
         * Purpose, MIME type and space ID are trimmed and size is sent as a JSON number. fileName
         * is the one optional field and is left out when blank.
         */
        internal fun buildLifeCapsuleUploadIntentBody(request: LifeCapsuleUploadIntentRequest): String =
            JSONObject()
                .put("purpose", request.purpose.trim())
                .put("mimeType", request.mimeType.trim())
                .put("sizeBytes", request.sizeBytes)
                .put("spaceId", request.spaceId.trim())
                .apply {
                    request.fileName?.trim()?.takeIf(String::isNotEmpty)?.let {
                        put("fileName", it)
                    }
                }
                .toString()

        private fun buildCreateLifeScreenPhotoBody(request: CreateLifeScreenPhotoRequest): String =
            JSONObject()
                .put("promptType", request.promptType.trim())
                .put("uploadSource", request.uploadSource.trim())
                .put("mediaKey", request.mediaKey.trim())
                .put("mimeType", request.mimeType.trim())
                .toString()

        private fun buildUpdateLifeCapsuleSettingsBody(request: UpdateLifeCapsuleSettingsRequest): String =
            JSONObject().apply {
                request.reminderEnabled?.let { put("reminderEnabled", it) }
                request.reminderStartHour?.let { put("reminderStartHour", it) }
                request.reminderEndHour?.let { put("reminderEndHour", it) }
            }.toString()

        // canonical 设置的结束小时取本地 reminderEndHour + 1。
        internal fun buildCanonicalLifeCapsuleSettingsBody(request: UpdateLifeCapsuleSettingsRequest): String =
            JSONObject().apply {
                request.reminderEnabled?.let { put("setlogNotificationEnabled", it) }
                request.reminderStartHour?.let { put("setlogNotificationStartHour", it) }
                // For example a local end hour of 23 is sent as 24, the exclusive end that
                // parseCanonicalLifeCapsuleSettings turns back into 23 by subtracting one.
                request.reminderEndHour?.let { put("setlogNotificationEndHour", it + 1) }
            }.toString()

        /**
         * clientSessionId comes from boundedCanonicalIdentifier. monotonicMs is System.nanoTime in
         * milliseconds, from a monotonic clock with an arbitrary origin, floored at zero.
         */
        private fun buildCanonicalCaptureSessionBody(clientSessionId: String): String =
            JSONObject()
                .put("clientSessionId", clientSessionId)
                .put("mode", "online")
                .put("monotonicMs", (System.nanoTime() / 1000000L).coerceAtLeast(0L))
                .toString()

        private fun buildCreateLifeCapsuleClipBody(request: CreateLifeCapsuleClipRequest): String =
            JSONObject()
                .put("mediaKey", request.mediaKey.trim())
                .put("mimeType", request.mimeType.trim())
                .apply {
                    request.durationMs?.takeIf { it > 0 }?.let { put("durationMs", it) }
                    request.slotHour?.takeIf { it in 0..23 }?.let { put("slotHour", it) }
                    request.source.trim().takeIf(String::isNotEmpty)?.let { put("source", it) }
                }
                .toString()

        private fun buildCreateVoicePostcardBody(request: CreateVoicePostcardRequest): String =
            JSONObject()
                .put("mediaKey", request.mediaKey.trim())
                .put("mimeType", request.mimeType.trim())
                .put("durationMs", request.durationMs)
                .toString()

        // brief: 构造 canonical Setlog 提交请求体；media 固定声明为单个视频。
        private fun buildCanonicalSetlogSubmissionBody(
            submissionId: String,
            captureSessionId: String,
            mediaKey: String,
        ): String = JSONObject()
            .put("submissionId", submissionId)
            .put("captureSessionId", captureSessionId)
            .put("media", JSONObject().put("mediaId", mediaKey.trim()).put("kind", "video"))
            .toString()

        // brief: 构造 canonical moment item 请求体；promptSnapshotId 为空时写入 null。
        private fun buildCanonicalMomentItemBody(
            submissionId: String,
            productDate: String,
            position: String,
            promptSnapshotId: String?,
            mediaKey: String,
            mediaKind: String,
        ): String =
            simpleJsonObject(
                "submissionId" to simpleJsonString(submissionId),
                "productDate" to simpleJsonString(productDate),
                "position" to simpleJsonString(position),
                "promptSnapshotId" to (promptSnapshotId?.trim()?.takeIf(String::isNotEmpty)?.let(::simpleJsonString) ?: "null"),
                "media" to simpleJsonObject(
                    "mediaId" to simpleJsonString(mediaKey.trim()),
                    "kind" to simpleJsonString(mediaKind),
                ),
            )

        /**
         * Both values are trimmed; an empty caption is sent as an empty string, not left out.
         */
        private fun buildCanonicalCaptionUpdateBody(itemId: String, caption: String): String =
            simpleJsonObject(
                "itemId" to simpleJsonString(itemId.trim()),
                "caption" to simpleJsonString(caption.trim()),
            )

        // 中文说明：将输入清洗为仅含字母、数字及 . _ : - 的标识，并限制在 128 字符内；清洗后为空时退回随机 UUID。
        private fun boundedCanonicalIdentifier(prefix: String, value: String): String {
            val sanitized = value.trim().map { char ->
                when {
                    char.isLetterOrDigit() || char == '.' || char == '_' || char == ':' || char == '-' -> char
                    else -> '-'
                }
            }.joinToString(separator = "").trim('-').ifEmpty { UUID.randomUUID().toString() }
            // The prefix and its hyphen count toward the 128-character cap. With prefix client, "
            // a b/c " becomes "client-a-b-c", while "///" sanitizes to nothing and gives "client-"
            // plus a random UUID. That fallback differs on every call.
            return "$prefix-$sanitized".take(128)
        }

        /**
         * mediaKey must be a JSON string that is a valid canonical identifier; a non-string or
         * missing value becomes "" and fails. uploadUrl and expiresAt must be non-blank after
         * trimming, or IllegalArgumentException is thrown.
         */
        internal fun parseLifeCapsuleUploadIntent(rawJson: String): LifeCapsuleUploadIntent {
            val root = JSONObject(rawJson)
            val mediaKey = root.opt("mediaKey") as? String ?: ""
            val uploadUrl = root.optString("uploadUrl").trim()
            val expiresAt = root.optString("expiresAt").trim()
            requireCanonicalIdentifier(mediaKey, "Life capsule upload intent mediaKey")
            require(uploadUrl.isNotEmpty()) { "Life capsule upload intent missing uploadUrl." }
            require(expiresAt.isNotEmpty()) { "Life capsule upload intent missing expiresAt." }
            return LifeCapsuleUploadIntent(
                mediaKey = mediaKey,
                uploadUrl = uploadUrl,
                requiredHeaders = parseRequiredHeaders(root.optJSONObject("requiredHeaders")),
                expiresAt = expiresAt,
            )
        }

        /**
         * A missing object gives an empty map; headers whose trimmed value is blank are dropped
         * and the rest keep their keys as sent.
         */
        private fun parseRequiredHeaders(json: JSONObject?): Map<String, String> =
            if (json == null) {
                emptyMap()
            } else {
                json.keys().asSequence().mapNotNull { key ->
                    json.optString(key).trim().takeIf(String::isNotEmpty)?.let { key to it }
                }.toMap()
            }

    

        /**
         * Connect timeout is 30 s, read and write 180 s each, and the whole call 240 s. The client
         * returned by buildTlsCompatOkHttpClient is then limited to HTTP/1.1.
         */
        private fun buildLifeCapsuleUploadHttpClient(
            uploadEndpoint: URL,
            authorityOverride: TlsAuthorityOverride?,
            debugCaPem: ByteArray?,
            hostHeaderOverride: String?
        ): OkHttpClient {
            val timeoutMs = 3 * 60 * 1_000L
            return buildTlsCompatOkHttpClient(
                url = uploadEndpoint,
                authorityOverride = authorityOverride,
                debugCaPem = debugCaPem,
                hostHeaderOverride = hostHeaderOverride,
                connectTimeoutMs = 30_000L,
                writeTimeoutMs = timeoutMs,
                readTimeoutMs = timeoutMs,
                callTimeoutMs = 240_000L
            )
                .newBuilder()
                .protocols(listOf(Protocol.HTTP_1_1))
                .build()
        }

        /**
         * String overload: parses the JSON and defers to the object overload, which picks the
         * canonical or legacy shape.
         */
        private fun parseLifeScreenToday(
            rawJson: String,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null,
            mediaReadUrlFactory: ((String) -> String?)? = null,
            canonicalOnly: Boolean = false
        ): LifeScreenToday = parseLifeScreenToday(
            json = SimpleJsonObject.parse(rawJson),
            expectedScope = expectedScope,
            accountId = accountId,
            mediaReadUrlFactory = mediaReadUrlFactory,
            canonicalOnly = canonicalOnly
        )

        /**
         * Builds the headers for the byte PUT. Names and values are trimmed and blank ones
         * dropped. A server Host header is kept only when shouldForwardLifeCapsuleUploadHostHeader
         * accepts it, and Content-Type defaults to the MIME type.
         */
        internal fun normalizedLifeCapsuleUploadHeaders(
            uploadUrl: String,
            requiredHeaders: Map<String, String>,
            mimeType: String,
            authorityOverride: TlsAuthorityOverride? = null
        ): Map<String, String> {
            val forwardHostHeader = requiredHeaders.entries
                .firstOrNull { (name, value) ->
                    name.trim().equals("host", ignoreCase = true) && value.trim().isNotEmpty()
                }
                ?.value
                ?.trim()
                ?.takeIf { candidate ->
                    candidate.isNotEmpty() && shouldForwardLifeCapsuleUploadHostHeader(
                        uploadUrl = uploadUrl,
                        hostHeader = candidate
                    )
                }
            val headers = linkedMapOf<String, String>()
            requiredHeaders.forEach { (name, value) ->
                val headerName = name.trim()
                val headerValue = value.trim()
                // Host entries are dropped only when no acceptable Host was found; otherwise they
                // pass through like any other header.
                if (
                    (headerName.equals("host", ignoreCase = true) && forwardHostHeader == null) ||
                    headerName.isEmpty() ||
                    headerValue.isEmpty()
                ) {
                    return@forEach
                }
                headers[headerName] = headerValue
            }
            // The check ignores case, so a server content-type in any casing is kept instead of
            // the MIME type.
            if (!headers.keys.any { it.equals("content-type", ignoreCase = true) }) {
                headers["Content-Type"] = mimeType
            }
            if (headers.keys.any { it.equals("host", ignoreCase = true) }) {
                return headers
            }
            // Reached only when no Host was kept. The resolver returns null if the server sent a
            // non-blank Host that was rejected; only when the server sent no Host at all can the
            // authority override's host value be used.
            val hostHeader = resolveLifeCapsuleUploadHostHeaderOverride(
                uploadUrl = uploadUrl,
                requiredHeaders = requiredHeaders,
                authorityOverride = authorityOverride
            )
            if (hostHeader != null) {
                headers["Host"] = hostHeader
            }
            return headers
        }

        /**
         * A non-blank Host in the required headers decides alone: it is returned if it matches the
         * upload URL, otherwise null. Only when there is no such header does the TLS authority
         * override's trimmed host header value apply.
         */
        internal fun resolveLifeCapsuleUploadHostHeaderOverride(
            uploadUrl: String,
            requiredHeaders: Map<String, String>,
            authorityOverride: TlsAuthorityOverride? = null
        ): String? {
            val forwardHostHeader = requiredHeaders.entries
                .firstOrNull { (name, value) ->
                    name.trim().equals("host", ignoreCase = true) && value.trim().isNotEmpty()
                }
                ?.value
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (forwardHostHeader != null) {
                return forwardHostHeader.takeIf {
                    shouldForwardLifeCapsuleUploadHostHeader(
                        uploadUrl = uploadUrl,
                        hostHeader = it
                    )
                }
            }
            return authorityOverride?.hostHeaderValue?.trim()?.takeIf { it.isNotEmpty() }
        }

        // True only when the header names the same host and port as the upload URL,
        // treating the scheme's default port as implied.
        internal fun shouldForwardLifeCapsuleUploadHostHeader(
            uploadUrl: String,
            hostHeader: String
        ): Boolean {
            // An upload URL that cannot be parsed means no Host header is ever forwarded.
            val parsedUrl = runCatching { URL(uploadUrl.trim()) }.getOrNull() ?: return false
            val expectedHost = parsedUrl.host.trim().lowercase()
            val expectedPort = parsedUrl.port.takeIf { it >= 0 } ?: parsedUrl.defaultPort
            val normalizedHeader = hostHeader.trim().lowercase()
            // The header is lowercased and cut at the first '/', '?' or '#' before host and port
            // are split at the first ':'.
            val headerWithoutPath = normalizedHeader
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
            val headerHost = headerWithoutPath.substringBefore(':').trim()
            val headerPort = headerWithoutPath.substringAfter(':', "").trim().toIntOrNull()
            val defaultPort = when (parsedUrl.protocol.lowercase()) {
                "https" -> 443
                "http" -> 80
                else -> expectedPort
            }
            val expectedAuthority = buildString {
                append(expectedHost)
                if (expectedPort > 0 && expectedPort != defaultPort) {
                    append(':')
                    append(expectedPort)
                }
            }
            val headerAuthority = if (headerHost.isEmpty()) {
                ""
            } else {
                buildString {
                    append(headerHost)
                    if (headerPort != null) {
                        append(':')
                        append(headerPort)
                    } else if (expectedPort > 0 && expectedPort != defaultPort) {
                        append(':')
                        append(expectedPort)
                    }
                }
            }
            return headerAuthority.isNotEmpty() && headerAuthority == expectedAuthority
        }

        /**
         * Uploads the bytes with one HTTP PUT. execute() blocks the calling thread until the
         * response arrives. Debug mock upload URLs return at once, before the MIME type is even
         * checked.
         */
        internal fun uploadLifeCapsuleBytes(
            uploadUrl: String,
            bytes: ByteArray,
            requiredHeaders: Map<String, String>,
            mimeType: String,
            authorityHost: String?,
            debugCaPem: ByteArray?
        ) {
            val normalizedUploadUrl = uploadUrl.trim()
            require(normalizedUploadUrl.isNotEmpty()) { "Life capsule upload URL is unavailable." }
            if (NativeDebugMockBackend.isDebugUploadUrl(normalizedUploadUrl)) {
                return
            }
            val normalizedMimeType = mimeType.trim()
            require(normalizedMimeType.isNotEmpty()) { "Life capsule upload MIME type is unavailable." }
            // URL throws MalformedURLException for a bad address. That is an IOException, but it
            // is thrown before the try block below and so propagates unwrapped.
            val endpoint = URL(normalizedUploadUrl)
            // The same authority override drives both the Host header choice and the HTTP client
            // builder, so both see one authority.
            val authorityOverride = buildTlsAuthorityOverride(endpoint, authorityHost)
            val hostHeaderOverride = resolveLifeCapsuleUploadHostHeaderOverride(
                uploadUrl = normalizedUploadUrl,
                requiredHeaders = requiredHeaders,
                authorityOverride = authorityOverride
            )
            val headers = normalizedLifeCapsuleUploadHeaders(
                uploadUrl = normalizedUploadUrl,
                requiredHeaders = requiredHeaders,
                mimeType = normalizedMimeType,
                authorityOverride = authorityOverride
            )
            // toMediaType throws IllegalArgumentException for a malformed MIME type before any
            // connection is made.
            val request = Request.Builder()
                .url(endpoint)
                .put(bytes.toRequestBody(normalizedMimeType.toMediaType()))
                .apply {
                    headers.forEach { (name, value) ->
                        header(name, value)
                    }
                }
                .build()

            try {
                buildLifeCapsuleUploadHttpClient(
                    uploadEndpoint = endpoint,
                    authorityOverride = authorityOverride,
                    debugCaPem = debugCaPem,
                    hostHeaderOverride = hostHeaderOverride
                )
                    .newCall(request)
                    .execute()
                    .use { response ->
                        if (!response.isSuccessful) {
                            // Reading the error body can itself fail. That failure is swallowed,
                            // so the status code is still reported and a blank body adds no text.
                            val responseText = runCatching {
                                response.body?.string()?.trim().orEmpty()
                            }.getOrNull()
                                ?.takeIf { it.isNotEmpty() }
                            throw IllegalStateException(
                                buildString {
                                    append("Life capsule upload failed with status ")
                                    append(response.code)
                                    append('.')
                                    if (!responseText.isNullOrEmpty()) {
                                        append(' ')
                                        append(responseText)
                                    }
                                }.trim()
                            )
                        }
                    }
            } catch (error: IOException) {
                // Only IOException is wrapped, keeping its message and cause. The
                // IllegalStateException thrown for a failed status passes through unchanged.
                throw IllegalStateException(
                    error.message?.trim().takeUnless { it.isNullOrEmpty() }
                        ?: "Life capsule upload request failed.",
                    error
                )
            }
        }

        private fun parseLifeCapsuleStorageRecordEnvelope(
            rawJson: String
        ): LifeCapsuleStorageRecord {
            val json = SimpleJsonObject.parse(rawJson)
            // A missing asset envelope fails with IllegalStateException.
            val scopeJson = json.obj("asset")
                ?: error("Life Capsule storage response missing asset payload.")
            return parseLifeCapsuleStorageRecord(scopeJson)
        }

        /**
         * Canonical mode requires timezone Asia/Shanghai, a yyyy-MM month and, for relationship
         * scopes, a segment ID, and every date mark must have both flags as JSON booleans. Legacy
         * mode reads "dates" both as object entries, where missing flags default to true, and as
         * string entries. Invalid strings are dropped silently, but an invalid object date fails.
         */
        private fun parseLifeScreenDateList(
            rawJson: String,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null,
            canonicalOnly: Boolean = false
        ): LifeScreenDateList {
            val json = SimpleJsonObject.parse(rawJson)
            if (canonicalOnly) {
                val timezone = json.requiredStringValue("timezone")
                check(timezone == "Asia/Shanghai") {
                    "Canonical Life Screen date index timezone is invalid."
                }
                val month = json.requiredStringValue("month")
                check(CANONICAL_MONTH_PATTERN.matches(month)) {
                    "Canonical Life Screen date index month is invalid."
                }
            }
            val relationshipSegmentId = json.optionalCanonicalIdentifier(
                key = "relationshipSegmentId",
                fieldName = "Canonical Life Screen relationshipSegmentId"
            )
            check(
                !canonicalOnly ||
                    expectedScope?.scopeKind != LifeCapsuleScopeKind.RELATIONSHIP ||
                    relationshipSegmentId != null
            ) {
                "Canonical Life Screen date index missing relationshipSegmentId."
            }
            val productDateMarks = if (canonicalOnly) {
                requiredCanonicalObjectList(json, "dates").map { markJson ->
                    check(markJson.has("hasSetlog") && markJson.has("hasMoment")) {
                        "Canonical Life Screen date mark is incomplete."
                    }
                    val hasSetlog = markJson.strictBoolean("hasSetlog")
                    val hasMoment = markJson.strictBoolean("hasMoment")
                    check(hasSetlog != null && hasMoment != null) {
                        "Canonical Life Screen date mark flags must be booleans."
                    }
                    LifeScreenDateMark(
                        productDate = requireNotNull(
                            canonicalLifeScreenDateOrNull(markJson.requiredStringValue("productDate"))
                        ) { "Canonical Life Screen date mark has an invalid productDate." },
                        hasSetlog = hasSetlog,
                        hasMoment = hasMoment
                    )
                }
            } else {
                json.objectList("dates")
                    .map { markJson ->
                        val productDate = requireNotNull(
                            canonicalLifeScreenDateOrNull(markJson.requiredString("productDate"))
                        ) { "Life Screen date mark has an invalid productDate." }
                        LifeScreenDateMark(
                            productDate = productDate,
                            hasSetlog = markJson.strictBoolean("hasSetlog") ?: true,
                            hasMoment = markJson.strictBoolean("hasMoment") ?: true
                        )
                    } +
                    json.stringList("dates")
                        .mapNotNull { productDate ->
                            canonicalLifeScreenDateOrNull(productDate)?.let {
                                LifeScreenDateMark(productDate = it, hasSetlog = true, hasMoment = true)
                            }
                        }
            }
            // Space ID precedence: segment ID, then the reply's spaceId in legacy mode only, then
            // a personal scope's own space, then the account's personal scope ID, then
            // canonical-life-capsule. Dates and marks are de-duplicated by product date, keeping
            // the first occurrence.
            return LifeScreenDateList(
                spaceId = relationshipSegmentId ?: json.string("spaceId")
                    ?.takeUnless { canonicalOnly }
                    ?: expectedScope
                        ?.takeIf { it.scopeKind == LifeCapsuleScopeKind.PERSONAL }
                        ?.spaceId
                    ?: accountId?.trim()?.takeIf { it.isNotEmpty() }?.let(::personalLifeCapsuleScopeId)
                    ?: "canonical-life-capsule",
                dates = productDateMarks.map { it.productDate }.distinct(),
                dateMarks = productDateMarks.distinctBy { it.productDate },
                month = json.string("month")?.trim()?.takeIf { it.isNotEmpty() }
            )
        }

    

        private fun requiredCanonicalObjectList(json: SimpleJsonObject, key: String): List<SimpleJsonObject> {
            // A missing or non-array key and any non-object element both fail with
            // IllegalArgumentException; an empty array gives an empty list.
            val array = json.array(key) ?: throw IllegalArgumentException("Canonical $key must be an array of objects.")
            return (0 until array.length()).map { index ->
                array.obj(index) ?: throw IllegalArgumentException("Canonical $key must contain only objects.")
            }
        }

        /**
         * Validates the whole monthly view: month, weekday 0..6, timezone Asia/Shanghai, and a
         * segment ID that equals a relationship scope's space or is absent for a personal scope.
         * Each day must fall in that month and on that weekday, both as declared and as computed
         * from its date. Its slots pass the same 24-slot checks as a day view.
         */
        private fun parseCanonicalLifeCapsuleMonthlyView(
            rawJson: String,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null
        ): LifeCapsuleMonthlyView {
            val json = SimpleJsonObject.parse(rawJson)
            val month = json.requiredStringValue("month")
            check(CANONICAL_MONTH_PATTERN.matches(month)) { "Canonical Life Capsule monthly month is invalid." }
            val parsedMonth = java.time.YearMonth.parse(month)
            val weekday = json.requiredInt("weekday")
            check(weekday in 0..6) { "Canonical Life Capsule monthly weekday is invalid." }
            check(json.requiredStringValue("timezone") == "Asia/Shanghai") {
                "Canonical Life Capsule monthly timezone is invalid."
            }
            val relationshipSegmentId = json.optionalCanonicalIdentifier(
                key = "relationshipSegmentId",
                fieldName = "Canonical Life Capsule monthly relationshipSegmentId"
            )
            when (expectedScope?.scopeKind) {
                LifeCapsuleScopeKind.RELATIONSHIP -> check(
                    relationshipSegmentId == expectedScope.spaceId.trim()
                ) {
                    "Canonical Life Capsule monthly relationshipSegmentId does not match the requested scope."
                }
                LifeCapsuleScopeKind.PERSONAL -> check(relationshipSegmentId == null) {
                    "Canonical personal Life Capsule monthly view must not carry a relationshipSegmentId."
                }
                else -> Unit
            }
            // Space assigned to the parsed clips: segment, then the scope's space, then the
            // account's personal scope ID, then canonical-life-capsule.
            val scopeId = relationshipSegmentId
                ?: expectedScope?.spaceId
                ?: accountId?.trim()?.takeIf(String::isNotEmpty)?.let(::personalLifeCapsuleScopeId)
                ?: "canonical-life-capsule"
            val days = requiredCanonicalObjectList(json, "days").map { day ->
                val productDate = canonicalLifeScreenDateOrNull(day.requiredStringValue("productDate"))
                    ?: throw IllegalArgumentException("Canonical Life Capsule monthly day productDate is invalid.")
                check(java.time.YearMonth.from(java.time.LocalDate.parse(productDate)) == parsedMonth) {
                    "Canonical Life Capsule monthly day does not belong to the requested month."
                }
                // For example weekday 0 accepts only Sundays, since canonicalWeekday maps Sunday
                // to 0; the declared and computed weekdays must both equal the requested one.
                check(day.requiredInt("weekday") == weekday && productDate.canonicalWeekday() == weekday) {
                    "Canonical Life Capsule monthly day weekday is invalid."
                }
                LifeCapsuleMonthlyDay(
                    productDate = productDate,
                    weekday = weekday,
                    slots = requiredCanonicalSetlogSlots(day, expectedScope = expectedScope).map { slot ->
                        val hour = slot.requiredInt("hour")
                        val relationship = slot.obj("relationship") ?: throw IllegalStateException(
                            "Canonical Life Capsule monthly slot relationship is invalid."
                        )
                        LifeCapsuleMonthlySlot(
                            hour = hour,
                            relationshipMode = relationship.requiredStringValue("mode"),
                            relationshipSegmentId = relationship.optionalCanonicalIdentifier(
                                key = "segmentId",
                                fieldName = "Canonical Life Capsule monthly slot segmentId"
                            ),
                            state = slot.requiredStringValue("state"),
                            selfMissingCaption = slot.string("selfMissingCaption"),
                            partnerMissingCaption = slot.string("partnerMissingCaption"),
                            self = slot.obj("self")?.let {
                                // Slot items are parsed strictly, with the slot hour and owner as
                                // expected values and the day's date as expected product date.
                                it.parseCanonicalSetlogClip(
                                    spaceId = scopeId,
                                    accountId = accountId,
                                    hour = hour,
                                    owner = "self",
                                    canonicalProductDate = productDate,
                                    canonicalOnly = true,
                                    expectedHour = hour,
                                    expectedOwner = "self"
                                )
                            },
                            partner = slot.obj("partner")?.let {
                                it.parseCanonicalSetlogClip(
                                    spaceId = scopeId,
                                    accountId = accountId,
                                    hour = hour,
                                    owner = "partner",
                                    canonicalProductDate = productDate,
                                    canonicalOnly = true,
                                    expectedHour = hour,
                                    expectedOwner = "partner"
                                )
                            }
                        )
                    }
                )
            }
            return LifeCapsuleMonthlyView(
                month = month,
                weekday = weekday,
                timezone = "Asia/Shanghai",
                relationshipSegmentId = relationshipSegmentId,
                days = days
            )
        }

        // Sunday maps to 0, Monday to 1, ... Saturday to 6.
        private fun String.canonicalWeekday(): Int =
            java.time.LocalDate.parse(this).dayOfWeek.value % 7

        /**
         * Returns the input only if it is already canonical: non-empty, with no surrounding
         * whitespace, matching the pattern, and giving back the same text after a LocalDate round
         * trip. A February 30th matches the pattern, but the parse throws, so the result is null.
         */
        private fun canonicalLifeScreenDateOrNull(value: String): String? =
            value.takeIf { it.isNotEmpty() && it == it.trim() && CANONICAL_PRODUCT_DATE_PATTERN.matches(it) }
                ?.let { runCatching { java.time.LocalDate.parse(it).toString() }.getOrNull() }
                ?.takeIf { it == value }

        /**
         * Needs length 1..128 plus the identifier pattern. The value is returned unchanged with no
         * trimming, so " id" fails.
         */
        private fun String.requireCanonicalIdentifier(fieldName: String): String =
            takeIf { it.length in 1..128 && CANONICAL_IDENTIFIER_PATTERN.matches(it) }
                ?: throw IllegalArgumentException("$fieldName is invalid.")

        /**
         * Null becomes "" and always fails. The JvmName avoids a JVM signature clash with the
         * extension above, which also compiles to a method taking two Strings.
         */
        @JvmName("requireCanonicalIdentifierValue")
        private fun requireCanonicalIdentifier(value: String?, fieldName: String): String =
            value.orEmpty().requireCanonicalIdentifier(fieldName)

        /**
         * An absent key or JSON null gives null; any present value must be a valid identifier, or
         * IllegalArgumentException is thrown.
         */
        private fun SimpleJsonObject.optionalCanonicalIdentifier(key: String, fieldName: String): String? =
            if (has(key) && !isNull(key)) {
                requiredStringValue(key).requireCanonicalIdentifier(fieldName)
            } else {
                null
            }

        /**
         * A canonicalDay object, or a root that itself has slots, is parsed as the canonical shape
         * together with canonicalSettings. Anything else must be the legacy shape with setlog and
         * lifeScreen objects, which canonical mode rejects.
         */
        private fun parseLifeFeaturesToday(
            rawJson: String,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null,
            mediaReadUrlFactory: ((String) -> String?)? = null,
            canonicalOnly: Boolean = false
        ): LifeFeaturesToday {
            val json = SimpleJsonObject.parse(rawJson)
            (json.obj("canonicalDay") ?: json.takeIf { it.has("slots") })?.let { canonicalDay ->
                return parseCanonicalLifeFeaturesToday(
                    day = canonicalDay,
                    settings = json.obj("canonicalSettings"),
                    expectedScope = expectedScope,
                    accountId = accountId,
                    mediaReadUrlFactory = mediaReadUrlFactory,
                    canonicalOnly = canonicalOnly
                )
            }
            check(!canonicalOnly) {
                "Canonical Life Capsule response must contain a canonical day payload."
            }
            val setLog = json.obj("setlog") ?: error("Life capsule response missing legacy payload.")
            val lifeScreen = json.obj("lifeScreen") ?: error("Life capsule response missing lifeScreen payload.")
            // The legacy life screen part is parsed with no scope, account or URL factory, so a
            // canonical-looking lifeScreen object here is read non-strictly.
            return LifeFeaturesToday(
                spaceId = json.requiredString("spaceId"),
                capsuleDate = json.requiredString("capsuleDate"),
                lifeCapsule = parseLifeCapsuleToday(
                    spaceId = json.requiredString("spaceId"),
                    capsuleDate = json.requiredString("capsuleDate"),
                    json = setLog
                ),
                lifeScreen = parseLifeScreenToday(lifeScreen)
            )
        }

        /**
         * The slots or moment keys route to the canonical parser. Otherwise the legacy shape needs
         * its own dayId, spaceId, capsuleDate and status, and canonical mode fails instead.
         */
        private fun parseLifeScreenToday(
            json: SimpleJsonObject,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null,
            mediaReadUrlFactory: ((String) -> String?)? = null,
            canonicalOnly: Boolean = false
        ): LifeScreenToday {
            if (json.has("slots") || json.has("moment")) {
                return parseCanonicalLifeScreenToday(
                    day = json,
                    expectedScope = expectedScope,
                    accountId = accountId,
                    mediaReadUrlFactory = mediaReadUrlFactory,
                    canonicalOnly = canonicalOnly
                )
            }
            check(!canonicalOnly) {
                "Canonical Life Screen response must contain a canonical day payload."
            }
            return LifeScreenToday(
                dayId = json.requiredString("dayId"),
                spaceId = json.requiredString("spaceId"),
                capsuleDate = json.requiredString("capsuleDate"),
                status = json.requiredString("status"),
                prompts = json.stringList("prompts"),
                photos = json.objectList("photos").map { parseLifeScreenPhoto(it) },
                voicePostcards = json.objectList("voicePostcards").map { parseLifeScreenVoicePostcard(it) },
                voicePostcard = json.obj("voicePostcard")?.let { item -> parseLifeScreenVoicePostcard(item) }
            )
        }

        /**
         * One canonical day object feeds both the clips and the life screen part. Its space ID and
         * product date head the result, and settings come from the separate canonicalSettings
         * object, which canonical mode requires.
         */
        private fun parseCanonicalLifeFeaturesToday(
            day: SimpleJsonObject,
            settings: SimpleJsonObject?,
            expectedScope: LifeCapsuleRequestScope?,
            accountId: String?,
            mediaReadUrlFactory: ((String) -> String?)?,
            canonicalOnly: Boolean
        ): LifeFeaturesToday {
            val productDate = day.canonicalProductDate(canonicalOnly)
            val spaceId = day.canonicalLifeCapsuleSpaceId(
                accountId = accountId,
                canonicalOnly = canonicalOnly,
                expectedScope = expectedScope
            )
            val clips = day.parseCanonicalSetlogClips(
                spaceId = spaceId,
                accountId = accountId,
                canonicalOnly = canonicalOnly,
                expectedScope = expectedScope
            )
            val lifeScreen = parseCanonicalLifeScreenToday(
                day = day,
                expectedScope = expectedScope,
                accountId = accountId,
                mediaReadUrlFactory = mediaReadUrlFactory,
                canonicalOnly = canonicalOnly
            )
            return LifeFeaturesToday(
                spaceId = spaceId,
                capsuleDate = productDate,
                lifeCapsule = LifeCapsuleToday(
                    settings = parseCanonicalLifeCapsuleSettings(
                        settings = settings,
                        spaceId = spaceId,
                        accountId = accountId,
                        canonicalOnly = canonicalOnly
                    ),
                    clips = clips,
                ),
                lifeScreen = lifeScreen
            )
        }

        /**
         * Canonical mode ignores the payload's spaceId and requires a segment for relationship
         * scopes. Precedence: segment, legacy spaceId, a personal scope's space, the account's
         * personal scope ID, then canonical-life-capsule.
         */
        private fun SimpleJsonObject.canonicalLifeCapsuleSpaceId(
            accountId: String?,
            canonicalOnly: Boolean,
            expectedScope: LifeCapsuleRequestScope? = null
        ): String {
            val canonicalSpaceId = optionalCanonicalIdentifier(
                key = "relationshipSegmentId",
                fieldName = "Canonical Life Capsule relationshipSegmentId"
            )
            check(
                !canonicalOnly ||
                    expectedScope?.scopeKind != LifeCapsuleScopeKind.RELATIONSHIP ||
                    canonicalSpaceId != null
            ) {
                "Canonical Life Capsule day missing relationshipSegmentId."
            }
            return listOf(
                canonicalSpaceId,
                if (canonicalOnly) null else string("spaceId"),
                expectedScope?.takeIf { it.scopeKind == LifeCapsuleScopeKind.PERSONAL }?.spaceId,
                accountId?.trim()?.takeIf(String::isNotEmpty)?.let(::personalLifeCapsuleScopeId)
            ).firstNotNullOfOrNull { it } ?: "canonical-life-capsule"
        }

        /**
         * Canonical mode accepts only an exactly canonical date; legacy mode takes the required
         * string as it is.
         */
        private fun SimpleJsonObject.canonicalProductDate(canonicalOnly: Boolean): String =
            if (canonicalOnly) {
                canonicalLifeScreenDateOrNull(requiredStringValue("productDate"))
                    ?: throw IllegalArgumentException("Canonical Life Capsule day has an invalid productDate.")
            } else {
                requiredString("productDate")
            }

        /**
         * Legacy mode defaults missing values to enabled, start 20 and exclusive end 24, stored as
         * inclusive 23. An end of 0 is raised to 1 and stored as 0, and 30 is cut to 24 and stored
         * as 23. Canonical mode requires all three values with 0 <= start < endExclusive <= 24 and
         * stores endExclusive - 1, so 20 and 24 become 20 and 23.
         */
        private fun parseCanonicalLifeCapsuleSettings(
            settings: SimpleJsonObject?,
            spaceId: String,
            accountId: String?,
            canonicalOnly: Boolean
        ): LifeCapsuleSettings {
            if (!canonicalOnly) {
                val account = settings?.obj("account")
                return LifeCapsuleSettings(
                    spaceId = spaceId,
                    ownerAccountId = accountId?.trim().orEmpty(),
                    reminderEnabled = account?.boolean_("setlogNotificationEnabled", true) ?: true,
                    reminderStartHour = account?.long_("setlogNotificationStartHour", 20L)
                        ?.toInt()
                        ?.coerceIn(0, 23)
                        ?: 20,
                    reminderEndHour = account?.long_("setlogNotificationEndHour", 24L)
                        ?.toInt()
                        ?.coerceIn(1, 24)
                        ?.minus(1)
                        ?.coerceIn(0, 23)
                        ?: 23
                )
            }
            val account = requireNotNull(settings?.obj("account")) {
                "Canonical Life Capsule settings must contain account."
            }
            val enabled = account.requiredBoolean("setlogNotificationEnabled")
            val start = account.requiredInt("setlogNotificationStartHour")
            val endExclusive = account.requiredInt("setlogNotificationEndHour")
            require(start in 0..23) { "Canonical Life Capsule settings start hour is invalid." }
            require(endExclusive in 1..24) { "Canonical Life Capsule settings end hour is invalid." }
            require(start < endExclusive) { "Canonical Life Capsule settings window must be non-empty." }
            return LifeCapsuleSettings(
                spaceId = spaceId,
                ownerAccountId = accountId?.trim().orEmpty(),
                reminderEnabled = enabled,
                reminderStartHour = start,
                reminderEndHour = endExclusive - 1
            )
        }

        private fun SimpleJsonObject.parseCanonicalSetlogClips(
            spaceId: String,
            accountId: String?,
            canonicalOnly: Boolean,
            expectedScope: LifeCapsuleRequestScope? = null
        ): List<LifeCapsuleClip> {
            // Canonical mode validates the slots and fixes the expected product date; legacy mode
            // reads the slots loosely with no date check.
            val slots = if (canonicalOnly) requiredCanonicalSetlogSlots(this, expectedScope) else objectList("slots")
            val canonicalProductDate = if (canonicalOnly) canonicalProductDate(canonicalOnly) else null
            // A legacy slot with a missing hour or one outside 0..23 yields no clips. Each slot
            // gives up to two clips, self before partner.
            return slots.flatMap { slot ->
                val hour = slot.long_("hour", -1L).toInt().takeIf { it in 0..23 }
                listOfNotNull(
                    hour?.let {
                        slot.obj("self")?.parseCanonicalSetlogClip(
                            spaceId = spaceId,
                            accountId = accountId,
                            hour = hour,
                            owner = "self",
                            canonicalProductDate = canonicalProductDate,
                            canonicalOnly = canonicalOnly
                        )
                    },
                    hour?.let {
                        slot.obj("partner")?.parseCanonicalSetlogClip(
                            spaceId = spaceId,
                            accountId = accountId,
                            hour = hour,
                            owner = "partner",
                            canonicalProductDate = canonicalProductDate,
                            canonicalOnly = canonicalOnly
                        )
                    }
                )
            }
        }
    

        private fun requiredCanonicalSetlogSlots(
            day: SimpleJsonObject,
            expectedScope: LifeCapsuleRequestScope? = null,
        ): List<SimpleJsonObject> = requiredCanonicalSetlogSlots(requiredCanonicalObjectList(day, "slots"), expectedScope)

        /**
         * Structural checks for a canonical day's slots: exactly 24, one per hour, a known state,
         * all five keys present, mode single or dual, and segment state active or personal. The
         * expected scope narrows this further, and a scope of any other kind leaves it unchanged.
         */
        private fun requiredCanonicalSetlogSlots(
            slots: List<SimpleJsonObject>,
            expectedScope: LifeCapsuleRequestScope?,
        ): List<SimpleJsonObject> {
            check(slots.size == 24) { "Canonical Life Screen day must contain exactly 24 slots." }
            val hours = slots.map { slot -> slot.requiredInt("hour") }
            // With exactly 24 entries, equality with the set 0..23 means each hour appears once;
            // 24 slots with hour 5 twice would lack some other hour and fail.
            check(hours.toSet() == (0..23).toSet()) {
                "Canonical Life Screen day must contain exactly one slot for each hour."
            }
            slots.forEach { slot ->
                check(
                    slot.requiredStringValue("state") in setOf("future", "current", "missing", "processing", "retained")
                ) { "Canonical Setlog slot state is invalid." }
                check(slot.has("selfMissingCaption") && slot.has("partnerMissingCaption") &&
                    slot.has("relationship") && slot.has("self") && slot.has("partner")
                ) { "Canonical Setlog slot is incomplete." }
                val relationship = checkNotNull(slot.obj("relationship")) {
                    "Canonical Setlog slot relationship is invalid."
                }
                val mode = relationship.requiredStringValue("mode")
                check(mode == "single" || mode == "dual") { "Canonical Setlog slot relationship mode is invalid." }
                val segmentId = relationship.optionalCanonicalIdentifier("segmentId", "Canonical relationship Setlog slot segmentId")
                check(relationship.requiredStringValue("segmentState") in setOf("active", "personal")) {
                    "Canonical Setlog slot relationship state is invalid."
                }
                // The requested scope decides which relationship modes and segments a slot may carry.
                when (expectedScope?.scopeKind) {
                    LifeCapsuleScopeKind.RELATIONSHIP -> {
                        // In a relationship scope a dual slot must use an active segment whose ID,
                        // when present, is the scope's space. A single slot is allowed only as a
                        // personal boundary hour, with no segment and a null partner.
                        if (mode == "dual") {
                            check(relationship.requiredStringValue("segmentState") == "active") {
                                "Canonical relationship Setlog slot must use an active segment."
                            }
                            check(segmentId == null || segmentId == expectedScope.spaceId.trim()) {
                                "Canonical relationship Setlog slot segmentId does not match the requested scope."
                            }
                        } else {
                            check(relationship.requiredStringValue("segmentState") == "personal") {
                                "Canonical personal boundary Setlog slot must use a personal segment."
                            }
                            check(segmentId == null) {
                                "Canonical personal boundary Setlog slot must not carry a relationship segment."
                            }
                            check(slot.isNull("partner")) {
                                "Canonical personal boundary Setlog slot must not contain a partner item."
                            }
                        }
                    }
                    LifeCapsuleScopeKind.PERSONAL -> {
                        // In a personal scope every slot must be single, personal and without a
                        // partner item.
                        check(mode == "single") { "Canonical personal Setlog slot must use single relationship mode." }
                        check(relationship.requiredStringValue("segmentState") == "personal") {
                            "Canonical personal Setlog slot must use a personal segment."
                        }
                        check(slot.isNull("partner")) {
                            "Canonical personal Setlog slot must not contain a partner item."
                        }
                    }
                    else -> Unit
                }
                // Single-member slots must hold JSON null for the partner caption; the key is
                // already known to be present.
                if (mode == "single") {
                    check(slot.isNull("partnerMissingCaption")) {
                        "Canonical single-member Setlog slot must omit partner missing caption."
                    }
                }
                // The keys were checked as present above; here each item must be an object or JSON
                // null, not some other type.
                check(slot.isNull("self") || slot.obj("self") != null) {
                    "Canonical Setlog self item must be an object or null."
                }
                check(slot.isNull("partner") || slot.obj("partner") != null) {
                    "Canonical Setlog partner item must be an object or null."
                }
            }
            return slots
        }

        /**
         * Extension form whose expected hour and owner default to the slot's own, so an item in
         * the hour 9 slot must report hour 9 and the slot's role.
         */
        private fun SimpleJsonObject.parseCanonicalSetlogClip(
            spaceId: String,
            accountId: String?,
            hour: Int,
            owner: String,
            canonicalProductDate: String?,
            canonicalOnly: Boolean,
            expectedHour: Int? = hour,
            expectedOwner: String? = owner,
        ): LifeCapsuleClip = parseCanonicalSetlogClip(
            item = this,
            spaceId = spaceId,
            accountId = accountId,
            fallbackHour = hour,
            fallbackRole = owner,
            expectedProductDate = canonicalProductDate,
            canonicalOnly = canonicalOnly,
            expectedSlotHour = expectedHour,
            expectedSlotRole = expectedOwner,
        )

        /**
         * Canonical mode enforces every field: valid IDs and date, date equal to the day when one
         * is expected, and hour and role equal to the slot when expected. Duration must be exactly
         * 2000 ms, systemLabel the two-digit hour plus ":00" (hour 7 gives "07:00"), caption a
         * string, and media of kind video. Legacy mode fills gaps: hour clamped to 0..23 with the
         * fallback when absent, the fallback role, 2000 ms, and an empty caption.
         */
        @JvmName("parseCanonicalSetlogClipItem")
        private fun parseCanonicalSetlogClip(
            item: SimpleJsonObject,
            spaceId: String,
            accountId: String?,
            fallbackHour: Int,
            fallbackRole: String,
            expectedProductDate: String? = null,
            canonicalOnly: Boolean = false,
            expectedSlotHour: Int? = fallbackHour,
            expectedSlotRole: String? = fallbackRole,
        ): LifeCapsuleClip {
            val productDate = if (canonicalOnly) item.requiredStringValue("productDate") else item.requiredString("productDate")
            val hour = if (canonicalOnly) item.requiredInt("hour") else item.long("hour", fallbackHour.toLong()).toInt().coerceIn(0, 23)
            val role = if (canonicalOnly) item.requiredStringValue("role") else item.string("role") ?: fallbackRole
            val durationMs = if (canonicalOnly) item.requiredInt("durationMs") else item.long("durationMs", 2_000L).toInt()
            val caption = if (canonicalOnly) item.requiredStringValue("caption") else item.string("caption").orEmpty()
            // Media is required in both modes; without it the parse ends in IllegalStateException.
            val media = item.obj("media")
            if (media != null) {
                val mediaId = if (canonicalOnly) media.requiredStringValue("mediaId") else media.requiredString("mediaId")
                val itemId = if (canonicalOnly) item.requiredStringValue("itemId") else item.requiredString("itemId")
                if (canonicalOnly) {
                    requireCanonicalIdentifier(mediaId, "Canonical Setlog mediaId")
                    requireCanonicalIdentifier(itemId, "Canonical Setlog itemId")
                    checkNotNull(canonicalLifeScreenDateOrNull(productDate)) {
                        "Canonical Setlog item productDate is invalid."
                    }
                    check(expectedProductDate == null || productDate == expectedProductDate) {
                        "Canonical Setlog item productDate does not match its day."
                    }
                    check(hour in 0..23) { "Canonical Setlog item hour is invalid." }
                    check(expectedSlotHour == null || hour == expectedSlotHour) {
                        "Canonical Setlog item hour does not match its slot."
                    }
                    check(role in setOf("self", "partner")) { "Canonical Setlog item role is invalid." }
                    check(expectedSlotRole == null || role == expectedSlotRole) {
                        "Canonical Setlog item role does not match its slot."
                    }
                    check(durationMs == 2_000) { "Canonical Setlog item duration must be 2000ms." }
                    check(item.requiredStringValue("systemLabel") == "${hour.toString().padStart(2, '0')}:00") {
                        "Canonical Setlog item systemLabel does not match its hour."
                    }
                    check(item.isString("caption")) { "Canonical Setlog item caption must be a string." }
                    check(media.requiredStringValue("kind") == "video") {
                        "Canonical Setlog item media kind must be video."
                    }
                }
                // Self maps the owner to the trimmed account ID, or "self" when that is blank;
                // every other role maps to "partner".
                val mappedMemberId = if (role == "self") accountId?.trim().orEmpty().ifEmpty { "self" } else "partner"
                // The status is confirmed and every timestamp is the product date, since the
                // canonical item carries no separate times here.
                return LifeCapsuleClip(
                    id = itemId,
                    spaceId = spaceId,
                    ownerAccountId = mappedMemberId,
                    capsuleDate = productDate,
                    slotHour = hour,
                    mediaKey = mediaId,
                    caption = caption,
                    durationMs = durationMs,
                    status = "confirmed",
                    createdAt = productDate,
                    updatedAt = productDate,
                    confirmedAt = productDate,
                )
            }
            throw IllegalStateException("Canonical Setlog item missing media.mediaId.")
        }

        /**
         * An item in the reply is parsed as a self clip, and canonical mode requires one. Without
         * an item, a legacy clip is built from top-level fields with a fixed 2000 ms duration.
         */
        private fun parseCanonicalLifeCapsuleSubmission(
            response: SimpleJsonObject,
            mediaKey: String?,
            expectedScope: LifeCapsuleRequestScope?,
            accountId: String?,
            fallbackHour: Int,
            canonicalOnly: Boolean = false,
        ): LifeCapsuleClip {
            val item = response.obj("item")
            if (item != null) {
                return parseCanonicalSetlogClip(
                    item = item,
                    spaceId = expectedScope?.spaceId ?: response.canonicalLifeCapsuleSpaceId(accountId, false),
                    accountId = accountId,
                    fallbackHour = fallbackHour,
                    fallbackRole = "self",
                    expectedProductDate = response.string("productDate"),
                    canonicalOnly = canonicalOnly,
                )
            }
            require(!canonicalOnly) { "Canonical 同拍 submission must contain item." }

            val productDate = response.requiredString("productDate")
            // The hour is the part of slotKey before ':' when it is 0..23, so "14:00" gives 14;
            // otherwise the fallback hour is used.
            val hour = response.requiredString("slotKey").substringBefore(':').toIntOrNull()?.takeIf { it in 0..23 }
                ?: fallbackHour
            val state = response.requiredString("state")
            val spaceId = expectedScope?.spaceId
                ?: accountId?.trim()?.takeIf { it.isNotEmpty() }?.let(::personalLifeCapsuleScopeId)
                ?: "canonical-life-capsule"
            return LifeCapsuleClip(
                id = response.requiredString("submissionId"),
                spaceId = spaceId,
                ownerAccountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: "self",
                capsuleDate = productDate,
                slotHour = hour,
                mediaKey = mediaKey.orEmpty(),
                durationMs = 2000,
                status = state,
                createdAt = response.string("capturedAt") ?: productDate,
                updatedAt = response.string("confirmedAt") ?: response.string("capturedAt") ?: productDate,
                confirmedAt = response.string("confirmedAt"),
            )
        }

        /**
         * Builds a day's moment view. Members, one or two with distinct roles, each need three
         * photo positions and a voice object. Only retained items with media become photos or
         * postcards, and the snapshot, when present, fixes the prompt order.
         */
        private fun parseCanonicalLifeScreenToday(
            day: SimpleJsonObject,
            expectedScope: LifeCapsuleRequestScope?,
            accountId: String?,
            mediaReadUrlFactory: ((String) -> String?)?,
            canonicalOnly: Boolean,
        ): LifeScreenToday {
            val productDate = day.canonicalProductDate(canonicalOnly)
            val slots = if (canonicalOnly) requiredCanonicalSetlogSlots(day, expectedScope) else day.objectList("slots")
            check(slots.size == 24 || !canonicalOnly) { "Canonical Life Screen day must contain exactly 24 slots." }
            check(!canonicalOnly || day.requiredStringValue("timezone") == "Asia/Shanghai") {
                "Canonical Life Screen day timezone is invalid."
            }
            val spaceId = day.canonicalLifeCapsuleSpaceId(accountId, canonicalOnly, expectedScope)
            if (canonicalOnly) {
                // The result is discarded; the call runs the full setlog item checks, so a bad
                // setlog slot also fails a life screen read in canonical mode.
                day.parseCanonicalSetlogClips(spaceId, accountId, canonicalOnly, expectedScope)
            }
            val momentId = "life-capsule-day-$productDate"
            // Required even in legacy mode. An explicit null is allowed and sets
            // hasPhotoPromptSnapshot to false.
            require(day.has("promptSnapshot")) { "Canonical Life Screen day missing promptSnapshot." }
            val promptSnapshot = if (!day.isNull("promptSnapshot")) {
                day.obj("promptSnapshot")?.let { snapshot -> parseCanonicalLifeScreenPromptSnapshot(snapshot, productDate) }
                    ?: throw IllegalArgumentException("Canonical promptSnapshot must be an object or null.")
            } else {
                null
            }
            val moment = day.obj("moment")
            val momentMembers = when {
                canonicalOnly -> {
                    check(moment != null) { "Canonical Life Screen day missing moment payload." }
                    requiredCanonicalObjectList(checkNotNull(moment), "members")
                }
                else -> moment?.objectList("members") ?: emptyList()
            }
            if (canonicalOnly) {
                check(momentMembers.size in 1..2) {
                    "Canonical Life Screen day must contain one or two members."
                }
                // Two members both in role self give a role set of size 1 against 2 members, and
                // fail.
                check(momentMembers.map { it.requiredStringValue("memberRole") }.toSet().size == momentMembers.size) {
                    "Canonical Life Screen day must contain at most one member for each role."
                }
            }
            val photos = mutableListOf<LifeScreenPhoto>()
            val voices = mutableListOf<LifeScreenVoicePostcard>()

            momentMembers.forEach { member ->
                val role = if (canonicalOnly) member.requiredStringValue("memberRole") else member.string("memberRole") ?: "self"
                if (canonicalOnly) {
                    check(role == "self" || role == "partner") { "Canonical Moment member role is invalid." }
                    val memberPhotos = requiredCanonicalObjectList(member, "photos")
                    check(memberPhotos.size == 3) {
                        "Canonical Moment member must contain exactly three photo slots."
                    }
                    check(memberPhotos.map { photo -> photo.requiredStringValue("position") }.toSet() ==
                        setOf("photo_1", "photo_2", "photo_3")
                    ) { "Canonical Moment member photo positions are invalid." }
                    check(member.has("voice")) { "Canonical Moment member is missing voice slot." }
                    check(member.obj("voice") != null) { "Canonical Moment member voice slot must be an object." }
                }
                // Self maps to the trimmed account ID, or "self" when that is blank; any other
                // role maps to "partner".
                val owner = when (role) {
                    "self" -> accountId?.trim().orEmpty().ifEmpty { "self" }
                    else -> "partner"
                }

                val memberPhotos = if (canonicalOnly) requiredCanonicalObjectList(member, "photos") else member.objectList("photos")
                memberPhotos.forEach { photo ->
                    parseCanonicalMomentMediaItem(
                        item = photo,
                        expectedPositionPrefix = "photo_",
                        dayId = momentId,
                        spaceId = spaceId,
                        productDate = productDate,
                        ownerAccountId = owner,
                        expectedRole = role,
                        mediaReadUrlFactory = mediaReadUrlFactory,
                        canonicalOnly = canonicalOnly,
                    )?.let(photos::add)
                }
                parseCanonicalMomentVoiceItem(
                    item = member.obj("voice"),
                    dayId = momentId,
                    spaceId = spaceId,
                    productDate = productDate,
                    ownerAccountId = owner,
                    expectedRole = role,
                    mediaReadUrlFactory = mediaReadUrlFactory,
                    canonicalOnly = canonicalOnly,
                )?.let(voices::add)
            }

            // Prompt order comes from the snapshot when it maps to all three prompt types.
            val activePromptOrder = promptSnapshot
                ?.prompts
                ?.mapNotNull { prompt -> prompt.position?.let(::lifeScreenPromptTypeFromCanonicalPosition) }
                ?.takeIf { it.size == 3 }
                ?: LifeScreenPromptSpec.ordered.map { prompt -> prompt.wireValue }

            // The status is fixed to ready. voicePostcard is the first parsed voice, which follows
            // member order in the payload. A snapshot whose positions do not all map leaves the
            // default LifeScreenPromptSpec order.
            return LifeScreenToday(
                dayId = momentId,
                spaceId = spaceId,
                capsuleDate = productDate,
                status = "ready",
                prompts = activePromptOrder,
                photos = photos,
                voicePostcards = voices,
                promptSnapshot = promptSnapshot,
                hasPhotoPromptSnapshot = promptSnapshot != null,
                voicePostcard = voices.firstOrNull(),
            )
        }
    

        /**
         * The snapshot's date must equal the day's, and snapshotId and version must be valid
         * identifiers. Each prompt text must be 1..200 characters, and the size check together
         * with set equality requires photo_1, photo_2 and photo_3 exactly once each.
         */
        private fun parseCanonicalLifeScreenPromptSnapshot(
            snapshot: SimpleJsonObject,
            productDate: String,
        ): LifeScreenPromptSnapshot {
            val droppedPromptDate = snapshot.requiredStringValue("productDate")
            if (droppedPromptDate != productDate) {
                error("Canonical prompt snapshot date does not match the Life Screen day.")
            }
            val dayKey = requireCanonicalIdentifier(
                snapshot.requiredStringValue("snapshotId"),
                "Canonical prompt snapshotId",
            )
            val capsuleDate = requireCanonicalIdentifier(
                snapshot.requiredStringValue("version"),
                "Canonical prompt snapshot version",
            )
            val photos = requiredCanonicalObjectList(snapshot, "prompts").map { prompt ->
                val canonicalText = prompt.requiredStringValue("text")
                if (canonicalText.length !in 1..200) {
                    error("Canonical prompt text length is invalid.")
                }
                LifeScreenPrompt(
                    position = prompt.requiredStringValue("position"),
                    text = canonicalText,
                )
            }
            val uploadSource = setOf("photo_1", "photo_2", "photo_3")
            if (photos.size != uploadSource.size || photos.map(LifeScreenPrompt::position).toSet() != uploadSource) {
                error("Canonical prompt snapshot must contain exactly one prompt for each photo position.")
            }
            return LifeScreenPromptSnapshot(
                snapshotId = dayKey,
                productDate = droppedPromptDate,
                version = capsuleDate,
                prompts = photos,
            )
        }

        /**
         * Returns null for an item that is not retained or whose position maps to no prompt type.
         * Canonical mode first validates ID, date, position, role and state, then requires image
         * media with a valid media ID. Legacy mode returns null when media or mediaId is missing.
         */
        private fun parseCanonicalMomentMediaItem(
            item: SimpleJsonObject,
            expectedPositionPrefix: String,
            dayId: String,
            spaceId: String,
            productDate: String,
            ownerAccountId: String,
            expectedRole: String,
            mediaReadUrlFactory: ((String) -> String?)?,
            canonicalOnly: Boolean,
        ): LifeScreenPhoto? {
            val position: String
            val itemId: String?
            if (canonicalOnly) {
                position = item.requiredStringValue("position")
                require(position.startsWith(expectedPositionPrefix)) { "Canonical Moment photo position is invalid." }
                itemId = requireCanonicalIdentifier(item.requiredStringValue("itemId"), "Canonical Moment itemId")
                if (canonicalLifeScreenDateOrNull(productDate) != productDate) {
                    error("Canonical Moment photo date is invalid.")
                }
                if (position !in setOf("photo_1", "photo_2", "photo_3")) {
                    error("Canonical Moment photo position is invalid.")
                }
                if (item.requiredStringValue("productDate") != productDate) {
                    error("Canonical Moment photo date does not match the Life Screen day.")
                }
                if (item.requiredStringValue("role") != expectedRole) {
                    error("Canonical Moment photo role does not match its member.")
                }
                if (item.requiredStringValue("state") !in setOf("retained", "missing")) {
                    error("Canonical Moment photo state is invalid.")
                }
            } else {
                position = item.requiredString("position")
                require(position.startsWith(expectedPositionPrefix)) { "Canonical Moment photo position is invalid." }
                itemId = null
            }
            // In canonical mode the state was already limited to retained or missing, so "missing"
            // is the only case that returns null here.
            val dotDate = if (canonicalOnly) item.requiredStringValue("state") else item.string("state")
            if (dotDate != "retained") {
                return null
            }
            val canonicalTimeZone = canonicalMomentPositionToPromptType(position) ?: return null
            val intermediate = (if (canonicalOnly) {
                item.obj("media") ?: error("Retained Canonical Moment photo is missing media.")
            } else {
                item.obj("media") ?: return null
            })
            if (canonicalOnly && intermediate.requiredStringValue("kind") != "image") {
                error("Canonical Moment photo media kind is invalid.")
            }
            val initialDraft = (if (canonicalOnly) {
                requireCanonicalIdentifier(intermediate.requiredStringValue("mediaId"), "Canonical Moment mediaId")
            } else {
                intermediate.string("mediaId") ?: return null
            })
            // In legacy mode the ID comes from itemId at this point, so a missing itemId still
            // fails. The signed URL is produced by the factory from the media ID, or stays null
            // with no factory.
            return LifeScreenPhoto(
                id = itemId ?: item.requiredString("itemId"),
                dayId = dayId,
                spaceId = spaceId,
                capsuleDate = productDate,
                ownerAccountId = ownerAccountId,
                promptType = canonicalTimeZone,
                uploadSource = "canonical",
                mediaKey = initialDraft,
                status = "retained",
                createdAt = productDate,
                updatedAt = productDate,
                signedUrl = mediaReadUrlFactory?.invoke(initialDraft),
            )
        }

        /**
         * Follows the photo parser for the voice slot. A null item gives null, and canonical mode
         * checks position voice, date, role, state and audio media. The duration is null;
         * createLifeScreenVoicePostcard fills it from its draft.
         */
        private fun parseCanonicalMomentVoiceItem(
            item: SimpleJsonObject?,
            dayId: String,
            spaceId: String,
            productDate: String,
            ownerAccountId: String,
            expectedRole: String,
            mediaReadUrlFactory: ((String) -> String?)?,
            canonicalOnly: Boolean,
        ): LifeScreenVoicePostcard? {
            // Members without a voice object reach here only in legacy mode, since canonical mode
            // has already required one.
            val intermediate = item ?: return null
            val canonicalVoiceId = if (canonicalOnly) {
                requireCanonicalIdentifier(intermediate.requiredStringValue("itemId"), "Canonical Moment itemId")
            } else {
                null
            }
            if (canonicalOnly) {
                if (canonicalLifeScreenDateOrNull(productDate) != productDate) {
                    error("Canonical Moment voice date is invalid.")
                }
                if (intermediate.requiredStringValue("position") != "voice") {
                    error("Canonical Moment voice position is invalid.")
                }
                if (intermediate.requiredStringValue("productDate") != productDate) {
                    error("Canonical Moment voice date does not match the Life Screen day.")
                }
                if (intermediate.requiredStringValue("role") != expectedRole) {
                    error("Canonical Moment voice role does not match its member.")
                }
                if (intermediate.requiredStringValue("state") !in setOf("retained", "missing")) {
                    error("Canonical Moment voice state is invalid.")
                }
            }
            val intermediateTimeZone = if (canonicalOnly) {
                intermediate.requiredStringValue("state")
            } else {
                intermediate.string("state")
            }
            if (intermediateTimeZone != "retained") {
                return null
            }
            val sourceMedia = if (canonicalOnly) {
                intermediate.obj("media") ?: error("Retained Canonical Moment voice is missing media.")
            } else {
                intermediate.obj("media") ?: return null
            }
            if (canonicalOnly && sourceMedia.requiredStringValue("kind") != "audio") {
                error("Canonical Moment voice media kind is invalid.")
            }
            val mediaId = if (canonicalOnly) {
                requireCanonicalIdentifier(sourceMedia.requiredStringValue("mediaId"), "Canonical Moment mediaId")
            } else {
                sourceMedia.string("mediaId") ?: return null
            }
            return LifeScreenVoicePostcard(
                id = canonicalVoiceId ?: intermediate.requiredString("itemId"),
                dayId = dayId,
                spaceId = spaceId,
                capsuleDate = productDate,
                ownerAccountId = ownerAccountId,
                mediaKey = mediaId,
                durationMs = null,
                status = "retained",
                createdAt = productDate,
                updatedAt = productDate,
                signedUrl = mediaReadUrlFactory?.invoke(mediaId),
            )
        }

        private fun canonicalMomentPositionToPromptType(position: String): String? {
            return lifeScreenPromptTypeFromCanonicalPosition(position)
        }

        /**
         * Legacy setlog payload. The settings object is required, and daily work uses the outer
         * space and date when its own are missing.
         */
        private fun parseLifeCapsuleToday(
            spaceId: String,
            capsuleDate: String,
            json: SimpleJsonObject,
        ): LifeCapsuleToday {
            val dayId = json.obj("settings") ?: error("Life capsule response missing legacy settings.")
            return LifeCapsuleToday(
                settings = parseLifeCapsuleSettings(dayId),
                clips = json.objectList("clips").map(::parseLifeCapsuleClip),
                dailyWork = json.obj("dailyWork")?.let { dailyWorkJson ->
                    parseLifeCapsuleDailyWork(spaceId, capsuleDate, dailyWorkJson)
                },
            )
        }

        /**
         * The flat legacy shape is used only outside canonical mode and when there is no account
         * object. The canonical parser takes its space from relationshipSegmentId, then the
         * fallback space, then canonical-life-capsule.
         */
        private fun parseLifeCapsuleSettings(
            json: SimpleJsonObject,
            fallbackSpaceId: String? = null,
            fallbackOwnerAccountId: String? = null,
            canonicalOnly: Boolean = false,
        ): LifeCapsuleSettings {
            // Legacy settings payloads carry no account object.
            return if (!canonicalOnly && json.obj("account") == null) {
                // Legacy defaults are enabled, start 20 and end 23, and the owner and space must
                // be present in the reply.
                LifeCapsuleSettings(
                    spaceId = json.requiredString("spaceId"),
                    ownerAccountId = json.requiredString("ownerAccountId"),
                    reminderEnabled = json.boolean("reminderEnabled", defaultValue = true),
                    reminderStartHour = json.long("reminderStartHour", defaultValue = 20L).toInt(),
                    reminderEndHour = json.long("reminderEndHour", defaultValue = 23L).toInt(),
                    createdAt = json.string("createdAt"),
                    updatedAt = json.string("updatedAt"),
                )
            } else {
                parseCanonicalLifeCapsuleSettings(
                    settings = json,
                    spaceId = json.string("relationshipSegmentId") ?: fallbackSpaceId ?: "canonical-life-capsule",
                    accountId = fallbackOwnerAccountId,
                    canonicalOnly = canonicalOnly,
                )
            }
        }

        private fun parseLifeCapsuleClip(json: SimpleJsonObject): LifeCapsuleClip {
            // caption defaults to an empty string, so this flag is what tells an absent or JSON
            // null caption apart from an empty one.
            val hasCaptionField = json.has("caption") && !json.isNull("caption")
            // A missing slotHour becomes 0, and a missing or negative durationMs becomes null
            // through the -1 default.
            return LifeCapsuleClip(
                id = json.requiredString("id"),
                spaceId = json.requiredString("spaceId"),
                ownerAccountId = json.requiredString("ownerAccountId"),
                ownerEndpointId = json.string("ownerEndpointId"),
                capsuleDate = json.requiredString("capsuleDate"),
                slotHour = json.long("slotHour", defaultValue = 0L).toInt(),
                mediaKey = json.requiredString("mediaKey"),
                caption = json.string("caption").orEmpty(),
                captionPresent = hasCaptionField,
                durationMs = json.long("durationMs", defaultValue = -1L).toInt().takeIf { it >= 0 },
                source = json.string("source"),
                status = json.requiredString("status"),
                lockedDailyWorkId = json.string("lockedDailyWorkId"),
                createdAt = json.requiredString("createdAt"),
                updatedAt = json.requiredString("updatedAt"),
                confirmedAt = json.string("confirmedAt"),
                deletedAt = json.string("deletedAt"),
                signedUrl = json.string("signedUrl"),
                expiresAt = json.string("expiresAt"),
            )
        }

        private fun parseLifeCapsuleDailyWork(
            spaceId: String,
            capsuleDate: String,
            json: SimpleJsonObject,
        ): LifeCapsuleDailyWork {
            // The record's own spaceId and capsuleDate win over the values passed in from the
            // outer payload.
            return LifeCapsuleDailyWork(
                id = json.requiredString("id"),
                spaceId = json.string("spaceId") ?: spaceId,
                capsuleDate = json.string("capsuleDate") ?: capsuleDate,
                status = json.requiredString("status"),
                renderStatus = json.requiredString("renderStatus"),
                slotManifest = json.objectList("slotManifest").map(::parseLifeCapsuleDailyWorkSlot),
                lockedClipIds = json.stringList("lockedClipIds"),
                triggeredByAccountId = json.string("triggeredByAccountId"),
                createdAt = json.requiredString("createdAt"),
                updatedAt = json.requiredString("updatedAt"),
                lockedAt = json.string("lockedAt"),
            )
        }

        private fun parseLifeCapsuleDailyWorkSlot(json: SimpleJsonObject): LifeCapsuleDailyWorkSlot {
            // A missing slotHour or durationMs defaults to -1 and ends up null in the slot.
            val canonicalTimeZone = json.long("slotHour", defaultValue = -1L).toInt().takeIf { it >= 0 }
            val slotHour = json.long("durationMs", defaultValue = -1L).toInt().takeIf { it >= 0 }
            return LifeCapsuleDailyWorkSlot(
                clipId = json.requiredString("clipId"),
                ownerAccountId = json.requiredString("ownerAccountId"),
                slotHour = canonicalTimeZone,
                mediaKey = json.requiredString("mediaKey"),
                durationMs = slotHour,
            )
        }

        /**
         * A missing required field fails the whole photo; ownerEndpointId, deletedAt, signedUrl
         * and expiresAt are optional.
         */
        private fun parseLifeScreenPhoto(itemJson: SimpleJsonObject): LifeScreenPhoto {
            return LifeScreenPhoto(
                id = itemJson.requiredString("id"),
                dayId = itemJson.requiredString("dayId"),
                spaceId = itemJson.requiredString("spaceId"),
                capsuleDate = itemJson.requiredString("capsuleDate"),
                ownerAccountId = itemJson.requiredString("ownerAccountId"),
                ownerEndpointId = itemJson.string("ownerEndpointId"),
                promptType = itemJson.requiredString("promptType"),
                uploadSource = itemJson.requiredString("uploadSource"),
                mediaKey = itemJson.requiredString("mediaKey"),
                status = itemJson.requiredString("status"),
                createdAt = itemJson.requiredString("createdAt"),
                updatedAt = itemJson.requiredString("updatedAt"),
                deletedAt = itemJson.string("deletedAt"),
                signedUrl = itemJson.string("signedUrl"),
                expiresAt = itemJson.string("expiresAt"),
            )
        }

        /**
         * A durationMs that is missing, zero or negative becomes null.
         */
        private fun parseLifeScreenVoicePostcard(itemJson: SimpleJsonObject): LifeScreenVoicePostcard {
            return LifeScreenVoicePostcard(
                id = itemJson.requiredString("id"),
                dayId = itemJson.requiredString("dayId"),
                spaceId = itemJson.requiredString("spaceId"),
                capsuleDate = itemJson.requiredString("capsuleDate"),
                ownerAccountId = itemJson.requiredString("ownerAccountId"),
                ownerEndpointId = itemJson.string("ownerEndpointId"),
                mediaKey = itemJson.requiredString("mediaKey"),
                durationMs = itemJson.long("durationMs", defaultValue = 0L).toInt().takeIf { it > 0 },
                status = itemJson.requiredString("status"),
                createdAt = itemJson.requiredString("createdAt"),
                updatedAt = itemJson.requiredString("updatedAt"),
                deletedAt = itemJson.string("deletedAt"),
                signedUrl = itemJson.string("signedUrl"),
                expiresAt = itemJson.string("expiresAt"),
            )
        }

        private fun parseLifeCapsuleStorageRecord(rawJson: String): LifeCapsuleStorageRecord {
            return parseLifeCapsuleStorageRecord(SimpleJsonObject.parse(rawJson))
        }

        /**
         * Each missing required field fails with IllegalStateException whose message names that
         * field; auditRequired defaults to false and sourceReferenceIds comes from the string list
         * reader.
         */
        private fun parseLifeCapsuleStorageRecord(itemJson: SimpleJsonObject): LifeCapsuleStorageRecord {
            return LifeCapsuleStorageRecord(
                id = itemJson.string("id") ?: error("Life Capsule storage response missing id."),
                spaceId = itemJson.string("spaceId") ?: error("Life Capsule storage response missing spaceId."),
                kind = itemJson.string("kind") ?: error("Life Capsule storage response missing kind."),
                title = itemJson.string("title") ?: error("Life Capsule storage response missing title."),
                summary = itemJson.string("summary"),
                content = itemJson.string("content"),
                visibility = itemJson.string("visibility") ?: error("Life Capsule storage response missing visibility."),
                decisionStatus = itemJson.string("decisionStatus")
                    ?: error("Life Capsule storage response missing decisionStatus."),
                governanceStatus = itemJson.string("governanceStatus")
                    ?: error("Life Capsule storage response missing governanceStatus."),
                sourceReferenceIds = itemJson.stringList("sourceReferenceIds"),
                auditRequired = itemJson.boolean("auditRequired", defaultValue = false),
                createdByAccountId = itemJson.string("createdByAccountId"),
                createdAt = itemJson.string("createdAt") ?: error("Life Capsule storage response missing createdAt."),
                updatedAt = itemJson.string("updatedAt") ?: error("Life Capsule storage response missing updatedAt."),
            )
        }
    }
}

/**
 * Returns a message for the first unmet condition, sign-in before relationship space, or null when
 * both hold; a blank space ID counts as missing.
 */
fun lifeFeaturesTransportRuntimeBlocker(
    isConfigured: Boolean,
    relationshipSpaceId: String?,
): String? {
    if (!isConfigured) return "请先完成登录和绑定关系，再查看生活胶囊和生活上坚果的同拍内容。"
    if (relationshipSpaceId.isNullOrBlank()) return "请先完成绑定并写入 App 内镜，再读取共享生活流。"
    return null
}
