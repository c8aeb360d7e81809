/*
 * Maps co-shoot slot data between life capsule clips, the local upload outbox and a per-slot view
 * keyed by date, hour and owner. Two kinds of remote clip and local upload tasks are each turned
 * into CoShootSlotState. The merge functions then reduce the candidates for a key to one state: a
 * deletion first, otherwise the highest status priority, with the caption chosen separately.
 * Staging a capture writes a task to the outbox, and on cancellation or failure it undoes that
 * write or deletes the media file left behind. The scope helpers build a LifeCapsuleRequestScope
 * from a CoShootScope and check that a stored task belongs to it.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.LifeCapsuleClip
import com.pelvania.mobile.lifecapsule.LifeCapsuleState
import com.pelvania.mobile.lifecapsule.parseLifeCapsuleOutboxPayload
import com.pelvania.mobile.records.LifeCapsuleRequestScope
import com.pelvania.mobile.records.LifeCapsuleScopeKind
import com.pelvania.mobile.records.LocalUploadFailureResolution
import com.pelvania.mobile.records.LocalUploadOutbox
import com.pelvania.mobile.records.LocalUploadTask
import com.pelvania.mobile.records.LocalUploadTaskState
import com.pelvania.mobile.records.classifyLocalUploadFailure
import com.pelvania.mobile.records.personalLifeCapsuleScopeId
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Returns null for a null or blank path and returns any value with text before its first colon
 * unchanged. An absolute path becomes a file URI, so "/data/x.mp4" gives "file:/data/x.mp4", while
 * a relative path such as "clips/x.mp4" is returned trimmed but otherwise as is.
 */
fun coShootLocalVideoUriString(localFilePath: String?): String? {
    val path = localFilePath?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // Values that already carry a scheme are kept as they are.
    val scheme = path.substringBefore(':', "").lowercase(Locale.ROOT)
    // substringBefore returns the empty default when there is no colon, so plain paths go on to
    // the File check.
    if (scheme.isNotBlank()) return path
    val file = File(path)
    return if (file.isAbsolute) file.toURI().toString() else path
}

/**
 * Delegates unchanged to the shared classifier, so co-shoot upload failures resolve the same way
 * as other local uploads.
 */
fun classifyCoShootUploadFailure(error: Throwable): LocalUploadFailureResolution =
    classifyLocalUploadFailure(error)

/**
 * True for any task that reports itself as background retryable, and also for any task whose state
 * is UPLOADING.
 */
fun shouldResumeCoShootUpload(task: LocalUploadTask): Boolean =
    task.isBackgroundRetryable || task.state == LocalUploadTaskState.UPLOADING

/**
 * Manual retry is offered only for the queued, retryable-failure and three paused states;
 * FAILED_TERMINAL, UPLOADING, SYNCED and every other state return false.
 */
fun shouldAllowManualCoShootRetry(state: LocalUploadTaskState): Boolean =
    state == LocalUploadTaskState.QUEUED ||
        state == LocalUploadTaskState.FAILED_RETRYABLE ||
        state == LocalUploadTaskState.PAUSED_NETWORK ||
        state == LocalUploadTaskState.PAUSED_AUTH_REQUIRED ||
        state == LocalUploadTaskState.PAUSED_POLICY

/**
 * A task is shown as pending only while it is neither synced nor being cancelled, is not a
 * deletion task and still has a non-blank local file path.
 */
fun shouldShowCoShootPendingUpload(task: LocalUploadTask): Boolean =
    task.state != LocalUploadTaskState.SYNCED &&
        task.state != LocalUploadTaskState.CANCEL_REQUESTED &&
        !task.isDeletionTask &&
        !task.localFilePath.isNullOrBlank()

/**
 * Writes the task on the IO dispatcher, runs afterPersist and then returns the staged capture for
 * the task id, slot key and media path. Cleanup on error may delete the file at localPath, so that
 * media must already be in place before the call.
 */
