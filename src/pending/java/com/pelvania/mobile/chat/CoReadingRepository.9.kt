package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCompleteResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSession
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class CoReadingRepository internal constructor(
    internal val completeSessionCanonicalCall: (suspend (NativeAuthSessionSnapshot, String, String, String, Int?, Int, String?) -> NativeCoReadingCanonicalCompleteResponse)? = null,
    private val uploadMediaBytesCall: suspend (String, ByteArray, Map<String, String>, String) -> Unit,
    private val completeUploadIntentCall: suspend (NativeAuthSessionSnapshot, String) -> Unit,
    internal val getSessionContentCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCoReadingCanonicalSessionContentResponse,
    private val sessionCache: ConcurrentHashMap<ScopedSessionCacheKey, CachedSession> = ConcurrentHashMap(),
) {
    suspend fun pauseSession(
        coReadingSessionId: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cached = ensureSessionCached(snapshot, normalizedSessionId)
            // The session is cached first so its content and presentation session can be reused
            // after the mutation.
            val mutation = invokeSyncControl(
                snapshot,
                cached,
                "pause_recording",
                lineIndex,
            )
            // Fall back to fetching the content when the cache has none yet.
            val content = cached.content ?: getSessionContentCall(snapshot, normalizedSessionId).content
            // The result is stored so later calls can reuse this content.
            mapCanonicalSession(
                mutation.session,
                content,
                cached.presentationSession,
            ).also { nextSession ->
                rememberSession(
                    snapshot,
                    nextSession,
                    mutation.session,
                    content,
                )
            }
        }
    }

    suspend fun uploadRecordedClip(
        clip: NativeCoReadingRecordedClip,
        fileName: String? = null,
        purpose: String = "co-reading-take",
        spaceId: String? = null,
        idempotencyIdentity: String? = null,
    ): String {
        val mimeType = clip.mimeType.trim().also {
            require(it.isNotEmpty()) { "clip mimeType is required" }
        }
        val base64Data = clip.audioBase64.trim().also {
            require(it.isNotEmpty()) { "clip audioBase64 is required" }
        }
        // The limits are checked on the encoded length first, so oversized payloads fail before
        // the decoded array is allocated.
        requireCoReadingClipLimits(
            base64Data.length,
            clip.durationMs,
        )
        // The basic decoder rejects line breaks and any non-Base64 character with
        // IllegalArgumentException, before any network call.
        val bytes = Base64.getDecoder().decode(base64Data)
        // Decoded recordings are capped at 32 MiB.
        require(bytes.size <= 33_554_432L) { "co-reading recording is too large" }
        val resolvedFileName = normalizeFileName(fileName) ?: defaultClipFileName(mimeType)
        val resolvedSpaceId = resolveOptionalSpaceId(spaceId)
        return withAuthenticatedSession { snapshot ->
            val resolvedPurpose = purpose.trim().ifEmpty { "co-reading-take" }
            // The key is computed from the snapshot, purpose, MIME type, file name, space and
            // bytes, so it is built inside the authenticated block. A null or blank identity
            // contributes an empty string.
            val idempotencyKey = deterministicMediaUploadIdempotencyKey(
                session = snapshot,
                logicalIdentity = idempotencyIdentity.orEmpty().trim(),
                purpose = resolvedPurpose,
                mimeType = mimeType,
                fileName = resolvedFileName,
                spaceId = resolvedSpaceId,
                bytes = bytes,
            )
            val uploadIntent = createUploadIntent(
                snapshot,
                resolvedPurpose,
                mimeType,
                resolvedFileName,
                bytes.size.toLong(),
                resolvedSpaceId,
                idempotencyKey,
            )
            // Bytes go to the intent's URL with its required headers. The intent is completed only
            // after the upload returns, and the media key is returned only after both succeed.
            uploadMediaBytesCall(
                uploadIntent.uploadUrl,
                bytes,
                uploadIntent.requiredHeaders,
                mimeType,
            )
            completeUploadIntentCall(snapshot, uploadIntent.mediaKey)
            uploadIntent.mediaKey
        }
    }

    suspend fun completeSession(
        coReadingSessionId: String,
        mixedMediaKey: String? = null,
        mixedDurationMs: Int? = null,
    ): NativeCoReadingCanonicalCompleteResponse {
        // Null means no mixed duration; zero and negatives are rejected before authenticating.
        require(mixedDurationMs == null || mixedDurationMs > 0) { "mixedDurationMs must be positive" }
        return withAuthenticatedSession { snapshot ->
            val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
            val normalizedMixedMediaKey = mixedMediaKey?.trim()?.takeIf { it.isNotEmpty() }
            val completeSessionCanonicalCall = completeSessionCanonicalCall
                ?: error("当前服务端尚未提供 canonical 共读完成契约。")
            // With no cache entry for this session, null is passed as the cached session.
            val expectedSessionRevision = expectedCanonicalSessionRevision(
                sessionCache[sessionCacheKey(snapshot, normalizedSessionId)]?.canonicalSession
            )
            // The identity depends only on the request inputs, e.g. "abc|publish|m1|5000", or
            // "abc|publish||" with no media key and duration.
            val stableOperationIdentity = listOf(
                normalizedSessionId,
                "publish",
                normalizedMixedMediaKey.orEmpty(),
                mixedDurationMs?.toString().orEmpty(),
            ).joinToString("|")

            withStableCoReadingIdempotencyKey(
                operation = "complete",
                identity = stableOperationIdentity,
                idempotencyKeyFactory = { coReadingIdempotencyKey("complete", stableOperationIdentity) },
            ) { idempotencyKey ->
                completeSessionCanonicalCall(
                    snapshot,
                    normalizedSessionId,
                    normalizedMixedMediaKey.orEmpty(),
                    "publish",
                    mixedDurationMs,
                    expectedSessionRevision,
                    idempotencyKey,
                )
            }
        }
    }

}
