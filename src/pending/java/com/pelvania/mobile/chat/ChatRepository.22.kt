package com.pelvania.mobile.chat

import java.io.IOException
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository {
  // Helpers that parse chat payloads, and the media upload code that builds
  // headers, host overrides and the HTTP client, then sends the bytes.
  internal companion object {
    /**
     * HTTP statuses treated as transient: request timeout, too early, too many requests and the
     * 5xx gateway or server errors. Any other non-2xx status is reported as not retryable.
     */
    private val RETRYABLE_MEDIA_UPLOAD_STATUS_CODES = setOf(
      408,
      425,
      429,
      500,
      502,
      503,
      504,
    )

    private fun parseStringArray(valuesJson: JSONArray?): List<String> {
      if (valuesJson == null) {
        return emptyList()
      }
      return buildList {
        for (index in 0 until valuesJson.length()) {
          valuesJson.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
        }
      }
    }

    private fun parseRequiredHeaders(headersJson: JSONObject?): Map<String, String> {
      if (headersJson == null) {
        return emptyMap()
      }
      val keys = headersJson.keys()
      val result = linkedMapOf<String, String>()
      while (keys.hasNext()) {
        val key = keys.next()
        val value = headersJson.optString(key).trim()
        if (value.isNotEmpty()) {
          result[key] = value
        }
      }
      return result
    }

    private fun uploadMediaBytes(
      uploadUrl: String,
      bytes: ByteArray,
      requiredHeaders: Map<String, String>,
      mimeType: String,
      authorityHost: String? = null,
      debugCaPem: ByteArray? = null,
    ) {
      val normalizedUploadUrl = uploadUrl.trim()
      if (normalizedUploadUrl.isEmpty()) {
        throw IllegalArgumentException("uploadUrl is required")
      }
      // Checked before the MIME type is validated, so a debug upload URL returns without sending
      // anything even when mimeType is blank.
      if (com.pelvania.mobile.debug.NativeDebugMockBackend.isDebugUploadUrl(normalizedUploadUrl)) {
        return
      }
      val normalizedMimeType = mimeType.trim()
      if (normalizedMimeType.isEmpty()) {
        throw IllegalArgumentException("mimeType is required")
      }
      val uploadEndpoint = java.net.URL(normalizedUploadUrl)
      val authorityOverride =
        com.pelvania.mobile.auth.buildTlsAuthorityOverride(
          uploadEndpoint,
          authorityHost,
        )
      val hostHeaderOverride =
        resolveMediaUploadHostHeaderOverride(
          uploadUrl = normalizedUploadUrl,
          requiredHeaders = requiredHeaders,
          authorityOverride = authorityOverride,
        )
      val headers = normalizedMediaUploadHeaders(
        uploadUrl = normalizedUploadUrl,
        requiredHeaders = requiredHeaders,
        mimeType = normalizedMimeType,
        authorityOverride = authorityOverride,
      )
      val requestBuilder =
        Request.Builder()
          .url(uploadEndpoint)
          .put(bytes.toRequestBody(normalizedMimeType.toMediaType()))
      headers.forEach { (key, value) -> requestBuilder.header(key, value) }
      val client =
        buildMediaUploadHttpClient(
          uploadEndpoint = uploadEndpoint,
          authorityOverride = authorityOverride,
          debugCaPem = debugCaPem,
          hostHeaderOverride = hostHeaderOverride,
        )
      try {
        client.newCall(requestBuilder.build()).execute().use { response ->
          if (!response.isSuccessful) {
            // A failure while reading the error body is swallowed so the status-based exception
            // still gets thrown. For example, status 503 with body "busy" gives "Media upload
            // failed with status 503. busy".
            val errorBody = runCatching { response.body?.string()?.trim() }.getOrNull()
            val suffix = if (errorBody.isNullOrEmpty()) "" else " $errorBody"
            throw MediaUploadTransportException(
              retryable = response.code in RETRYABLE_MEDIA_UPLOAD_STATUS_CODES,
              message = "Media upload failed with status ${response.code}.$suffix".trim(),
            )
          }
        }
      } catch (error: MediaUploadTransportException) {
        // Passed through unchanged so the retryable flag set from the status code is kept and not
        // rewrapped by the IOException branch.
        throw error
      } catch (error: IOException) {
        // Connection and I/O failures are always treated as retryable. A blank exception message
        // falls back to a fixed text.
        throw MediaUploadTransportException(
          retryable = true,
          message = error.message?.trim().orEmpty().ifEmpty { "Media upload request failed." },
          cause = error,
        )
      }
    }

    internal fun normalizedMediaUploadHeaders(
      uploadUrl: String,
      requiredHeaders: Map<String, String>,
      mimeType: String,
      authorityOverride: com.pelvania.mobile.auth.TlsAuthorityOverride? = null,
    ): Map<String, String> {
      val normalized = linkedMapOf<String, String>()
      // Only the first non-blank Host entry is considered, and it is used only when it names the
      // upload URL's own authority.
      val requestedHostHeader =
        requiredHeaders
          .entries
          .firstOrNull { (key, value) ->
            key.trim().equals("host", ignoreCase = true) && value.trim().isNotEmpty()
          }
          ?.value
          ?.trim()
          ?.takeIf { candidate -> shouldForwardMediaUploadHostHeader(uploadUrl, candidate) }
      requiredHeaders.forEach { (key, value) ->
        val normalizedKey = key.trim()
        val normalizedValue = value.trim()
        // Host headers are only kept when they match the upload URL.
        if (normalizedKey.equals("host", ignoreCase = true)) {
          // Without a matching requested Host, every Host entry is dropped. The fallback below may
          // then add one.
          if (requestedHostHeader == null) {
            return@forEach
          }
        }
        if (normalizedKey.isEmpty() || normalizedValue.isEmpty()) {
          return@forEach
        }
        normalized[normalizedKey] = normalizedValue
      }
      // Caller-supplied Content-Type wins, matched case-insensitively. Otherwise the trimmed
      // mimeType is used.
      if (normalized.keys.none { existing ->
          existing.equals("content-type", ignoreCase = true)
        }) {
        normalized["Content-Type"] = mimeType
      }
      if (normalized.keys.none { existing -> existing.equals("host", ignoreCase = true) }) {
        resolveMediaUploadHostHeaderOverride(
          uploadUrl = uploadUrl,
          requiredHeaders = requiredHeaders,
          authorityOverride = authorityOverride,
        )?.let { normalized["Host"] = it }
      }
      return normalized
    }

    internal fun resolveMediaUploadHostHeaderOverride(
      uploadUrl: String,
      requiredHeaders: Map<String, String>,
      authorityOverride: com.pelvania.mobile.auth.TlsAuthorityOverride? = null,
    ): String? {
      val explicitHostHeader =
        requiredHeaders
          .entries
          .firstOrNull { (key, value) ->
            key.trim().equals("host", ignoreCase = true) && value.trim().isNotEmpty()
          }
          ?.value
          ?.trim()
      // An explicit but mismatching Host yields null here. It does not fall back to the authority
      // override's host value.
      if (explicitHostHeader != null) {
        return explicitHostHeader.takeIf { candidate ->
          shouldForwardMediaUploadHostHeader(uploadUrl, candidate)
        }
      }
      return authorityOverride?.hostHeaderValue?.trim()?.takeIf { it.isNotEmpty() }
    }

    // True when the header names the same host and port as the upload URL.
    internal fun shouldForwardMediaUploadHostHeader(
      uploadUrl: String,
      hostHeader: String,
    ): Boolean {
      val uploadEndpoint = runCatching { java.net.URL(uploadUrl.trim()) }.getOrNull() ?: return false
      val uploadHost = uploadEndpoint.host.trim().lowercase(Locale.ROOT)
      val explicitUploadPort = if (uploadEndpoint.port >= 0) uploadEndpoint.port else uploadEndpoint.defaultPort
      val fallbackPort =
        when (uploadEndpoint.protocol.lowercase(Locale.ROOT)) {
          "https" -> 443
          "http" -> 80
          else -> explicitUploadPort
        }
      val uploadAuthority =
        when {
          uploadHost.isEmpty() -> return false
          explicitUploadPort > 0 && explicitUploadPort != fallbackPort -> "$uploadHost:$explicitUploadPort"
          else -> uploadHost
        }

      val normalizedHostHeader = hostHeader.trim().lowercase(Locale.ROOT)
      if (normalizedHostHeader.isEmpty()) {
        return false
      }

      // Drops any path, query or fragment a header value might carry, so "a.test/x?y" compares as
      // "a.test".
      val sanitizedHost =
        normalizedHostHeader
          .substringBefore('/')
          .substringBefore('?')
          .substringBefore('#')
      val headerHostname = sanitizedHost.substringBefore(':').trim()
      val headerPort = sanitizedHost.substringAfter(':', "").trim().toIntOrNull()
      val normalizedHeaderAuthority =
        when {
          headerHostname.isEmpty() -> ""
          headerPort != null -> "$headerHostname:$headerPort"
          explicitUploadPort > 0 && explicitUploadPort != fallbackPort -> "$headerHostname:$explicitUploadPort"
          else -> headerHostname
        }
      if (normalizedHeaderAuthority.isEmpty()) {
        return false
      }
      return normalizedHeaderAuthority == uploadAuthority
    }

    /**
     * The shared TLS-compat client is copied through newBuilder, and only this copy is limited to
     * HTTP/1.1.
     */
    @Suppress("DEPRECATION")
    private fun buildMediaUploadHttpClient(
      uploadEndpoint: java.net.URL,
      authorityOverride: com.pelvania.mobile.auth.TlsAuthorityOverride?,
      debugCaPem: ByteArray?,
      hostHeaderOverride: String?,
    ): OkHttpClient =
      com.pelvania.mobile.auth
        .buildTlsCompatOkHttpClient(
          uploadEndpoint,
          authorityOverride,
          debugCaPem,
          true,
          hostHeaderOverride,
          30_000L,
          180_000L,
          180_000L,
          240_000L,
        ).newBuilder()
          .protocols(listOf(Protocol.HTTP_1_1))
          .build()

    /**
     * Uses the same split as uploadMediaBytes: transport exceptions keep their own flag, other
     * IOExceptions retry, and everything else does not.
     */
    private fun isRetryableMediaUploadError(error: Throwable): Boolean =
      when (error) {
        is MediaUploadTransportException -> error.retryable
        is IOException -> true
        else -> false
      }

    /**
     * The id is trimmed first, so " e1 " becomes "mobile-app:e1".
     */
    private fun realtimeConsumerId(endpointId: String): String = "mobile-app:${endpointId.trim()}"

    private fun parseDecisionWheelParticipants(
      valuesJson: JSONArray?,
    ): List<ChatDecisionWheelParticipant> {
      if (valuesJson == null) {
        return emptyList()
      }

      return buildList {
        for (index in 0 until valuesJson.length()) {
          val rawValue = valuesJson.optJSONObject(index)
          if (rawValue == null) {
            // Plain string entries are accepted as bare account ids. Blank strings are skipped.
            valuesJson.optString(index).trim().takeIf { it.isNotEmpty() }?.let { legacyId ->
              add(
                ChatDecisionWheelParticipant(
                  accountId = legacyId,
                ),
              )
            }
            continue
          }

          // Key precedence is accountId, then value, then userId.
          val accountId =
            firstNonBlank(
              rawValue.optString("accountId"),
              rawValue.optString("value"),
              rawValue.optString("userId"),
            )
          val displayName =
            firstNonBlank(
              rawValue.optString("displayName"),
              rawValue.optString("name"),
              rawValue.optString("label"),
            )
          val avatarUrl = firstNonBlank(rawValue.optString("avatarUrl"), rawValue.optString("avatar"))

          // Objects that carry no id, name or avatar add no participant.
          if (accountId == null && displayName == null && avatarUrl == null) {
            continue
          }

          add(
            ChatDecisionWheelParticipant(
              accountId = accountId,
              displayName = displayName,
              avatarUrl = avatarUrl,
            ),
          )
        }
      }
    }

    /**
     * Unknown kinds map to an empty body.
     */
    private fun defaultBodyForKind(kind: String) =
      when (kind) {
        "image" -> "Image"
        "voice-note" -> "Voice message"
        "video" -> "Video"
        "artifact-share" -> "Shared item"
        "system-card" -> "System message"
        "paired-interaction-result" -> "Interaction result"
        "timer-message" -> "Timer update"
        "timer-reminder-event" -> "Timer reminder"
        "coupon-message" -> "哄哄券"
        "ai-message" -> "AI message"
        "emotion-ping" -> "Emotion ping"
        "goodnight-letter" -> "Goodnight letter"
        else -> ""
      }

    private fun recalledBodyLabel() = "Message recalled"

    /**
     * A missing readState object or a blank status counts as "unread".
     */
    private fun parseReadState(rawJson: JSONObject) =
      rawJson.optJSONObject("readState")?.optString("status")?.trim().orEmpty().ifEmpty { "unread" }

    /**
     * A missing or blank readAt becomes null, never an empty string.
     */
    private fun parseReadAt(rawJson: JSONObject) =
      rawJson.optJSONObject("readState")?.optString("readAt")?.trim().orEmpty().ifEmpty { null }

  }

}