suspend fun persistCoShootStagedCapture(
    outbox: LocalUploadOutbox,
    task: LocalUploadTask,
    key: CoShootSlotKey,
    localPath: String,
    afterPersist: suspend () -> Unit = {},
): CoShootStagedCapture {
    // Set only once upsert has returned, so the catch blocks can tell whether the outbox write
    // finished before the error.
    var taskCommitReturned = false
    try {
        withContext(Dispatchers.IO) {
            outbox.upsert(task)
            taskCommitReturned = true
        }
        // Runs after the commit, so if it throws or is cancelled, the task already stored is dealt
        // with by the catch blocks below.
        afterPersist()
        return CoShootStagedCapture(task.taskId, key, localPath)
    } catch (e: CancellationException) {
        // On cancellation the staged media is only deleted when no task references it.
        val currentTaskMatches = try {
            withContext(NonCancellable + Dispatchers.IO) {
                outbox.readByTaskId(task.taskId)?.localFilePath == task.localFilePath
            }
        } catch (cleanupError: Throwable) {
            e.addSuppressed(cleanupError)
            false
        }
        // Media is deleted only when upsert never returned and no stored task points at this path.
        // A committed task and its file stay in place even when cancellation hits during
        // afterPersist.
        if (!taskCommitReturned && !currentTaskMatches) {
            try {
                withContext(NonCancellable + Dispatchers.IO) {
                    outbox.deleteMediaFile(localPath)
                }
            } catch (cleanupError: Throwable) {
                e.addSuppressed(cleanupError)
            }
        }
        // Rethrows the original cancellation so the caller's coroutine still sees it as cancelled.
        throw e
    } catch (e: Throwable) {
        // On failure the persisted task is rolled back, or the orphaned media removed.
        try {
            withContext(NonCancellable + Dispatchers.IO) {
                // If the stored task still points at this media, only the task is removed, whether
                // or not upsert returned. Otherwise the file is deleted only when upsert never
                // returned. A stored task with a different path is left untouched.
                val current = outbox.readByTaskId(task.taskId)
                if (current?.localFilePath == task.localFilePath) {
                    outbox.remove(task.taskId)
                } else if (!taskCommitReturned) {
                    outbox.deleteMediaFile(localPath)
                }
            }
        } catch (cleanupError: Throwable) {
            // A cleanup error is attached to the original error instead of replacing it.
            e.addSuppressed(cleanupError)
        }
        throw e
    }
}

/**
 * Returns null for an invalid scope. SINGLE maps to the account's personal space with an empty
 * epoch. COUPLE needs a non-blank relationship space and epoch, otherwise it returns null, and it
 * carries the capability snapshot id only when that id is non-blank.
 */
internal fun CoShootScope.toLifeCapsuleRequestScopeOrNull(): LifeCapsuleRequestScope? {
    if (!isValid()) return null
    return when (participantMode) {
        CoShootParticipantMode.SINGLE -> LifeCapsuleRequestScope(
            accountId = accountId.trim(),
            spaceId = personalLifeCapsuleScopeId(accountId),
            lifecycleEpoch = "",
            scopeKind = LifeCapsuleScopeKind.PERSONAL,
        )
        CoShootParticipantMode.COUPLE -> {
            val space = relationshipSpaceId?.trim()?.takeIf(String::isNotEmpty) ?: return null
            val epoch = relationshipLifecycleEpoch?.trim()?.takeIf(String::isNotEmpty) ?: return null
            LifeCapsuleRequestScope(
                accountId = accountId.trim(),
                spaceId = space,
                lifecycleEpoch = epoch,
                capabilitySnapshotId = relationshipCapabilitySnapshotId
                    ?.trim()
                    ?.takeIf(String::isNotEmpty),
                scopeKind = LifeCapsuleScopeKind.RELATIONSHIP,
            )
        }
    }
}

/**
 * Flattens the clips of every log, passing the capsule's self and partner member ids so clips
 * without a remote owner can still be assigned. Clips that cannot be mapped are dropped.
 */
internal fun LifeCapsuleState.toCoShootSlotStates(accountId: String): List<CoShootSlotState> =
    capsule.logs
        .flatMap { log ->
            log.clips.mapNotNull { clip ->
                clip.toCoShootSlotState(
                    accountId = accountId,
                    selfMemberId = capsule.selfMember.id,
                    partnerMemberId = capsule.partnerMember.id,
                )
            }
        }

/**
 * Returns null when the clip has no capture date, no usable hour in 0..23, or no owner that can be
 * resolved.
 */
