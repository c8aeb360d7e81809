package com.pelvania.mobile.lifecapsule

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
