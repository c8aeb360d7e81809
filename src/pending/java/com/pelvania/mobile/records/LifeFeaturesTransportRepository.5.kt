package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LifeFeaturesTransportRepository private constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot?,
    private val listLifeCapsuleClipsCall: suspend (NativeAuthSessionSnapshot, Int, Int, String?) -> String,
    private val createLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, CreateLifeCapsuleClipRequest) -> String,
    private val confirmLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val retakeLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val deleteLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val createLifeCapsuleUploadIntentCall: suspend (NativeAuthSessionSnapshot, LifeCapsuleUploadIntentRequest) -> LifeCapsuleUploadIntent,
    private val completeLifeCapsuleUploadIntentCall: suspend (NativeAuthSessionSnapshot, String) -> Unit,
    private val canonicalCaptureListCall: (suspend (NativeAuthSessionSnapshot, Boolean, String?) -> String)?,
    private val canonicalCaptureSessionCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String)?,
    private val canonicalSetlogSubmissionCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String)?,
    private val canonicalDeleteItemCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String)?,
    internal val canonicalProductionTransport: Boolean
) {

    suspend fun createLifeCapsuleClip(
        draft: LifeCapsuleClipDraft,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        return withLifeSessionRefreshRetry(expectedScope, currentSessionReader, sessionSaver, refreshSessionCall, "Sign in before updating 同拍.") { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // A null or blank draft key falls back to a random "setlog-clip-" key. That one key is
            // then sent with the upload intent, the capture session, the submission and the
            // non-canonical create.
            val idempotencyKey = draft.idempotencyKey?.trim()?.takeIf(String::isNotEmpty)
                ?: "setlog-clip-${UUID.randomUUID()}"
            val intent = createLifeCapsuleUploadIntentCall(
                session,
                LifeCapsuleUploadIntentRequest(
                    purpose = "setlog-clip",
                    mimeType = draft.mimeType.trim(),
                    fileName = draft.fileName,
                    sizeBytes = draft.bytes.size.toLong(),
                    spaceId = expectedScope?.spaceId ?: resolveLifeCapsuleSpaceId(),
                    idempotencyKey = idempotencyKey
                )
            )
            // The scope is checked again after every suspending step, so a mismatch stops the flow
            // before the next remote call.
            requireLifeCapsuleRequestScope(session, expectedScope)
            // The byte upload runs on the IO dispatcher, off the caller's thread.
            withContext(Dispatchers.IO) {
                uploadLifeCapsuleMedia(intent, draft)
            }
            requireLifeCapsuleRequestScope(session, expectedScope)
            completeLifeCapsuleUploadIntentCall(session, intent.mediaKey)
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Local copies let the nullable function properties smart-cast. The canonical path
            // runs only when both are set; otherwise the non-canonical create below is used.
            val canonicalCaptureSessionCall = canonicalCaptureSessionCall
            val canonicalSetlogSubmissionCall = canonicalSetlogSubmissionCall
            // Canonical transport opens a capture session first, then submits the uploaded media into it.
            if (canonicalCaptureSessionCall != null && canonicalSetlogSubmissionCall != null) {
                // The session and submission ids both come from the idempotency key, each with its
                // own prefix.
                val canonicalSessionId = boundedCanonicalIdentifier("client", idempotencyKey)
                val captureSessionBody = buildCanonicalCaptureSessionBody(canonicalSessionId)
                val captureSession = canonicalCaptureSessionCall(session, captureSessionBody, idempotencyKey)
                val captureObject = SimpleJsonObject.parse(captureSession)
                // A response without "accepted" counts as a rejection.
                if (!captureObject.boolean("accepted", false)) {
                    error("Canonical 同拍 capture session was not accepted.")
                }
                val captureSessionId = captureObject.requiredString("sessionId")
                // The server's hour wins and the draft's slotHour is used only when "hour" is
                // absent. The result is clamped, so 27 becomes 23 and -1 becomes 0.
                val fallbackHour = captureObject.long("hour", draft.slotHour.toLong()).toInt().coerceIn(0, 23)
                val submissionId = boundedCanonicalIdentifier("submission", idempotencyKey)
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
                // Returning here skips the non-canonical create entirely.
                return@withLifeSessionRefreshRetry clip
            }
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
            val clip = parseLifeCapsuleClip(SimpleJsonObject.parse(body))
            requireLifeCapsuleRequestScope(session, expectedScope)
            requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
            clip
        }
    }

    suspend fun confirmLifeCapsuleClip(
        clipId: String,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        // This throws before any session is read or any call is made.
        if (canonicalProductionTransport) {
            throw UnsupportedOperationException(
                "Canonical 同拍 Contract confirms an online capture during submission; confirmLifeCapsuleClip is not a released operation."
            )
        }
        return mutateLifeCapsuleClip(clipId, "Sign in before updating 同拍.", expectedScope, confirmLifeCapsuleClipCall)
    }

    suspend fun retakeLifeCapsuleClip(
        clipId: String,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        // This throws before any session is read or any call is made.
        if (canonicalProductionTransport) {
            throw UnsupportedOperationException(
                "Canonical 同拍 Contract has no retake operation; create a new capture session instead."
            )
        }
        return mutateLifeCapsuleClip(clipId, "Sign in before updating 同拍.", expectedScope, retakeLifeCapsuleClipCall)
    }

    suspend fun deleteLifeCapsuleClip(
        clipId: String,
        expectedScope: LifeCapsuleRequestScope? = null
    ): LifeCapsuleClip {
        val canonicalDeleteItemCall = canonicalDeleteItemCall
        // The canonical delete is chosen whenever its call is supplied, whatever
        // canonicalProductionTransport says.
        if (canonicalDeleteItemCall != null) {
            val normalizedClipId = clipId.trim()
            // A blank or whitespace-only id is rejected before any session work.
            require(normalizedClipId.isNotEmpty()) { "同拍片段 ID is required." }
            return withLifeSessionRefreshRetry(expectedScope, currentSessionReader, sessionSaver, refreshSessionCall, "Sign in before updating 同拍.") { session ->
                requireLifeCapsuleRequestScope(session, expectedScope)
                val response = canonicalDeleteItemCall(
                    session,
                    normalizedClipId,
                    boundedCanonicalIdentifier("delete", normalizedClipId)
                )
                val responseObject = SimpleJsonObject.parse(response)
                // A missing "deleted" flag counts as unconfirmed.
                check(responseObject.boolean("deleted", false)) { "Canonical 同拍删除未确认。" }
                val confirmedItemId = requireCanonicalIdentifier(
                    responseObject.requiredStringValue("itemId"),
                    "Canonical 同拍删除回执 itemId"
                )
                // The receipt must name exactly the trimmed id that was requested.
                check(confirmedItemId == normalizedClipId) { "Canonical 同拍删除回执与请求 itemId 不一致。" }
                // Dates use the Asia/Shanghai calendar day. The slot hour is 0 and the media
                // fields are empty because the receipt carries none of them.
                requireLifeCapsuleRequestScope(session, expectedScope)
                // Local stand-in for the removed clip, built from the confirmed receipt.
                return@withLifeSessionRefreshRetry LifeCapsuleClip(
                    id = confirmedItemId,
                    spaceId = expectedScope?.spaceId ?: "canonical-life-capsule",
                    userId = session.accountId,
                    localDate = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(),
                    slotHour = 0,
                    status = "deleted",
                    thumbnailUrl = null,
                    provenance = "canonical",
                    state = "deleted",
                    mediaKey = "",
                    mimeType = "",
                    deletedOn = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
                )
            }
        }
        // This is reached only when no canonical delete call is configured.
        return mutateLifeCapsuleClip(clipId, "Sign in before updating 同拍.", expectedScope, deleteLifeCapsuleClipCall)
    }

}