private fun LifeCapsuleClip.toCoShootSlotState(
    accountId: String,
    selfMemberId: String? = null,
    partnerMemberId: String? = null,
): CoShootSlotState? {
    val capturedOnDate = capturedOnDate ?: return null
    // Falls back to the text before the first colon of postedAtLabel, so "07:30" gives 7; a label
    // that does not parse as a number yields null.
    val slotHour = slotHour ?: postedAtLabel.substringBefore(':').toIntOrNull() ?: return null
    if (slotHour !in 0..23) return null
    val remoteOwnerAccountId = remoteOwnerAccountId?.trim()?.takeIf(String::isNotEmpty)
    // A pending local clip has neither a remote id nor a media key, but does have a local video.
    val isPendingLocalClip = remoteClipId.isNullOrBlank() &&
        remoteMediaKey.isNullOrBlank() &&
        !videoUriString.isNullOrBlank()
    // A non-blank remote owner decides first: the same trimmed account means SELF and any other
    // account means PARTNER. Without one, a pending local clip with member id "self" is SELF, and
    // then the member id is matched against the non-blank self id before the partner id. If both
    // ids are equal, SELF wins.
    val owner = when {
        remoteOwnerAccountId == accountId.trim() -> CoShootOwner.SELF
        remoteOwnerAccountId != null -> CoShootOwner.PARTNER
        isPendingLocalClip && memberId.trim() == "self" -> CoShootOwner.SELF
        memberId.trim() == selfMemberId?.trim() && !selfMemberId.isNullOrBlank() -> CoShootOwner.SELF
        memberId.trim() == partnerMemberId?.trim() && !partnerMemberId.isNullOrBlank() -> CoShootOwner.PARTNER
        else -> return null
    }
    // Any remote id or media key makes the slot CONFIRMED, a local video alone makes it PENDING,
    // and a clip with neither is dropped.
    val status = when {
        !remoteClipId.isNullOrBlank() || !remoteMediaKey.isNullOrBlank() -> CoShootSlotStatus.CONFIRMED
        !videoUriString.isNullOrBlank() -> CoShootSlotStatus.PENDING
        else -> return null
    }
    val key = CoShootSlotKey(capturedOnDate, slotHour, owner)
    return CoShootSlotState(
        key = key,
        status = status,
        caption = normalizeCoShootCaption(caption),
        localUri = coShootLocalVideoUriString(videoUriString),
        remoteMediaKey = remoteMediaKey,
        remoteClipId = remoteClipId,
        signedUrl = remoteSignedUrl,
        remoteOwnerAccountId = remoteOwnerAccountId,
        durationSeconds = normalizeCoShootCaptureDurationSeconds(durationSeconds),
    )
}

/**
 * Maps without member ids, so the clip needs a remote owner account or a pending "self" member to
 * map. It throws IllegalStateException when the clip cannot be mapped and IllegalArgumentException
 * when the key differs. The result is forced to CONFIRMED with its local URI cleared.
 */
internal fun LifeCapsuleClip.toConfirmedCoShootSlotState(
    accountId: String,
    key: CoShootSlotKey,
): CoShootSlotState {
    val state = toCoShootSlotState(accountId)
        ?: error("\u670d\u52a1\u7aef\u8fd4\u56de\u7684\u7247\u6bb5\u65e0\u6cd5\u6620\u5c04\u5230\u540c\u62cd\u69fd\u4f4d\u3002")
    require(state.key == key && state.status != CoShootSlotStatus.DELETED) {
        "\u670d\u52a1\u7aef\u8fd4\u56de\u7684\u7247\u6bb5\u4e0d\u5c5e\u4e8e\u5f53\u524d\u540c\u62cd\u69fd\u4f4d\u3002"
    }
    return state.copy(key = key, status = CoShootSlotStatus.CONFIRMED, localUri = null)
}

/**
 * The expected key must be SELF, the mapped key must equal it, and the clip's trimmed remote owner
 * must equal the trimmed account. The clip is returned unchanged; otherwise
 * IllegalArgumentException is thrown.
 */
