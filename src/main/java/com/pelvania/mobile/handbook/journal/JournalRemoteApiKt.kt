/*
 * Shared journal remote helpers: page schema, kind and visibility constants, upload-intent
 * parsing, path and query encoders, and page-id extraction from responses. parseMediaUploadIntent
 * reads the JSON, requires both fields, checks the upload URL and then gathers the headers. Any
 * failed check throws, so no partial intent is ever returned. JvmName sets the Java class that
 * holds these top-level functions.
 */
@file:JvmName("JournalRemoteApiKt")

package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.debug.NativeDebugMockBackend
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

const val JOURNAL_REMOTE_SCHEMA: String = "pelvania.journal.page.v1"

const val JOURNAL_REMOTE_PAGE_KIND: String = "story"

const val JOURNAL_REMOTE_VISIBILITY: String = "relationship_shared"

/**
 * Missing keys read as "" through optString, so absent and blank fields both fail the require
 * checks with IllegalArgumentException.
 */
internal fun parseMediaUploadIntent(rawJson: String): JournalMediaUploadIntent {
    val root = JSONObject(rawJson)
    val mediaKey = root.optString("mediaKey").trim()
    val uploadUrl = root.optString("uploadUrl").trim()
    require(mediaKey.isNotEmpty()) { "mediaKey is required" }
    require(uploadUrl.isNotEmpty()) { "uploadUrl is required" }
    validateJournalUploadUrl(uploadUrl)
    return JournalMediaUploadIntent(
        mediaKey = mediaKey,
        uploadUrl = uploadUrl,
        requiredHeaders = parseRequiredHeaders(root.optJSONObject("requiredHeaders")),
    )
}

/**
 * Throws MalformedURLException for text URL cannot parse.
 */
private fun validateJournalUploadUrl(uploadUrl: String) {
    val url = URL(uploadUrl)
    val secureScheme = url.protocol.equals("https", ignoreCase = true)
    // Plain http passes only when NativeDebugMockBackend.isDebugUploadUrl accepts the URL.
    require(secureScheme || NativeDebugMockBackend.isDebugUploadUrl(uploadUrl)) {
        "手记图片上传地址必须使用安全协议。"
    }
    require(url.userInfo.isNullOrBlank()) {
        "手记图片上传地址不能包含账号信息。"
    }
}

/**
 * linkedMapOf keeps the JSON key order.
 */
private fun parseRequiredHeaders(headersJson: JSONObject?): Map<String, String> {
    if (headersJson == null) return emptyMap()
    val headers = linkedMapOf<String, String>()
    val keys = headersJson.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = headersJson.optString(key).trim()
        // Values are trimmed but keys are not, and entries with an empty value are dropped.
        if (key.isNotBlank() && value.isNotEmpty()) headers[key] = value
    }
    return headers
}

/**
 * This is form encoding with each "+" turned into "%20", so a space becomes "%20".
 */
fun encodeJournalPath(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

/**
 * Unlike encodeJournalPath, spaces stay "+", so "a b" becomes "a+b".
 */
internal fun encodeJournalQuery(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name())

/**
 * Prefers page.id. For {"page":{"id":" "},"id":"p2"} the trimmed nested id is empty, so "p2" is
 * returned.
 */
internal fun responsePageId(response: JSONObject): String? {
    val page = response.optJSONObject("page")?.optString("id")?.trim()
    if (!page.isNullOrEmpty()) return page
    val directId = response.optString("id").trim()
    return directId.takeIf { it.isNotEmpty() }
}
