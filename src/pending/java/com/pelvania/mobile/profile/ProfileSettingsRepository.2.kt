package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.TlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.runtime.RuntimeConfig
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val PROFILE_AVATAR_UPLOAD_PURPOSE = "avatar"
private const val PROFILE_AVATAR_UPLOAD_CONNECT_TIMEOUT_MS = 30_000L
private const val PROFILE_AVATAR_UPLOAD_READ_TIMEOUT_MS = 180_000L
private const val PROFILE_AVATAR_UPLOAD_WRITE_TIMEOUT_MS = 180_000L
/**
 * The call timeout bounds the whole call, including the 180-second read and write windows.
 */
private const val PROFILE_AVATAR_UPLOAD_CALL_TIMEOUT_MS = 240_000L

internal fun unsupported(methodName: String): Nothing {
  throw UnsupportedOperationException("ProfileSettingsRepository missing dependency for $methodName")
}

internal suspend fun uploadProfileAvatarMediaKey(
  session: NativeAuthSessionSnapshot,
  localFilePath: String,
  apiClient: NativeAuthApiClient,
  runtimeConfig: RuntimeConfig,
  authorityHost: String,
  debugCaPem: ByteArray?
): String {
  val file = File(localFilePath)
  if (!file.isFile) {
    throw IllegalArgumentException("头像文件在当前设备上不可用，请重新选择。")
  }
  // The whole file is read into memory off the main thread, because its size is sent with the
  // intent.
  val bytes =
    withContext(Dispatchers.IO) {
      file.readBytes()
    }
  if (bytes.isEmpty()) {
    throw IllegalArgumentException("头像文件为空，请重新选择。")
  }
  // A blank name becomes null, so no fileName is sent and the MIME type falls back to JPEG.
  val fileName = file.name.trim().ifEmpty { null }
  val mimeType = resolveAvatarMimeType(fileName = fileName)
  val intentBody = JSONObject()
    .put("purpose", PROFILE_AVATAR_UPLOAD_PURPOSE)
    .put("mimeType", mimeType)
    .put("sizeBytes", bytes.size.toLong())
  if (fileName != null) {
    intentBody.put("fileName", fileName)
  }
  val responseJson = apiClient.postAuthorizedJson(
    session = session,
    path = "/media/upload-intents",
    body = intentBody.toString()
  )
  val uploadIntent = parseProfileAvatarUploadIntent(responseJson = responseJson)
  // The URL is resolved with localBackendEnabled false, so it passes through only trimmed; any
  // failure in this upload throws before the complete call below runs.
  uploadProfileAvatarBytes(
    uploadUrl = resolveProfileAvatarUploadUrl(
      uploadUrl = uploadIntent.uploadUrl,
      localBackendEnabled = false,
      localUploadBaseUrl = runtimeConfig.apiUrl,
      publicUploadBaseUrl = runtimeConfig.mediaStoragePublicReadEndpoint
    ),
    bytes = bytes,
    requiredHeaders = uploadIntent.requiredHeaders,
    mimeType = mimeType,
    authorityHost = authorityHost,
    debugCaPem = debugCaPem
  )
  // Sent only after the PUT succeeded; the media key is path-encoded because it comes from the
  // server response.
  apiClient.postAuthorizedJson(
    session = session,
    path = "/media/upload-intents/${encodePathSegment(uploadIntent.mediaKey)}/complete",
    body = "{}"
  )
  return uploadIntent.mediaKey
}

