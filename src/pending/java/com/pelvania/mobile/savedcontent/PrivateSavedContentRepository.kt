package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthApiException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** 后端返回 404 时视为深链接不存在。 */
internal fun isMissingDeepLinkError(error: Throwable): Boolean {
    // Only a 404 counts as missing; other statuses and exception types return false.
    return error is NativeAuthApiException && error.statusCode == 404
}

/** 幂等键去除首尾空白后不能为空，且不能超过长度上限。 */
internal fun idempotencyHeaders(idempotencyKey: String): Map<String, String> {
    val key = idempotencyKey.trim()
    // Checked after trim, so an all-whitespace key is rejected.
    require(key.isNotEmpty()) { "Idempotency-Key is required." }
    // Measured on the trimmed key: 255 characters pass, 256 throw.
    require(key.length <= PRIVATE_SAVED_CONTENT_MAX_IDEMPOTENCY_KEY_LENGTH) {
        "Idempotency-Key cannot exceed $PRIVATE_SAVED_CONTENT_MAX_IDEMPOTENCY_KEY_LENGTH characters."
    }
    return mapOf("Idempotency-Key" to key)
}

/**
 * Chat note notice consume 路由按 noticeId 变化，必须先编码后放进路径。
 * 空格编码为 %20，避免在路径中变成表单式 + 号。
 */
internal fun chatNoteNoticeConsumePath(noticeId: String): String {
    val encoded = noticeId.normalizeRequiredId("noticeId")
        .encodePrivateSavedContentPathSegment()
    return "/chat-note-notices/$encoded/consume"
}

private fun String.encodePrivateSavedContentPathSegment(): String {
    // Form encoding turns "a b/c" into "a+b%2Fc", then "a%20b%2Fc"; a literal "+" is already
    // "%2B".
    return URLEncoder.encode(this, StandardCharsets.UTF_8.name())
        .replace("+", "%20")
}

private const val PRIVATE_SAVED_CONTENT_MAX_PAGES = 100
private const val PRIVATE_SAVED_CONTENT_MAX_ITEMS = 10_000
private const val PRIVATE_SAVED_CONTENT_MAX_IDEMPOTENCY_KEY_LENGTH = 255

/** 未配置的操作统一抛出 UnsupportedOperationException。 */
internal fun unsupported(operation: String): Nothing {
    throw UnsupportedOperationException("PrivateSavedContentRepository.$operation is not configured.")
}
