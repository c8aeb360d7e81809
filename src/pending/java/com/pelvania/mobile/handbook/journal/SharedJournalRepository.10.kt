package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.debug.NativeDebugMockBackend
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 24 × 1024 × 1024 = 25,165,824 bytes.
 */
const val MAX_JOURNAL_UPLOAD_BYTES = 24 * 1024 * 1024

fun shouldSyncPendingJournalPage(
    page: JournalPage,
    authoritativeRemotePageIds: Set<String>?,
): Boolean {
    // A null set means no authoritative remote listing is known, so every pending page syncs; an
    // empty set still filters.
    if (authoritativeRemotePageIds == null) return true
    val remotePageId = page.remotePageId?.trim().orEmpty()
    // A page with no remote id has never been stored remotely and always syncs.
    if (remotePageId.isEmpty()) return true
    // Otherwise the page syncs only if the remote listing names it by its local id or its remote
    // id.
    return authoritativeRemotePageIds.contains(page.id.trim()) ||
        authoritativeRemotePageIds.contains(remotePageId)
}

internal fun JsonElement.asJsonObjectOrNull(): JsonObject? =
    runCatching { jsonObject }.getOrNull()

internal fun JsonElement.asJsonArrayOrNull(): JsonArray? =
    runCatching { jsonArray }.getOrNull()

/**
 * Null for a missing key, a non-primitive value or a blank string.
 */
internal fun JsonObject.stringValue(key: String): String? =
    runCatching {
        get(key)?.jsonPrimitive?.content?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

internal suspend fun readJournalMedia(context: Context, uri: Uri): JournalMedia = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    var fileName = resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    // The provider's type counts only if it is image or video; otherwise it is inferred from the
    // display name or the last path segment.
    val resolvedMimeType = resolver.getType(uri)
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.startsWith("image/") || it.startsWith("video/") }
        ?: inferJournalMimeType(fileName ?: uri.lastPathSegment)
    val mimeType = requireKnownJournalMediaMimeType(resolvedMimeType)
    val extension = MimeTypeMap.getSingleton()
        .getExtensionFromMimeType(mimeType)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "jpg"
    fileName = fileName ?: "journal-media-${System.currentTimeMillis()}.$extension"
    val bytes = resolver.openInputStream(uri)?.use { input ->
        readJournalMediaBytes(input)
    } ?: error("无法读取所选媒体。")
    require(bytes.isNotEmpty()) { "所选媒体为空。" }
    JournalMedia(bytes = bytes, mimeType = mimeType, fileName = fileName)
}

private fun readJournalMediaBytes(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Checked before writing so the buffer never grows past the limit; a stream one byte over
        // 25,165,824 fails here instead of being fully read first.
        check(output.size() + read <= MAX_JOURNAL_UPLOAD_BYTES) { "媒体太大，请选择 24MB 以内的文件。" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

private fun inferJournalMimeType(name: String?): String? {
    val extension = name
        ?.substringAfterLast('.', "")
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    return MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(extension)
        ?.takeIf { it.startsWith("image/") || it.startsWith("video/") }
}

suspend fun readJournalVideoDurationMsForEditor(context: Context, uri: Uri): Long = withContext(Dispatchers.IO) {
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // A missing, unparsable or negative duration becomes 0; any failure also yields 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        } finally {
            retriever.release()
        }
    }.getOrDefault(0L)
}

internal fun uploadJournalMediaBytes(
    uploadUrl: String,
    bytes: ByteArray,
    requiredHeaders: Map<String, String>,
    mimeType: String,
    authorityHost: String?,
    debugCaPem: ByteArray?,
) {
    // Debug upload URLs are never sent over the network.
    if (NativeDebugMockBackend.isDebugUploadUrl(uploadUrl)) return
    val url = URL(uploadUrl.trim())
    val authorityOverride = buildTlsAuthorityOverride(url, authorityHost)
    val headers = LinkedHashMap<String, String>()
    requiredHeaders.forEach { (key, value) ->
        val trimmedKey = key.trim()
        val trimmedValue = value.trim()
        if (trimmedKey.isNotEmpty() && trimmedValue.isNotEmpty()) {
            headers[trimmedKey] = trimmedValue
        }
    }
    // A Content-Type supplied by the caller wins, matched case-insensitively; mimeType is only the
    // fallback.
    if (headers.keys.none { it.equals("content-type", ignoreCase = true) }) {
        headers["Content-Type"] = mimeType
    }
    authorityOverride?.hostHeaderValue?.trim()?.takeIf { it.isNotEmpty() }?.let { hostHeader ->
        if (headers.keys.none { it.equals("host", ignoreCase = true) }) {
            headers["Host"] = hostHeader
        }
    }
    // Read after merging so the client is built with the same Host value the request carries.
    val hostHeaderValue = headers.entries.firstOrNull { it.key.equals("host", ignoreCase = true) }?.value
    val request = Request.Builder()
        .url(url)
        .put(bytes.toRequestBody(mimeType.toMediaType()))
        .apply {
            headers.forEach { (key, value) -> header(key, value) }
        }
        .build()
    val client = buildTlsCompatOkHttpClient(
        url,
        authorityOverride,
        debugCaPem,
        true,
        hostHeaderValue,
        30_000L,
        180_000L,
        180_000L,
        240_000L,
    ).newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()
    try {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("图片上传失败：HTTP ${response.code}")
            }
        }
    } catch (error: IOException) {
        // Transport failures and non-2xx responses both reach callers as IllegalStateException,
        // keeping the message.
        throw IllegalStateException(error.message ?: "图片上传失败。", error)
    }
}

internal fun loadJournalDebugCaPem(context: Context): ByteArray? {
    return try {
        context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
    } catch (_: FileNotFoundException) {
        // Only a missing asset gives null; other read errors propagate.
        null
    }
}