// Rewrites a signed public upload URL onto the local backend origin, keeping path, query and fragment.
internal fun resolveProfileAvatarUploadUrl(
  uploadUrl: String,
  localBackendEnabled: Boolean,
  localUploadBaseUrl: String,
  publicUploadBaseUrl: String
): String {
  val trimmed = uploadUrl.trim()
  if (!localBackendEnabled || trimmed.isEmpty()) {
    return trimmed
  }
  // Any URL that fails to parse leaves the upload URL unchanged rather than throwing.
  val signed = runCatching { URL(trimmed) }.getOrNull() ?: return trimmed
  val publicBase = runCatching { URL(publicUploadBaseUrl.trim()) }.getOrNull() ?: return trimmed
  val localBase = runCatching { URL(localUploadBaseUrl.trim()) }.getOrNull() ?: return trimmed
  // Only URLs on the public storage origin are rewritten; any other origin is returned as given.
  if (!sameUrlOrigin(signed, publicBase)) {
    return trimmed
  }
  val query = signed.query?.let { "?$it" }.orEmpty()
  val ref = signed.ref?.let { "#$it" }.orEmpty()
  // The local base's own path is dropped. Only its scheme and authority are kept, followed by the
  // signed URL's path, query and fragment.
  return "${localBase.protocol}://${localBase.authority}${signed.path}$query$ref"
}

private fun sameUrlOrigin(left: URL, right: URL): Boolean {
  val leftPort = if (left.port >= 0) left.port else left.defaultPort
  val rightPort = if (right.port >= 0) right.port else right.defaultPort
  return left.protocol.equals(right.protocol, ignoreCase = true) &&
    left.host.equals(right.host, ignoreCase = true) &&
    leftPort == rightPort
}

internal fun buildProfileAvatarUrl(baseUrl: String, mediaKey: String): String {
  val normalizedBase = baseUrl.trim().removeSuffix("/")
  require(normalizedBase.isNotEmpty()) { "头像服务地址不可用。" }
  val encodedKey =
    URLEncoder.encode(mediaKey.trim(), StandardCharsets.UTF_8.name())
      .replace("+", "%20")
  require(encodedKey.isNotEmpty()) { "头像媒体标识不可用。" }
  return "$normalizedBase/media/profile-avatars/$encodedKey"
}

private fun parseProfileAvatarUploadIntent(responseJson: String): ProfileAvatarUploadIntent {
  val payload = JSONObject(responseJson)
  val mediaKey = payload.optString("mediaKey").trim()
  val uploadUrl = payload.optString("uploadUrl").trim()
  require(mediaKey.isNotEmpty()) { "头像上传意图缺少 mediaKey。" }
  require(uploadUrl.isNotEmpty()) { "头像上传意图缺少 uploadUrl。" }
  return ProfileAvatarUploadIntent(
    mediaKey = mediaKey,
    uploadUrl = uploadUrl,
    requiredHeaders = parseProfileUploadRequiredHeaders(payload.optJSONObject("requiredHeaders"))
  )
}

private fun parseProfileUploadRequiredHeaders(headersJson: JSONObject?): Map<String, String> {
  if (headersJson == null) {
    return emptyMap()
  }
  val headers = linkedMapOf<String, String>()
  val headerKeys = headersJson.keys()
  while (headerKeys.hasNext()) {
    // The key is trimmed before lookup, so a key with surrounding spaces is looked up under a
    // different name, reads as "" and is dropped.
    val key = headerKeys.next().trim()
    val value = headersJson.optString(key).trim()
    if (key.isNotEmpty() && value.isNotEmpty()) {
      headers[key] = value
    }
  }
  return headers
}

private fun resolveAvatarMimeType(fileName: String?): String {
  val guessed = fileName?.let { URLConnection.guessContentTypeFromName(it) }?.trim().orEmpty()
  // A null, unknown or non-image guess falls back to image/jpeg, so the declared type is always an
  // image type.
  return if (guessed.startsWith("image/")) guessed else "image/jpeg"
}

