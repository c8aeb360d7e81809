package com.pelvania.mobile.chat

import org.json.JSONObject

/** A tone send intent as the server returns it: where it stands and what it offers. */
data class TonePreSendResponse(
    val intent: TonePreSendIntent,
    val finalCandidate: TonePreSendCandidate? = null,
    val toneAdvisory: TonePreSendAdvisory? = null,
    val rewriteResult: TonePreSendCandidate? = null,
)

data class TonePreSendIntent(
    val intentId: String,
    val threadId: String,
    val status: String,
    val deadlineAt: String? = null,
    val allowedActions: List<String> = emptyList(),
    val material: TonePreSendMaterial? = null,
)

/** The draft under review and, once written, the gentler candidate. */
data class TonePreSendMaterial(
    val original: TonePreSendCandidate,
    val candidate: TonePreSendCandidate? = null,
)

data class TonePreSendAdvisory(val message: String)

internal fun canonicalToneSendIntentsPath(): String = "/tone-send-intents"

internal fun canonicalToneSendIntentPath(intentId: String): String =
    "/tone-send-intents/${PairChatSkillRepository.encodePathSegment(intentId)}"

internal fun canonicalToneBusyBufferRevisionIntentsPath(bufferedMessageId: String): String =
    "/busy-buffered-messages/${PairChatSkillRepository.encodePathSegment(bufferedMessageId)}/tone-revision-intents"

internal fun requireToneIdentifier(value: String, label: String): String =
    value.trim().ifEmpty { throw IllegalArgumentException("$label is required.") }

internal fun requireToneText(text: String): String =
    text.trim().ifEmpty { throw IllegalArgumentException("Text is required.") }

internal fun unsupportedTonePreSend(operation: String): Nothing =
    throw UnsupportedOperationException("Tone pre-send $operation is not configured.")

/** The intent may come under "intent" or bare; an intent without id or thread is rejected. */
internal fun parseTonePreSendResponse(rawJson: String): TonePreSendResponse {
    val root = JSONObject(rawJson)
    val intentJson = root.optJSONObject("intent") ?: root
    val actions = intentJson.optJSONArray("allowedActions")
    val materialJson = intentJson.optJSONObject("material")
    return TonePreSendResponse(
        intent = TonePreSendIntent(
            intentId = requireToneIdentifier(intentJson.optString("intentId"), "Tone intent id"),
            threadId = requireToneIdentifier(intentJson.optString("threadId"), "Thread id"),
            status = intentJson.optString("status").trim(),
            deadlineAt = if (intentJson.isNull("deadlineAt")) null else intentJson.optString("deadlineAt").trim().ifEmpty { null },
            allowedActions = (0 until (actions?.length() ?: 0)).map { actions!!.optString(it).trim() }.filter { it.isNotEmpty() },
            material = materialJson?.optJSONObject("original")?.let(::parseToneCandidate)?.let { original ->
                TonePreSendMaterial(original, materialJson.optJSONObject("candidate")?.let(::parseToneCandidate))
            },
        ),
        finalCandidate = root.optJSONObject("finalCandidate")?.let(::parseToneCandidate),
        toneAdvisory = root.optJSONObject("toneAdvisory")?.optString("message")?.trim()?.ifEmpty { null }
            ?.let(::TonePreSendAdvisory),
        rewriteResult = root.optJSONObject("rewriteResult")?.let(::parseToneCandidate),
    )
}

private fun parseToneCandidate(json: JSONObject): TonePreSendCandidate? {
    if (!json.has("text")) return null
    return TonePreSendCandidate(kind = json.optString("kind").trim().ifEmpty { "text" }, text = json.optString("text"))
}
