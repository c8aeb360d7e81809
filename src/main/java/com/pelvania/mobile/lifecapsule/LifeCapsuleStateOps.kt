package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

/**
 * Captions are stored trimmed; null reads as an empty caption.
 */
fun normalizeLifeCapsuleCaption(value: String?): String = value.orEmpty().trim()

/**
 * Writes the payload as a JSON object keyed by its field names; null fields are left out.
 */
fun LifeCapsuleOutboxPayload.serializeLifeCapsuleOutboxPayload(): String = org.json.JSONObject()
    .put("operation", operation.name)
    .put("localVideoUriString", localVideoUriString)
    .put("targetLogIds", org.json.JSONArray(targetLogIds))
    .put("targetDate", targetDate)
    .put("slotHour", slotHour)
    .put("durationSeconds", durationSeconds)
    .put("remoteClipId", remoteClipId)
    .toString()

/**
 * An upload payload for one captured clip, serialized.
 */
fun buildLifeCapsuleOutboxPayload(
    slotHour: Int?,
    displayDurationSeconds: Int,
    caption: String?,
    localVideoUriString: String?,
): String = LifeCapsuleOutboxPayload(
    operation = LifeCapsuleOutboxOperation.UPLOAD,
    localVideoUriString = localVideoUriString,
    slotHour = slotHour,
    durationSeconds = displayDurationSeconds,
).serializeLifeCapsuleOutboxPayload()

/**
 * Null, blank or unreadable JSON, or an unknown operation, gives null.
 */
fun parseLifeCapsuleOutboxPayload(raw: String?): LifeCapsuleOutboxPayload? = runCatching {
    val json = org.json.JSONObject(raw?.takeIf(String::isNotBlank) ?: return null)
    fun text(key: String) = json.optString(key).trim().takeIf { json.has(key) && !json.isNull(key) && it.isNotEmpty() }
    LifeCapsuleOutboxPayload(
        operation = LifeCapsuleOutboxOperation.valueOf(json.getString("operation")),
        localVideoUriString = text("localVideoUriString"),
        targetLogIds = json.optJSONArray("targetLogIds")?.let { ids -> List(ids.length()) { ids.getString(it) } }.orEmpty(),
        targetDate = text("targetDate"),
        slotHour = if (json.has("slotHour")) json.getInt("slotHour") else null,
        durationSeconds = json.optInt("durationSeconds", 3),
        remoteClipId = text("remoteClipId"),
    )
}.getOrNull()

/**
 * A capsule with no logs, named and subtitled like a parsed capsule that lacks those fields.
 */
fun emptyLifeCapsuleCapsule(): LifeCapsuleCapsule = LifeCapsuleCapsule(
    relationshipTitle = "同拍",
    subtitle = "整点记下一小段，但只属于你和 TA。",
    selfMember = LifeCapsuleMember(id = "self", name = "我", tone = "rose"),
    partnerMember = LifeCapsuleMember(id = "partner", name = "对方", tone = "rose"),
    logs = emptyList(),
)

/**
 * A library with nothing in it yet, opened on the home route.
 */
fun seedLifeCapsuleExperienceState(): LifeCapsuleState = LifeCapsuleState(route = LifeCapsuleRoute.HOME)

/**
 * Clips whose remote id (or, without one, own id) was deleted are dropped from every log.
 */
fun applyLifeCapsuleDeletionTombstones(state: LifeCapsuleState): LifeCapsuleState {
    if (state.deletedRemoteClipIds.isEmpty()) return state
    val logs = state.capsule.logs.map { log ->
        log.copy(clips = log.clips.filterNot { (it.remoteClipId ?: it.id) in state.deletedRemoteClipIds })
    }
    return state.copy(capsule = state.capsule.copy(logs = logs))
}

/**
 * Each business date has one log per participant mode; within it a slot is the clip's hour and
 * owner account. The slot's clip is replaced, or added when the slot is empty. Its caption is
 * kept unless replaceCaption is set or a caption is given; fields passed as null keep their value.
 */
