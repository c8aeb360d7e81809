/*
 * Uploads a byte payload to a given URL with an HTTP PUT and raises IllegalStateException on a
 * non-success status or an I/O error. The URL and MIME type are trimmed and checked first. The
 * parsed URL and authority host then produce a TLS authority override, which shapes both the
 * request headers and a client built for this one upload. Error messages carry the status code
 * and, when present, the trimmed response body.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadWorldBytes(
  uploadUrl: String,
  bytes: ByteArray,
  requiredHeaders: Map<String, String>,
  mimeType: String,
  authorityHost: String,
  debugCaPem: ByteArray?,
) {
  // The blocking HTTP call runs inside its own coroutine scope off the caller's thread.
  withContext(Dispatchers.IO) {
    // The URL is trimmed before the check, so a URL of only spaces fails here rather than reaching
    // URL parsing.
    val normalizedUploadUrl = uploadUrl.trim()
    require(normalizedUploadUrl.isNotEmpty()) { "媒体上传地址不可用。" }

    val normalizedMimeType = mimeType.trim()
    require(normalizedMimeType.isNotEmpty()) { "媒体类型不可用。" }

    // The same parsed URL feeds the TLS override, the request target and the client, so all three
    // see the same host.
    val parsedUrl = URL(normalizedUploadUrl)
    val tlsAuthorityOverride = buildTlsAuthorityOverride(parsedUrl, authorityHost)
    val hostHeaderOverride = resolveWorldMediaUploadHostHeaderOverride(
      uploadUrl = normalizedUploadUrl,
      requiredHeaders = requiredHeaders,
      authorityOverride = tlsAuthorityOverride,
    )
    val requestHeaders = normalizedWorldMediaUploadHeaders(
      uploadUrl = normalizedUploadUrl,
      requiredHeaders = requiredHeaders,
      mimeType = normalizedMimeType,
      authorityOverride = tlsAuthorityOverride,
    )
    val request = Request.Builder()
      .url(parsedUrl)
      .put(bytes.toRequestBody(normalizedMimeType.toMediaType()))
      .apply {
        requestHeaders.forEach { (key, value) ->
          header(key, value)
        }
      }
      .build()
    // A fresh client is built per upload from the endpoint, the override, the optional debug CA
    // and the host header override.
    val httpClient = buildWorldMediaUploadHttpClient(
      uploadEndpoint = parsedUrl,
      authorityOverride = tlsAuthorityOverride,
      debugCaPem = debugCaPem,
      hostHeaderOverride = hostHeaderOverride,
    )

    try {
      httpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
          // Reading the error body can fail too. A failure or a blank body becomes null, so the
          // message then ends after the status code.
          val responseText = runCatching { response.body?.string()?.trim().orEmpty() }
            .getOrDefault("")
            .ifEmpty { null }
          throw IllegalStateException(
            buildString {
              append("媒体上传失败，状态码 ")
              append(response.code)
              append("。")
              if (responseText != null) {
                append(" ")
                append(responseText)
              }
            }.trim(),
          )
        }
      }
    } catch (error: IOException) {
      throw IllegalStateException(
        error.message?.trim()?.ifEmpty { null } ?: "媒体上传请求失败。",
        error,
      )
    }
  }
}
