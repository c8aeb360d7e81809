package com.pelvania.mobile.records

import android.content.Context
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

// The companion object builds request paths and JSON bodies for the life capsule endpoints
// and parses upload intents.
class LifeFeaturesTransportRepository {

    companion object {
        private val CANONICAL_MONTH_PATTERN = Regex("""\d{4}-(0[1-9]|1[0-2])""")

        /**
         * Only a missing asset maps to null. Any other failure while reading is rethrown.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            runCatching {
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            }.getOrElse { error ->
                when (error) {
                    is FileNotFoundException -> null
                    else -> throw error
                }
            }

        /**
         * URLEncoder does form encoding and writes a space as '+'. A literal '+' is already
         * escaped to %2B, so this replace only changes spaces: "a b+c" becomes "a%20b%2Bc".
         */
        private fun encodeQueryValue(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

        // brief: 将单个动态路径片段做 URL 编码，空格编码为 %20，不接触 scheme/authority。
        internal fun encodePathSegment(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

        /**
         * A null or blank id gives "" so that no query is appended. A non-empty result always
         * begins with '?', which the dates path relies on when it strips that character.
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
            // With a segment the query becomes "month=M&relationshipSegmentId=S". Without one it
            // is just "month=M".
            val combinedQuery = if (scopeQuery.isEmpty()) monthQuery else "$monthQuery&${scopeQuery.removePrefix("?")}"
            return "/life-capsule/dates?$combinedQuery"
        }

        internal fun canonicalLifeCapsuleMonthlyViewPath(
            productMonth: String,
            weekday: Int,
            relationshipSegmentId: String?,
        ): String {
            // Regex.matches checks the whole string, so only four digits, a dash and a month from
            // 01 to 12 pass. A failure throws IllegalArgumentException.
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

        internal fun buildLifeCapsuleUploadIntentBody(request: LifeCapsuleUploadIntentRequest): String =
            JSONObject()
                .put("purpose", request.purpose.trim())
                .put("mimeType", request.mimeType.trim())
                .put("sizeBytes", request.sizeBytes)
                .put("spaceId", request.spaceId.trim())
                .apply {
                    // A blank file name leaves the key out entirely.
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
                // Only non-null settings are written, so the body carries just the fields being
                // changed.
                request.reminderEnabled?.let { put("reminderEnabled", it) }
                request.reminderStartHour?.let { put("reminderStartHour", it) }
                request.reminderEndHour?.let { put("reminderEndHour", it) }
            }.toString()

        // canonical 设置的结束小时取本地 reminderEndHour + 1。
        internal fun buildCanonicalLifeCapsuleSettingsBody(request: UpdateLifeCapsuleSettingsRequest): String =
            JSONObject().apply {
                request.reminderEnabled?.let { put("setlogNotificationEnabled", it) }
                request.reminderStartHour?.let { put("setlogNotificationStartHour", it) }
                // The end hour is shifted up by one before sending, so a local end hour of 21 goes
                // out as 22. A value of 23 becomes 24, because nothing bounds it here.
                request.reminderEndHour?.let { put("setlogNotificationEndHour", it + 1) }
            }.toString()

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
                    // Optional fields that are out of range or blank are left out instead of
                    // rejected: a duration of 0 or less, an hour outside 0–23, or an empty source.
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

        private fun buildCanonicalCaptionUpdateBody(itemId: String, caption: String): String =
            simpleJsonObject(
                "itemId" to simpleJsonString(itemId.trim()),
                "caption" to simpleJsonString(caption.trim()),
            )

        // 中文说明：将输入清洗为仅含字母、数字及 . _ : - 的标识，并限制在 128 字符内；清洗后为空时退回随机 UUID。
        private fun boundedCanonicalIdentifier(prefix: String, value: String): String {
            // isLetterOrDigit also accepts non-ASCII letters and digits. Every other character
            // becomes '-', so "a b/c" turns into "a-b-c".
            val sanitized = value.trim().map { char ->
                when {
                    char.isLetterOrDigit() || char == '.' || char == '_' || char == ':' || char == '-' -> char
                    else -> '-'
                }
            }.joinToString(separator = "").trim('-').ifEmpty { UUID.randomUUID().toString() }
            // The 128-character limit covers the prefix and the dash as well, so a longer prefix
            // leaves less room for the value.
            return "$prefix-$sanitized".take(128)
        }

        internal fun parseLifeCapsuleUploadIntent(rawJson: String): LifeCapsuleUploadIntent {
            val root = JSONObject(rawJson)
            // The cast rejects a non-string mediaKey, such as a number, where optString would turn
            // it into text. A missing or mistyped key becomes "" and fails the identifier check.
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
         * optString turns non-string values into text. Headers whose value is empty after trimming
         * are dropped.
         */
        private fun parseRequiredHeaders(json: JSONObject?): Map<String, String> =
            if (json == null) {
                emptyMap()
            } else {
                json.keys().asSequence().mapNotNull { key ->
                    json.optString(key).trim().takeIf(String::isNotEmpty)?.let { key to it }
                }.toMap()
            }

    }
}