fun upsertLifeCapsuleClipForSlot(
    state: LifeCapsuleState,
    date: LocalDate,
    slotHour: Int,
    accountId: String?,
    clipId: String?,
    remoteMediaKey: String?,
    remoteSignedUrl: String?,
    caption: String?,
    localVideoUriString: String?,
    replaceCaption: Boolean,
    durationSeconds: Int,
    participantMode: LifeCapsuleParticipantMode,
): LifeCapsuleState {
    val owner = accountId?.trim()?.takeIf(String::isNotEmpty)
    val logId = "life-capsule-${participantMode.name.lowercase()}-$date"
    val log = state.capsule.logs.firstOrNull { it.id == logId } ?: LifeCapsuleDayLog(
        id = logId, title = "同拍", relativeLabel = date.toString(), prompt = "", clips = emptyList(),
        recapStatus = "", participantMode = participantMode,
    )
    val existing = log.clips.firstOrNull { it.slotHour == slotHour && it.remoteOwnerAccountId?.trim() == owner }
    val clip = LifeCapsuleClip(
        id = clipId ?: existing?.id ?: "clip-$date-$slotHour-${owner ?: "self"}",
        memberId = existing?.memberId ?: "self",
        memberName = existing?.memberName.orEmpty(),
        postedAtLabel = "%02d:00".format(slotHour),
        capturedOnDate = date,
        durationSeconds = durationSeconds,
        caption = if (replaceCaption || caption != null) normalizeLifeCapsuleCaption(caption) else existing?.caption.orEmpty(),
        locationLabel = existing?.locationLabel.orEmpty(),
        tone = existing?.tone ?: "rose",
        videoUriString = localVideoUriString ?: existing?.videoUriString,
        remoteClipId = clipId ?: existing?.remoteClipId,
        remoteMediaKey = remoteMediaKey ?: existing?.remoteMediaKey,
        remoteOwnerAccountId = owner,
        remoteSignedUrl = remoteSignedUrl ?: existing?.remoteSignedUrl,
        remoteSignedUrlExpiresAt = existing?.remoteSignedUrlExpiresAt,
        slotHour = slotHour,
    )
    val clips = (log.clips - listOfNotNull(existing).toSet() + clip).sortedBy { it.slotHour }
    val logs = state.capsule.logs.filterNot { it.id == logId } + log.copy(clips = clips)
    return state.copy(capsule = state.capsule.copy(logs = logs.sortedBy { it.id }))
}

/**
 * Sets the caption of the slot's clip, adding the clip when the slot is empty. The duration
 * stays as it was, 2 seconds for a new clip.
 */
fun updateLifeCapsuleClipCaptionForSlot(
    state: LifeCapsuleState,
    date: LocalDate,
    slotHour: Int,
    accountId: String?,
    clipId: String?,
    remoteMediaKey: String?,
    remoteSignedUrl: String?,
    caption: String?,
    localVideoUriString: String?,
    participantMode: LifeCapsuleParticipantMode,
): LifeCapsuleState {
    val owner = accountId?.trim()?.takeIf(String::isNotEmpty)
    val duration = state.capsule.logs.asSequence()
        .filter { it.id == "life-capsule-${participantMode.name.lowercase()}-$date" }.flatMap { it.clips }
        .firstOrNull { it.capturedOnDate == date && it.slotHour == slotHour && it.remoteOwnerAccountId?.trim() == owner }
        ?.durationSeconds ?: 2
    return upsertLifeCapsuleClipForSlot(
        state, date, slotHour, accountId, clipId, remoteMediaKey, remoteSignedUrl, caption,
        localVideoUriString, replaceCaption = true, durationSeconds = duration, participantMode = participantMode,
    )
}

/**
 * Merges an older state (left) with a newer one (right): logs and clips are matched by id and the
 * newer copy wins, logs only the older state has stay, and deletions of both are kept.
 */
fun mergeLifeCapsuleLibraryState(left: LifeCapsuleState, right: LifeCapsuleState): LifeCapsuleState {
    val rightLogs = right.capsule.logs.associateBy { it.id }
    val merged = left.capsule.logs.map { old ->
        val new = rightLogs[old.id] ?: return@map old
        val newIds = new.clips.map { it.id }.toSet()
        new.copy(clips = old.clips.filterNot { it.id in newIds } + new.clips)
    } + right.capsule.logs.filter { new -> left.capsule.logs.none { it.id == new.id } }
    return right.copy(
        deletedRemoteClipIds = left.deletedRemoteClipIds + right.deletedRemoteClipIds,
        capsule = right.capsule.copy(logs = merged),
    )
}

/**
 * The newer session's selections win per log; dismissed hints of both stay dismissed.
 */
fun mergeLifeCapsuleDetailSession(left: LifeCapsuleDetailSession, right: LifeCapsuleDetailSession): LifeCapsuleDetailSession =
    LifeCapsuleDetailSession(
        weeklyDaySelectionsByLogId = left.weeklyDaySelectionsByLogId + right.weeklyDaySelectionsByLogId,
        weeklySelectionsByLogId = left.weeklySelectionsByLogId + right.weeklySelectionsByLogId,
        weeklyDayClipSelectionsByLogId = left.weeklyDayClipSelectionsByLogId + right.weeklyDayClipSelectionsByLogId,
        weeklyClipSelectionsByLogId = left.weeklyClipSelectionsByLogId + right.weeklyClipSelectionsByLogId,
        dismissedWeeklyHintLogIds = left.dismissedWeeklyHintLogIds + right.dismissedWeeklyHintLogIds,
    )

/**
 * A log whose clips all share one member (and one remote owner account) belongs to them;
 * otherwise the owner stays unknown.
 */
fun inferLifeCapsuleLogOwner(clips: List<LifeCapsuleClip>): LifeCapsuleLogOwner {
    val memberId = clips.map { it.memberId.trim() }.distinct().singleOrNull()?.takeIf(String::isNotEmpty)
    val accountId = clips.mapNotNull { it.remoteOwnerAccountId?.trim()?.takeIf(String::isNotEmpty) }.distinct().singleOrNull()
    return LifeCapsuleLogOwner(memberId = memberId, accountId = accountId?.takeIf { memberId != null })
}