private fun uploadProfileAvatarBytes(
  uploadUrl: String,
  bytes: ByteArray,
  requiredHeaders: Map<String, String>,
  mimeType: String,
  authorityHost: String?,
  debugCaPem: ByteArray?
) {
  val normalizedUploadUrl = uploadUrl.trim()
  require(normalizedUploadUrl.isNotEmpty()) { "头像上传地址不可用。" }
  // Debug upload URLs skip the network entirely and count as a successful upload.
  if (NativeDebugMockBackend.isDebugUploadUrl(normalizedUploadUrl)) {
    return
  }
  val normalizedMimeType = mimeType.trim().ifEmpty { "image/jpeg" }
  val endpoint = URL(normalizedUploadUrl)
  val authorityOverride = buildTlsAuthorityOverride(endpoint, authorityHost)
  // The same host override goes both to the client and into the request headers.
  val uploadHostHeaderOverride =
    resolveProfileAvatarUploadHostHeaderOverride(
      uploadUrl = normalizedUploadUrl,
      requiredHeaders = requiredHeaders,
      authorityOverride = authorityOverride
    )
  val headers = normalizedProfileAvatarUploadHeaders(
    uploadUrl = normalizedUploadUrl,
    requiredHeaders = requiredHeaders,
    mimeType = normalizedMimeType,
    authorityOverride = authorityOverride
  )
  val request = Request.Builder()
    .url(endpoint)
    .put(bytes.toRequestBody(normalizedMimeType.toMediaType()))
    .apply {
      headers.forEach { (name, value) ->
        header(name, value)
      }
    }
    .build()
  buildProfileAvatarUploadHttpClient(
    uploadEndpoint = endpoint,
    authorityOverride = authorityOverride,
    debugCaPem = debugCaPem,
    hostHeaderOverride = uploadHostHeaderOverride
  ).newCall(request).execute().use { response ->
    if (!response.isSuccessful) {
      // A failure while reading the error body is swallowed, and the message then carries only the
      // status code.
      val errorText = runCatching { response.body?.string()?.trim().orEmpty() }
        .getOrDefault("")
        .ifEmpty { null }
      throw IllegalStateException(
        listOf(
          "头像上传失败（${response.code}）。",
          errorText.orEmpty()
        ).joinToString(" ").trim()
      )
    }
  }
}

// A required Host header is only kept when it matches the upload endpoint's authority.
internal fun normalizedProfileAvatarUploadHeaders(
  uploadUrl: String,
  requiredHeaders: Map<String, String>,
  mimeType: String,
  authorityOverride: TlsAuthorityOverride? = null
): Map<String, String> {
  val normalizedHeaders = linkedMapOf<String, String>()
  val requiredHostHeader =
    findRequiredHostHeader(requiredHeaders)
      ?.takeIf { shouldForwardProfileAvatarUploadHostHeader(uploadUrl, it) }
  requiredHeaders.forEach { (name, value) ->
    val trimmedName = name.trim()
    val trimmedValue = value.trim()
    // A required Host that does not match the endpoint is dropped here; the fallback below may
    // replace it.
    if (trimmedName.equals("host", ignoreCase = true) && requiredHostHeader == null) {
      return@forEach
    }
    if (trimmedName.isNotEmpty() && trimmedValue.isNotEmpty()) {
      normalizedHeaders[trimmedName] = trimmedValue
    }
  }
  // A Content-Type from the server's required headers takes precedence over the local MIME type.
  if (normalizedHeaders.keys.none { it.equals("content-type", ignoreCase = true) }) {
    normalizedHeaders["Content-Type"] = mimeType
  }
  if (normalizedHeaders.keys.none { it.equals("host", ignoreCase = true) }) {
    resolveProfileAvatarUploadHostHeaderOverride(
      uploadUrl = uploadUrl,
      requiredHeaders = requiredHeaders,
      authorityOverride = authorityOverride
    )?.let { normalizedHeaders["Host"] = it }
  }
  return normalizedHeaders
}

// Falls back to the TLS authority override's host only when no usable Host header was required,
// or when the upload goes to a loopback address.
internal fun resolveProfileAvatarUploadHostHeaderOverride(
  uploadUrl: String,
  requiredHeaders: Map<String, String>,
  authorityOverride: TlsAuthorityOverride? = null
): String? {
  val requiredHostHeader = findRequiredHostHeader(requiredHeaders)
  if (requiredHostHeader != null &&
    shouldForwardProfileAvatarUploadHostHeader(
      uploadUrl = uploadUrl,
      hostHeader = requiredHostHeader
    )
  ) {
    return requiredHostHeader
  }
  // A mismatched required Host disables the override, except on loopback, where the TLS
  // authority's host is used instead.
  if (requiredHostHeader != null && !isLoopbackProfileAvatarUploadUrl(uploadUrl)) {
    return null
  }
  return authorityOverride?.hostHeaderValue?.trim()?.ifEmpty { null }
}

