package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalTakeMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSegment
import com.pelvania.mobile.auth.NativeCoReadingSession
import java.util.Base64

class CoReadingRepository(
    private val getSessionContentCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCoReadingCanonicalSessionContentResponse,
    private val uploadMediaBytesCall: suspend (
        uploadUrl: String,
        bytes: ByteArray,
        requiredHeaders: Map<String, String>,
        mimeType: String,
    ) -> Unit,
    private val completeUploadIntentCall: suspend (session: NativeAuthSessionSnapshot, mediaKey: String) -> Unit,
    private val createTakeCanonicalCall:
        (suspend (
            session: NativeAuthSessionSnapshot,
            sessionId: String,
            segmentId: String,
            mediaKey: String,
            offsetMs: Int,
            durationMs: Int,
            expectedRevision: Int,
            leaseToken: String?,
            idempotencyKey: String,
        ) -> NativeCoReadingCanonicalTakeMutationResponse)? =
        null,
) {

    private suspend fun appendSegmentInternal(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int,
        durationMs: Int,
        mimeType: String,
        audioBase64: String,
        fileName: String?,
        controlAction: String?,
    ): NativeCoReadingSession {
        // Arguments are checked before any network call, so bad input never starts an upload.
        require(startLineIndex >= 0) { "startLineIndex must be non-negative" }
        require(endLineIndex >= startLineIndex) { "endLineIndex must be >= startLineIndex" }
        require(durationMs >= 0) { "durationMs must be non-negative" }
        val normalizedMimeType = mimeType.trim()
        require(normalizedMimeType.isNotEmpty()) { "mimeType is required" }
        val normalizedAudioBase64 = audioBase64.trim()
        require(normalizedAudioBase64.isNotEmpty()) { "audioBase64 is required" }

        val normalizedSessionId = coReadingSessionId.normalizeRequiredId("coReadingSessionId")
        return withAuthenticatedSession { session ->
            val cached = ensureSessionCached(session, normalizedSessionId)
            // Falls back to fetching content when the cache holds none.
            val content = cached.content
                ?: getSessionContentCall(session, normalizedSessionId).content
            // Malformed Base64 throws IllegalArgumentException here, before any upload intent is
            // created.
            val audioBytes = Base64.getDecoder().decode(normalizedAudioBase64)
            val resolvedFileName = normalizeFileName(fileName) ?: defaultClipFileName(normalizedMimeType)
            // Null when both space ids are blank.
            val scopeHint =
                cached.canonicalSession?.spaceId?.takeIf { it.isNotBlank() }
                    ?: cached.presentationSession.spaceId.takeIf { it.isNotBlank() }
            // Built from the account session, line range, mime type, file name, scope and the
            // bytes themselves, so resending the same clip for the same range yields the same
            // media key.
            val mediaIdempotencyKey = deterministicMediaUploadIdempotencyKey(
                session = session,
                ownerKey = "$normalizedSessionId|segment|$startLineIndex|$endLineIndex",
                purpose = "co-reading-take",
                mimeType = normalizedMimeType,
                fileName = resolvedFileName,
                scopeHint = scopeHint,
                bytes = audioBytes,
            )
            val uploadIntent = createUploadIntent(
                session = session,
                purpose = "co-reading-take",
                mimeType = normalizedMimeType,
                fileName = resolvedFileName,
                byteSize = audioBytes.size.toLong(),
                scopeHint = scopeHint,
                idempotencyKey = mediaIdempotencyKey,
            )
            // Bytes go up before the intent is completed; completion runs only if this call
            // returns without throwing.
            uploadMediaBytesCall.invoke(
                uploadIntent.uploadUrl,
                audioBytes,
                uploadIntent.requiredHeaders,
                normalizedMimeType,
            )
            completeUploadIntentCall(session, uploadIntent.mediaKey)

            val coveredSegments = coveredSegmentsForRange(content, startLineIndex, endLineIndex)
            val perSegmentDuration = buildPerSegmentDurations(content, coveredSegments, durationMs)
            val perSegmentOffset = content.timeline.associate { it.segmentId to it.offsetMs }
            var latestCanonicalSession = cached.canonicalSession

            val createTake = createTakeCanonicalCall
                ?: throw IllegalStateException("当前服务端尚未提供 canonical 共读 take 契约。")
            // One take is registered per covered segment, each against the latest canonical revision.
            for (segment in coveredSegments) {
                // A segment missing from the per-segment map is charged the whole durationMs; with
                // no entry and durationMs of zero the take fails.
                val durationForTake = perSegmentDuration[segment.id]
                    ?: durationMs.takeIf { it > 0 }
                    ?: throw IllegalArgumentException("durationMs must be positive for a co-reading take")
                val endMs = perSegmentOffset[segment.id] ?: 0
                val sessionRevision = latestCanonicalSession.expectedCanonicalSessionRevision()
                val captureLeaseToken = latestCanonicalSession?.captureLease?.leaseToken.orEmpty()
                // The key embeds the expected revision and lease token, so a retry at the same
                // revision reuses it, while the next segment, sent after the revision has moved
                // on, gets a fresh key.
                val takeIdempotencyKey = "$normalizedSessionId|${segment.id}|${uploadIntent.mediaKey}|$durationForTake|$endMs|$sessionRevision|$captureLeaseToken"
                val takeResponse: NativeCoReadingCanonicalTakeMutationResponse = withStableCoReadingIdempotencyKey(
                    operation = "take",
                    ownerKey = takeIdempotencyKey,
                ) { idempotencyKey ->
                    createTake(
                        session,
                        normalizedSessionId,
                        segment.id,
                        uploadIntent.mediaKey,
                        perSegmentOffset[segment.id] ?: 0,
                        durationForTake,
                        latestCanonicalSession.expectedCanonicalSessionRevision(),
                        latestCanonicalSession?.captureLease?.leaseToken,
                        idempotencyKey,
                    )
                }
                // Each take's returned session supplies the revision and lease token for the next
                // segment; without this, every later take would send the revision read before the
                // loop.
                latestCanonicalSession = takeResponse.session
            }

            // With no control action no sync call is made; "pause" is sent as "pause_recording"
            // and other actions pass through unchanged.
            val finalControl = controlAction?.let { action ->
                invokeSyncControl(
                    session = session,
                    cached = CachedSession(
                        presentationSession = cached.presentationSession,
                        canonicalSession = latestCanonicalSession,
                        content = content,
                    ),
                    action = when (action) {
                        "pause" -> "pause_recording"
                        else -> action
                    },
                    line = endLineIndex,
                )
            }
            // The newest source wins: control response, then the last take, then the cached
            // canonical session, then the presentation session.
            val resolvedUpdatedAt =
                finalControl?.session?.updatedAt
                    ?: latestCanonicalSession?.updatedAt
                    ?: cached.canonicalSession?.updatedAt
                    ?: cached.presentationSession.updatedAt

            val segmentTitle = coveredSegments.joinToString(separator = "+") { it.ref }.ifBlank {
                "segment-$startLineIndex-$endLineIndex"
            }
            val newPresentationSegment = NativeCoReadingSegment(
                id = segmentTitle,
                coReadingSessionId = normalizedSessionId,
                accountId = session.accountId,
                startLineIndex = startLineIndex,
                endLineIndex = endLineIndex,
                durationMs = durationMs,
                mimeType = normalizedMimeType,
                audioBase64 = normalizedAudioBase64,
                createdAt = resolvedUpdatedAt,
            )
            val nextPresentationSegments = mergeSegments(
                existing = cached.presentationSession.segments,
                newSegment = newPresentationSegment,
            )

            // After a control call the server's session is mapped; otherwise the local canonical
            // session is advanced to the end line and last covered segment.
            if (finalControl != null) {
                mapCanonicalSession(
                    canonicalSession = finalControl.session,
                    content = content,
                    previous = cached.presentationSession,
                    segments = nextPresentationSegments,
                ).also { canonicalPresentationSession ->
                    rememberSession(session, canonicalPresentationSession, finalControl.session, content)
                }
            } else {
                val nextPresentationSession = cached.presentationSession.copy(
                    currentLine = endLineIndex,
                    segments = nextPresentationSegments,
                    updatedAt = resolvedUpdatedAt,
                )
                // Throws when nothing was cached and no take ran, for example when the range
                // covers no timeline segments.
                val fallbackCanonicalSession =
                    latestCanonicalSession?.copy(
                        currentLine = endLineIndex,
                        activeRecordingSegmentId = coveredSegments.lastOrNull()?.id,
                        updatedAt = resolvedUpdatedAt,
                    ) ?: throw IllegalArgumentException("canonical session is required after registering co-reading takes")

                mapCanonicalSession(
                    canonicalSession = fallbackCanonicalSession,
                    content = content,
                    previous = nextPresentationSession,
                    segments = nextPresentationSegments,
                ).also { canonicalPresentationSession ->
                    rememberSession(session, canonicalPresentationSession, fallbackCanonicalSession, content)
                }
            }
        }
    }

}
