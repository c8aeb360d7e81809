package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LifeFeaturesTransportRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val createLifeCapsuleUploadIntentCall: suspend (
        NativeAuthSessionSnapshot,
        LifeCapsuleUploadIntentRequest,
    ) -> LifeCapsuleUploadIntent,
    private val completeLifeCapsuleUploadIntentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> Unit,
    private val createLifeScreenPhotoCall: suspend (
        NativeAuthSessionSnapshot,
        CreateLifeScreenPhotoRequest,
    ) -> String,
    private val canonicalMomentItemCall: (
        suspend (NativeAuthSessionSnapshot, String, String) -> String
    )?,
    private val canonicalMediaReadUrlFactory: (String) -> String,
) {
    // Uploads the photo bytes, then registers them either as a canonical moment item
    // (when a canonical call is configured) or as a life-screen photo.
    suspend fun createLifeScreenPhoto(
        draft: LifeScreenPhotoDraft,
        idempotencyKey: String?,
        expectedScope: LifeCapsuleRequestScope?,
    ): LifeScreenPhoto {
        return withLifeSessionRefreshRetry(
            expectedScope,
            currentSessionReader,
            sessionSaver,
            refreshSessionCall,
            "Sign in before updating 瞬间.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Only the three known prompt specs map to the slots photo_1 to photo_3. An unknown or
            // blank prompt type fails before any upload starts.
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
                draft.promptSnapshotId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { requireCanonicalIdentifier(it, "Canonical 瞬间 promptSnapshotId") }
                    ?: throw IllegalArgumentException("Canonical 瞬间照片需要当天提示快照。")
            } else {
                null
            }
            val canonicalResolvedDate = if (canonicalMomentItemCall != null) {
                // "Today" is taken in Asia/Shanghai, not the device zone. It is used only when
                // productDate is null or empty. The checked string itself is sent, not a reparsed
                // date.
                val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
                val resolvedDate = draft.productDate?.takeIf { it.isNotEmpty() } ?: today
                canonicalLifeScreenDateOrNull(resolvedDate)
                    ?: throw IllegalArgumentException("Canonical 瞬间照片 productDate is invalid.")
                resolvedDate
            } else {
                null
            }
            // The canonical path always ends with a key: a supplied non-empty key is validated as
            // given, not trimmed, and otherwise a "moment-<uuid>" key is generated. That is what
            // makes the checkNotNull calls below hold. The other path trims the key and may leave
            // it null.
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
            // The submission id is derived from the idempotency key, so a repeated request with
            // the same key produces the same submissionId.
            val canonicalSubmissionId = if (canonicalMomentItemCall != null) {
                requireCanonicalIdentifier(
                    boundedCanonicalIdentifier("moment", checkNotNull(createIdempotencyKey)),
                    "Canonical Moment submissionId",
                )
            } else {
                null
            }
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
            // The canonical path requires the media key to be a canonical identifier. The
            // life-screen path passes it through unchecked.
            val writeMediaReference = if (canonicalMomentItemCall != null) {
                requireCanonicalIdentifier(
                    value = uploadIntent.mediaKey,
                    fieldName = "Canonical Moment mediaId",
                )
            } else {
                uploadIntent.mediaKey
            }
            // The request scope is checked again after every suspending call, because the
            // session's scope can change while the upload intent is awaited. A stale scope then
            // fails before the bytes are sent.
            requireLifeCapsuleRequestScope(session, expectedScope)
            // The byte upload runs on the IO dispatcher so the blocking transfer stays off the
            // caller's thread.
            withContext(Dispatchers.IO) {
                createLifeScreenPhotoUpload(uploadIntent, draft)
            }
            requireLifeCapsuleRequestScope(session, expectedScope)
            completeLifeCapsuleUploadIntentCall(session, writeMediaReference)
            requireLifeCapsuleRequestScope(session, expectedScope)
            // The life-screen path returns here. Past this branch canonicalMomentItemCall is
            // non-null, so every canonical value computed above is set.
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
                    // The space in the response must match the expected scope, not just the
                    // session.
                    requireLifeScreenResponseScope(photo.spaceId, expectedScope)
                }
            }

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
            // A null parse result means there is no retained media, and it is reported as an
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
}
