package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Voice postcard create and delete. Each call runs inside a session-refresh wrapper with scope
 * checks. A non-null canonicalMomentItemCall switches creation to the canonical moment item flow.
 */
class LifeFeaturesTransportRepository internal constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val createLifeCapsuleUploadIntentCall: suspend (
        NativeAuthSessionSnapshot,
        LifeCapsuleUploadIntentRequest
    ) -> LifeCapsuleUploadIntent,
    private val completeLifeCapsuleUploadIntentCall: suspend (
        session: NativeAuthSessionSnapshot,
        mediaKey: String
    ) -> Unit,
    private val createLifeScreenVoicePostcardCall: suspend (
        session: NativeAuthSessionSnapshot,
        request: CreateVoicePostcardRequest
    ) -> String,
    private val deleteLifeScreenVoicePostcardCall: suspend (
        session: NativeAuthSessionSnapshot,
        postcardId: String
    ) -> String,
    private val canonicalMomentItemCall: (
        suspend (
            session: NativeAuthSessionSnapshot,
            body: String,
            idempotencyKey: String
        ) -> String
    )? = null,
    private val canonicalMediaReadUrlFactory: (String) -> String? = { null },
    private val canonicalProductionTransport: Boolean = false
) {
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
        val canonicalDate: String?
        val canonicalItemIdempotencyKey: String?
        val submissionId: String?
        if (canonicalMomentItemCall != null) {
            // A null or empty productDate falls back to today in Asia/Shanghai, formatted by
            // LocalDate as ISO yyyy-MM-dd, and must still parse as a valid date.
            canonicalDate = draft.productDate?.takeIf { it.isNotEmpty() }
                ?: LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
            require(canonicalLifeScreenDateOrNull(canonicalDate) != null) {
                "Canonical 瞬间语音 productDate is invalid."
            }
            // The explicit key wins over the draft's key. If both are null or empty, a new random
            // key is made, so a retry without a key is a separate submission.
            canonicalItemIdempotencyKey = requireCanonicalIdentifier(
                (idempotencyKey ?: draft.idempotencyKey)
                    ?.takeIf { it.isNotEmpty() }
                    ?: "moment-${UUID.randomUUID()}",
                "Canonical Moment Idempotency-Key"
            )
            // submissionId is derived from the idempotency key, so repeating a key repeats the
            // same submissionId.
            submissionId = requireCanonicalIdentifier(
                boundedCanonicalIdentifier("moment", checkNotNull(canonicalItemIdempotencyKey)),
                "Canonical Moment submissionId"
            )
        } else {
            canonicalDate = null
            // Without the canonical call, the key is trimmed and a blank key becomes null rather
            // than a generated one.
            canonicalItemIdempotencyKey = (idempotencyKey ?: draft.idempotencyKey)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            submissionId = null
        }
        val intent = createLifeCapsuleUploadIntentCall(
            session,
            LifeCapsuleUploadIntentRequest(
                scenarioCode = if (canonicalMomentItemCall != null) "moment-voice" else "voice-postcard",
                mimeType = draft.mimeType.trim(),
                null,
                byteSize = draft.bytes.size.toLong(),
                spaceId = expectedScope?.spaceId ?: resolveLifeCapsuleSpaceId(),
                idempotencyKey = canonicalItemIdempotencyKey
            )
        )
        val mediaId = if (canonicalMomentItemCall != null) {
            requireCanonicalIdentifier(intent.mediaKey, "Canonical Moment mediaId")
        } else {
            intent.mediaKey
        }
        // The scope is checked again after each suspending step (intent, upload, complete,
        // create), so the flow stops before the next server call if it no longer matches the
        // session.
        requireLifeCapsuleRequestScope(session, expectedScope)
        // The byte upload runs on the IO dispatcher rather than the caller's dispatcher.
        withContext(Dispatchers.IO) {
            uploadLifeCapsuleVoiceBytes(intent, draft)
        }
        requireLifeCapsuleRequestScope(session, expectedScope)
        completeLifeCapsuleUploadIntentCall(session, mediaId)
        requireLifeCapsuleRequestScope(session, expectedScope)
        // Whether canonicalMomentItemCall is present picks the path. The postcard path returns
        // here, so the code below only runs with a non-null canonical call.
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
        // momentId is built from the date, as "life-capsule-day-" followed by the yyyy-MM-dd
        // value. Duration comes from the draft, and a null parse result becomes an error.
        return@withLifeSessionRefreshRetry SimpleJsonObject.parse(responseBody)
            .parseCanonicalMomentVoiceItem(
                momentId = "life-capsule-day-$canonicalDate",
                spaceId = expectedScope?.spaceId ?: "canonical-life-capsule",
                productDate = canonicalDate,
                createdByAccountId = session.accountId,
                consentToken = "self",
                canonicalMediaReadUrlFactory = canonicalMediaReadUrlFactory,
                requireRetainedMedia = true
            )?.copy(durationMs = draft.durationMs)
            ?.also { postcard ->
                requireLifeCapsuleRequestScope(session, expectedScope)
                requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
            } ?: error("Canonical 瞬间语音响应缺少 retained media。")
    }

    suspend fun deleteLifeScreenVoicePostcard(
        postcardId: String,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeScreenVoicePostcard {
        // In canonical production transport, deletion is refused before any session is read or any
        // call is made.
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
            // The id is trimmed before it is sent.
            val body = deleteLifeScreenVoicePostcardCall(session, postcardId.trim())
            return@withLifeSessionRefreshRetry parseLifeScreenVoicePostcard(SimpleJsonObject.parse(body)).also { postcard ->
                requireLifeCapsuleRequestScope(session, expectedScope)
                requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
            }
        }
    }

    // The expected scope is captured around the whole session handling and operation, not just the
    // operation.
    private suspend fun <T> withLifeSessionRefreshRetry(
        expectedScope: LifeCapsuleRequestScope?,
        currentSessionReader: () -> NativeAuthSessionSnapshot?,
        sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
        refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
        missingSessionMessage: String,
        operation: suspend (NativeAuthSessionSnapshot) -> T
    ): T = withCapturedLifeRequestScope(expectedScope) {
        withLifeSessionRefreshRetryOperation(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = missingSessionMessage,
            operation = operation
        )
    }

    private fun requireActiveSpaceId(): String =
        cachedRelationshipSpaceId()
            ?: error("当前关系空间和生命周期不可用，生活数据请求已安全停止。")

    private fun resolveLifeCapsuleSpaceId(): String = requireActiveSpaceId()
}