fun requireCoShootUploadedClipMatchesSlot(
    clip: LifeCapsuleClip,
    accountId: String,
    expectedKey: CoShootSlotKey,
): LifeCapsuleClip {
    require(expectedKey.owner == CoShootOwner.SELF) {
        "\u540c\u62cd\u4e0a\u4f20\u53ea\u80fd\u786e\u8ba4\u5f53\u524d\u7528\u6237\u81ea\u5df1\u7684\u69fd\u4f4d\u3002"
    }
    val state = clip.toCoShootSlotState(accountId)
    require(
        state != null &&
            state.key == expectedKey &&
            state.key.owner == expectedKey.owner &&
            state.status != CoShootSlotStatus.DELETED &&
            clip.remoteOwnerAccountId?.trim() == accountId.trim(),
    ) { "\u670d\u52a1\u7aef\u8fd4\u56de\u7684\u7247\u6bb5\u4e0d\u5c5e\u4e8e\u5f53\u524d\u540c\u62cd\u69fd\u4f4d\u3002" }
    return clip
}

/**
 * Ownership comes only from ownerAccountId, so a blank owner, an unparsable ISO date or an hour
 * outside 0..23 gives null. A non-blank deletedAt or a "deleted" status outranks "pending", and
 * any other status counts as CONFIRMED.
 */
internal fun com.pelvania.mobile.records.LifeCapsuleClip.toCoShootSlotState(
    accountId: String,
): CoShootSlotState? {
    val date = runCatching { LocalDate.parse(capsuleDate) }.getOrNull() ?: return null
    if (slotHour !in 0..23) return null
    val authoritativeOwner = ownerAccountId.trim().takeIf(String::isNotEmpty) ?: return null
    val owner = if (authoritativeOwner == accountId.trim()) CoShootOwner.SELF else CoShootOwner.PARTNER
    val slotStatus = when {
        !deletedAt.isNullOrBlank() || status.equals("deleted", ignoreCase = true) -> CoShootSlotStatus.DELETED
        status.equals("pending", ignoreCase = true) -> CoShootSlotStatus.PENDING
        else -> CoShootSlotStatus.CONFIRMED
    }
    val key = CoShootSlotKey(date, slotHour, owner)
    // A missing durationMs counts as 2000. Integer division then goes to seconds with a floor of
    // 1, so 2500 ms gives 2 and 400 ms gives 1 before normalization. The caption is authoritative
    // exactly when captionPresent is set.
    return CoShootSlotState(
        key = key,
        status = slotStatus,
        caption = normalizeCoShootCaption(caption),
        remoteMediaKey = mediaKey,
        remoteClipId = id,
        signedUrl = signedUrl,
        remoteOwnerAccountId = authoritativeOwner,
        durationSeconds = normalizeCoShootCaptureDurationSeconds(
            ((durationMs ?: 2_000) / 1_000).coerceAtLeast(1),
        ),
        captionIsAuthoritative = captionPresent,
    )
}

/**
 * Same key and deletion checks as the capsule-clip variant, applied to a record clip, with the
 * status forced to CONFIRMED on a match.
 */
private fun com.pelvania.mobile.records.LifeCapsuleClip.toConfirmedCoShootSlotState(
    accountId: String,
    key: CoShootSlotKey,
): CoShootSlotState {
    val state = toCoShootSlotState(accountId) ?: error("\u670d\u52a1\u7aef\u8fd4\u56de\u7684\u7247\u6bb5\u65e0\u6cd5\u6620\u5c04\u5230\u540c\u62cd\u69fd\u4f4d\u3002")
    require(state.key == key && state.status != CoShootSlotStatus.DELETED) {
        "\u670d\u52a1\u7aef\u8fd4\u56de\u7684\u7247\u6bb5\u4e0d\u5c5e\u4e8e\u5f53\u524d\u540c\u62cd\u69fd\u4f4d\u3002"
    }
    return state.copy(key = key, status = CoShootSlotStatus.CONFIRMED)
}

/**
 * Any DELETED candidate for a key wins outright. Otherwise the highest status priority wins, with
 * ties going to the greatest remoteClipId and a missing id treated as empty. For example, PENDING
 * plus CONFIRMED for the same key yields CONFIRMED.
 */