private fun findRequiredHostHeader(requiredHeaders: Map<String, String>): String? {
  return requiredHeaders.entries
    .firstOrNull { entry ->
      entry.key.trim().equals("host", ignoreCase = true) && entry.value.trim().isNotEmpty()
    }
    ?.value
    ?.trim()
    ?.ifEmpty { null }
}

private fun isLoopbackProfileAvatarUploadUrl(uploadUrl: String): Boolean {
  val host = runCatching { URL(uploadUrl.trim()).host.trim().lowercase() }.getOrNull().orEmpty()
  return host == "127.0.0.1" || host == "localhost" || host == "::1"
}

// Compares host[:port] of the header with the endpoint, omitting the scheme's default port on both sides.
internal fun shouldForwardProfileAvatarUploadHostHeader(uploadUrl: String, hostHeader: String): Boolean {
  val endpoint = runCatching { URL(uploadUrl.trim()) }.getOrNull() ?: return false
  val endpointHost = endpoint.host.trim().lowercase()
  val endpointPort = if (endpoint.port >= 0) endpoint.port else endpoint.defaultPort
  // Only http and https have known defaults. For any other scheme the port counts as its own
  // default and is never appended.
  val defaultPort =
    when (endpoint.protocol.lowercase()) {
      "https" -> 443
      "http" -> 80
      else -> endpointPort
    }
  val endpointAuthority =
    if (endpointPort <= 0 || endpointPort == defaultPort) endpointHost else "$endpointHost:$endpointPort"
  val normalizedHeader = hostHeader.trim().lowercase()
  // A header value with a path, query or fragment is cut down to its host[:port] part.
  val normalizedAuthority = normalizedHeader.substringBefore('/').substringBefore('?').substringBefore('#')
  val normalizedHost = normalizedAuthority.substringBefore(':').trim()
  // A port that is missing or not numeric gives null and is treated as absent.
  val normalizedPort = normalizedAuthority.substringAfter(':', "").trim().toIntOrNull()
  val headerAuthority =
    when {
      normalizedHost.isEmpty() -> ""
      normalizedPort != null -> "$normalizedHost:$normalizedPort"
      endpointPort <= 0 || endpointPort == defaultPort -> normalizedHost
      else -> "$normalizedHost:$endpointPort"
    }
  return headerAuthority.isNotEmpty() && headerAuthority == endpointAuthority
}

private fun buildProfileAvatarUploadHttpClient(
  uploadEndpoint: URL,
  authorityOverride: TlsAuthorityOverride?,
  debugCaPem: ByteArray?,
  hostHeaderOverride: String?
): OkHttpClient {
  return buildTlsCompatOkHttpClient(
    uploadEndpoint = uploadEndpoint,
    authorityOverride = authorityOverride,
    debugCaPem = debugCaPem,
    allowHttp = true,
    hostHeaderOverride = hostHeaderOverride,
    connectTimeoutMs = PROFILE_AVATAR_UPLOAD_CONNECT_TIMEOUT_MS,
    readTimeoutMs = PROFILE_AVATAR_UPLOAD_READ_TIMEOUT_MS,
    writeTimeoutMs = PROFILE_AVATAR_UPLOAD_WRITE_TIMEOUT_MS,
    callTimeoutMs = PROFILE_AVATAR_UPLOAD_CALL_TIMEOUT_MS
  ).newBuilder()
    .protocols(listOf(Protocol.HTTP_1_1))
    .build()
}

private fun encodePathSegment(value: String): String {
  return URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