fun mergeCoShootSlotStates(states: List<CoShootSlotState>): Map<CoShootSlotKey, CoShootSlotState> =
    states.groupBy { it.key }.mapValues { (key, candidates) ->
        val statusComparator = compareBy<CoShootSlotState> { it.status.priority() }
            .thenBy { it.remoteClipId.orEmpty() }
        val deletion = candidates.firstOrNull { it.status == CoShootSlotStatus.DELETED }
        val primary = deletion ?: candidates.maxWithOrNull(statusComparator) ?: CoShootSlotState(key)
        // The primary's caption is used when it is authoritative, otherwise the best authoritative
        // candidate's caption, even if blank. Without any authoritative candidate, the first
        // non-blank normalized caption in input order is used, or else an empty string; the result
        // is marked authoritative only in the first two cases.
        val authoritativeCaptionCandidate = candidates.asSequence()
            .filter { candidate -> candidate.captionIsAuthoritative }
            .maxWithOrNull(statusComparator)
            .let { if (primary.captionIsAuthoritative) primary else it }
        val caption = authoritativeCaptionCandidate?.let { normalizeCoShootCaption(it.caption) }
            ?: candidates.asSequence()
                .map { candidate -> normalizeCoShootCaption(candidate.caption) }
                .firstOrNull { it.isNotBlank() }
            ?: ""
        primary.copy(caption = caption, captionIsAuthoritative = authoritativeCaptionCandidate != null)
    }

/**
 * Legacy annotations fill a caption only where the merged canonical state's caption is neither
 * authoritative nor non-blank, and a filled caption becomes authoritative. Legacy keys with no
 * canonical state are ignored, and for repeated legacy keys toMap keeps the last non-blank
 * caption.
 */
fun mergeCanonicalCoShootSlotStates(
    canonicalStates: List<CoShootSlotState>,
    legacyAnnotations: List<CoShootSlotState>,
): Map<CoShootSlotKey, CoShootSlotState> {
    val canonicalByKey = mergeCoShootSlotStates(canonicalStates)
    val captionsByKey = legacyAnnotations.asSequence()
        .map { state -> state.key to normalizeCoShootCaption(state.caption) }
        .filter { (_, caption) -> caption.isNotBlank() }
        .toMap()
    return canonicalByKey.mapValues { (key, state) ->
        if (state.captionIsAuthoritative) return@mapValues state
        if (state.caption.isNotBlank()) return@mapValues state
        captionsByKey[key]
            ?.let { caption -> state.copy(caption = caption, captionIsAuthoritative = true) }
            ?: state
    }
}

/**
 * Only a PENDING, UPLOADING or FAILED state is accepted. A DELETED existing state is replaced
 * outright, because the normal merge would always keep the deletion. Otherwise the usual merge
 * applies, so a CONFIRMED existing state outranks the local one.
 */
fun mergeCoShootPendingSlotState(
    existing: CoShootSlotState?,
    pending: CoShootSlotState,
): CoShootSlotState {
    require(pending.status in setOf(
        CoShootSlotStatus.PENDING,
        CoShootSlotStatus.UPLOADING,
        CoShootSlotStatus.FAILED,
    )) { "Only a local pending upload can override a remote deletion." }
    if (existing?.status == CoShootSlotStatus.DELETED) return pending
    return mergeCoShootSlotStates(listOfNotNull(existing, pending))
        .getValue(pending.key)
}

/**
 * Higher values win in the merge comparator. DELETED is chosen before ranking there, so its rank
 * only matters when picking among authoritative captions.
 */
private fun CoShootSlotStatus.priority(): Int = when (this) {
    CoShootSlotStatus.EMPTY -> 0
    CoShootSlotStatus.DELETED -> 1
    CoShootSlotStatus.FAILED -> 2
    CoShootSlotStatus.PENDING -> 3
    CoShootSlotStatus.UPLOADING -> 4
    CoShootSlotStatus.CONFIRMED -> 5
}

/**
 * Hashes the scope stable key, a zero byte, the slot stable id, a zero byte and the capture bytes
 * with SHA-256. The zero bytes stop different splits of the same text from hashing alike. The
 * result is "co-shoot-" plus 64 hex characters, the same for identical input.
 */
internal fun deterministicCaptureTaskId(
    scope: CoShootScope,
    key: CoShootSlotKey,
    bytes: ByteArray,
): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(scope.stableKey.toByteArray(Charsets.UTF_8))
    digest.update(byteArrayOf(0))
    digest.update(key.stableId.toByteArray(Charsets.UTF_8))
    digest.update(byteArrayOf(0))
    digest.update(bytes)
    return "co-shoot-" + digest.digest()
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}

fun coShootSlotStateForLocalUploadTask(task: LocalUploadTask): CoShootSlotState? =
    task.toCoShootSlotStateOrNull()

/**
 * Returns null when the target slot key does not parse or its owner is not SELF. Paused and failed
 * states show as FAILED, UPLOADING shows as UPLOADING and all others as PENDING. The duration
 * comes from the normalized payload, or is 2 when the payload does not parse.
 */
internal fun LocalUploadTask.toCoShootSlotStateOrNull(): CoShootSlotState? {
    val key = runCatching { CoShootSlotKey.parseStableId(targetSlotKey) }.getOrNull() ?: return null
    if (key.owner != CoShootOwner.SELF) return null
    val mediaPath = localFilePath?.trim()?.takeIf(String::isNotEmpty)
    val status = when (state) {
        LocalUploadTaskState.UPLOADING -> CoShootSlotStatus.UPLOADING
        LocalUploadTaskState.FAILED_RETRYABLE,
        LocalUploadTaskState.PAUSED_AUTH_REQUIRED,
        LocalUploadTaskState.PAUSED_NETWORK,
        LocalUploadTaskState.PAUSED_POLICY,
        LocalUploadTaskState.FAILED_TERMINAL -> CoShootSlotStatus.FAILED
        else -> CoShootSlotStatus.PENDING
    }
    return CoShootSlotState(
        key = key,
        status = status,
        localUri = coShootLocalVideoUriString(mediaPath),
        remoteOwnerAccountId = accountId.trim().takeIf(String::isNotEmpty),
        durationSeconds = parseLifeCapsuleOutboxPayload(payloadJson)
            ?.let { payload -> normalizeCoShootCaptureDurationSeconds(payload.durationSeconds) }
            ?: 2,
        retryAllowed = shouldAllowManualCoShootRetry(state),
        errorMessage = lastErrorMessage,
        captionIsAuthoritative = false,
    )
}

/**
 * Account, space and capability snapshot ids must match after trimming, with blank snapshot ids
 * treated as absent. For a PERSONAL request both epochs must be blank; otherwise they must be
 * equal, so a task from a different epoch does not match.
 */
fun coShootTaskMatchesRequestScope(
    task: LocalUploadTask,
    requestScope: LifeCapsuleRequestScope,
): Boolean {
    val taskEpoch = task.relationshipLifecycleEpoch?.trim().orEmpty()
    val requestEpoch = requestScope.lifecycleEpoch.trim()
    val epochMatches = if (requestScope.scopeKind == LifeCapsuleScopeKind.PERSONAL) {
        taskEpoch.isEmpty() && requestEpoch.isEmpty()
    } else {
        taskEpoch == requestEpoch
    }
    return task.accountId.trim() == requestScope.accountId.trim() &&
        task.spaceId.trim() == requestScope.spaceId.trim() &&
        epochMatches &&
        task.relationshipCapabilitySnapshotId?.trim()?.takeIf(String::isNotEmpty) ==
        requestScope.capabilitySnapshotId?.trim()?.takeIf(String::isNotEmpty)
}

/**
 * Throws IllegalArgumentException with the message below when the task falls outside the scope,
 * for callers that must not go on with such a task.
 */
fun requireCoShootTaskMatchesRequestScope(
    task: LocalUploadTask,
    requestScope: LifeCapsuleRequestScope,
) {
    require(coShootTaskMatchesRequestScope(task, requestScope)) {
        "\u6682\u5b58\u89c6\u9891\u4e0d\u5c5e\u4e8e\u5f53\u524d\u751f\u6d3b\u6570\u636e\u7a7a\u95f4\uff0c\u5df2\u505c\u6b62\u4e0a\u4f20\u3002"
    }
}

/**
 * The error's message, trimmed and cut to 200 characters, for the outbox; null when blank.
 */
internal fun Throwable.shortErrorDetail(): String? = message?.trim()?.takeIf(String::isNotEmpty)?.take(200)
