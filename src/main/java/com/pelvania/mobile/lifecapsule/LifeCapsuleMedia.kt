/*
 * Finds a video source a player can open for a life capsule clip, and for remote sources downloads
 * the video into a local cache file. resolvePlayableClipVideoSource tries, in order, the clip's
 * own reference, a still-valid signed URL, the bearer-authenticated /media/reads/ route, and a
 * public object-storage URL built from runtime config. The blocking playback path then
 * materializes the result to a file. For a clip captured today whose download failed, it refetches
 * today's clips once to get a fresh signed URL. Downloads are written to a temp file, promoted to
 * a hash-named cache file and checked with MediaMetadataRetriever, and a process-wide stamp map
 * lets validated files be reused without another check.
 */
package com.pelvania.mobile.lifecapsule

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.media.normalizeRemoteMediaCacheIdentity
import com.pelvania.mobile.records.LifeFeaturesTransportRepository
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.copyTo
import kotlin.io.readBytes
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * @intent 同拍视频字节上限：32 MB。
 */
internal const val LIFE_CAPSULE_MAX_VIDEO_BYTES: Int = 32 * 1024 * 1024

/**
 * @intent 同拍媒体读取专用超时，比普通 API 请求更宽松。
 */
private const val LIFE_CAPSULE_MEDIA_READ_CONNECT_TIMEOUT_MS: Long = 30_000
/**
 * Reads and writes may each stall up to 180 s, the whole call is capped at 240 s, and connecting
 * gets 30 s.
 */
private const val LIFE_CAPSULE_MEDIA_READ_READ_TIMEOUT_MS: Long = 180_000
private const val LIFE_CAPSULE_MEDIA_READ_WRITE_TIMEOUT_MS: Long = 180_000
private const val LIFE_CAPSULE_MEDIA_READ_CALL_TIMEOUT_MS: Long = 240_000

/**
 * Remote downloads share the cache subdirectory under cacheDir that the legacy constant names, so
 * both resolve to the same folder.
 */
private const val LIFE_CAPSULE_REMOTE_MEDIA_CACHE_DIRECTORY: String = LIFE_CAPSULE_LEGACY_MEDIA_CACHE_DIRECTORY

/**
 * Process-wide map from a cache file's absolute path to the length and last-modified stamp it had
 * when it last passed inspection. A matching stamp lets a file be reused without running
 * MediaMetadataRetriever again. A changed file no longer matches, and invalidated files are
 * removed from the map.
 */
private val lifeCapsuleValidatedCacheFiles: ConcurrentHashMap<String, LifeCapsuleValidatedCacheStamp> =
    ConcurrentHashMap()

/**
 * @intent 读出输入流中的同拍视频字节，超过 32 MB 立即拒收。
 */
internal fun readLifeCapsuleVideoBytes(input: InputStream): ByteArray {
    val buffer = ByteArrayOutputStream()
    // Reads in chunks of the standard Kotlin buffer size until the stream reports end with a
    // negative count.
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(chunk)
        if (read < 0) {
            break
        }
        // The limit check runs before the write and widens to Long so the sum cannot overflow. A
        // total of exactly 33,554,432 bytes is accepted, and one more byte throws, so the buffer
        // never holds more than the limit.
        if (buffer.size().toLong() + read > LIFE_CAPSULE_MAX_VIDEO_BYTES) {
            throw IllegalArgumentException("同拍视频不能超过 32 MB。")
        }
        buffer.write(chunk, 0, read)
    }
    return buffer.toByteArray()
}

/**
 * @intent 只接受位于 App 私有目录内、可读的文件引用（裸路径或 `file://`）；
 * 其它 scheme 一律返回 null。
 */
internal fun resolveLifeCapsuleAppPrivateFileReference(
    context: Context,
    rawReference: String,
): File? {
    // A blank or whitespace-only reference yields null before any parsing.
    val normalized = rawReference.trim().ifEmpty { null } ?: return null
    val uri = Uri.parse(normalized)
    val scheme = uri.scheme?.trim()?.lowercase().orEmpty()
    val rawPath = when (scheme) {
        "" -> normalized
        "file" -> uri.path ?: return null
        else -> return null
    }
    // Canonicalizing resolves ".." segments and symlinks, so the prefix test below compares real
    // locations; an IO failure while resolving yields null.
    val file = runCatching { File(rawPath).canonicalFile }.getOrNull() ?: return null
    // externalCacheDir can be null and is dropped by listOfNotNull, and a root that fails to
    // canonicalize is skipped rather than failing the whole lookup.
    val allowedRoots = runCatching {
        listOfNotNull(
            context.filesDir,
            context.cacheDir,
            context.noBackupFilesDir,
            context.externalCacheDir,
        ).mapNotNull { root -> runCatching { root.canonicalFile }.getOrNull() }
    }.getOrNull() ?: return null
    // Appending the separator stops a sibling directory whose name merely starts with a root's
    // name, such as files2 next to files, from passing the check.
    val allowed = allowedRoots.any { root ->
        file == root || file.path.startsWith(root.path + File.separator)
    }
    // Even inside an allowed root, the result must be a regular file the process can read.
    return file.takeIf { allowed && it.isFile && it.canRead() }
}

/**
 * @intent 生活时光页面点击卡片后，找一个可交给播放器的媒体源。
 *
 * 依次尝试：
 *   1. 卡片自带的本地引用（http/https 地址、App 私有文件、可打开的 content/android.resource）；
 *   2. 当前还没过期的云端签名 URL；
 *   3. 活跃会话下的短期读取接口 `/media/reads/{mediaKey}`；
 *   4. 由对象存储公开读取端点拼出的对象地址。
 */
internal fun resolvePlayableClipVideoSource(
    context: Context,
    clip: LifeCapsuleClip,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
    now: Instant = Instant.now(),
): LifeCapsuleResolvedVideoSource? {
    // A blank local reference is treated as absent, so the clip goes straight to the remote
    // lookups.
    val localVideoUriString = clip.videoUriString?.trim()?.ifEmpty { null }
    if (localVideoUriString != null) {
        val uri = Uri.parse(localVideoUriString)
        // An http or https reference is returned as is, with no reachability check, together with
        // any Host header the remote-header rules derive for it.
        when (uri.scheme?.trim()?.lowercase().orEmpty()) {
            "http", "https" -> {
                return LifeCapsuleResolvedVideoSource(
                    uriString = localVideoUriString,
                    headers = resolveLifeCapsuleRemoteMediaHeaders(localVideoUriString, runtimeConfig),
                )
            }
            else -> {
                val privateFile = resolveLifeCapsuleAppPrivateFileReference(context, localVideoUriString)
                if (privateFile != null) {
                    return LifeCapsuleResolvedVideoSource(uriString = Uri.fromFile(privateFile).toString())
                }
                // Content and android.resource URIs are accepted only if a descriptor can be
                // opened; use closes it at once, and any exception counts as unreadable, so the
                // code falls through to the remote lookups.
                if (uri.scheme?.trim()?.lowercase() == "content" || uri.scheme?.trim()?.lowercase() == "android.resource") {
                    val readable = runCatching {
                        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
                    }.getOrDefault(false)
                    if (readable) {
                        return LifeCapsuleResolvedVideoSource(uriString = localVideoUriString)
                    }
                }
            }
        }
    }

    // When enrichment with cached remote metadata yields null, the clip itself is used unchanged.
    val cachedRemote = enrichLifeCapsuleClipWithCachedRemoteMetadata(
        context = context,
        clip = clip,
    ) ?: clip
    if (cachedRemote != null && cachedRemote != clip) {
        safeLifeCapsuleMediaDebug(
            message =
                "Resolved cached remote metadata clipId=${clip.id} " +
                    "remoteClipId=${cachedRemote.remoteClipId} mediaKey=${cachedRemote.remoteMediaKey} " +
                    "owner=${cachedRemote.remoteOwnerAccountId}",
        )
    }

    val candidate = cachedRemote
    // The first non-null result wins. The proxy step needs both a media key and a session access
    // token, and the last step also needs an owner account id and a configured public read
    // endpoint.
    val resolved = resolveLifeCapsuleFreshSignedVideoSource(
        clip = candidate,
        runtimeConfig = runtimeConfig,
        now = now,
    ) ?: resolveLifeCapsuleAuthenticatedMediaProxySource(
        session = readLifeCapsuleAuthSession(context),
        mediaKey = candidate.remoteMediaKey,
        runtimeConfig = runtimeConfig,
    ) ?: resolveLifeCapsuleRemoteVideoSource(
        clip = candidate,
        runtimeConfig = runtimeConfig,
    )
    if (resolved == null) {
        // The warning reports only whether a signed URL exists, never the URL itself.
        safeLifeCapsuleMediaWarn(
            message =
                "Playable source unresolved clipId=${clip.id} remoteClipId=${candidate.remoteClipId} " +
                    "mediaKey=${candidate.remoteMediaKey} owner=${candidate.remoteOwnerAccountId} " +
                    "hasSigned=${candidate.remoteSignedUrl.isNullOrBlank().not()} " +
                    "expiresAt=${candidate.remoteSignedUrlExpiresAt} date=${candidate.capturedOnDate} " +
                    "hour=${candidate.slotHour ?: parseLifeCapsuleHourLabel(candidate.postedAtLabel)} " +
                    "localUri=${clip.videoUriString.isNullOrBlank().not()}",
        )
    }
    return resolved
}

internal suspend fun resolvePlayableClipVideoSourceForPlayback(
    context: Context,
    clip: LifeCapsuleClip,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
    now: Instant = Instant.now(),
    expectedScope: LifeCapsuleCacheScope? = null,
): LifeCapsuleResolvedVideoSource? =
    withContext(Dispatchers.IO) {
        // Runs the blocking flow on Dispatchers.IO because it may download over the network,
        // inspect files with MediaMetadataRetriever and block in runBlocking for the refresh.
        resolvePlayableClipVideoSourceForPlaybackBlocking(context, clip, runtimeConfig, now, expectedScope)
    }

internal fun resolvePlayableClipVideoSourceForPlaybackBlocking(
    context: Context,
    clip: LifeCapsuleClip,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
    now: Instant = Instant.now(),
    expectedScope: LifeCapsuleCacheScope? = null,
): LifeCapsuleResolvedVideoSource? {
    // Resolves first, then tries to turn a remote source into a local cache file; a null
    // resolution ends the flow with no playback source.
    val source = resolvePlayableClipVideoSource(
        context = context,
        clip = clip,
        runtimeConfig = runtimeConfig,
        now = now,
    ) ?: return null
    val materialized = materializeLifeCapsuleVideoSourceForPlayback(
        context = context,
        videoSource = source,
        runtimeConfig = runtimeConfig,
    )
    // Decides whether a failed download of today's clip is worth one refresh from the server.
    val shouldRefreshFromToday = shouldRetryLifeCapsuleClipSourceRefresh(
        clip = clip,
        resolvedSource = source,
        materializedSource = materialized,
        now = now,
    )
    if (!shouldRefreshFromToday) {
        return materialized
    }
    // With no expectedScope the refresh is skipped, and the unmaterialized remote source is
    // returned.
    val refreshed = expectedScope?.let { scope ->
        refreshLifeCapsuleRemoteVideoSourceFromToday(
            context = context,
            clip = clip,
            runtimeConfig = runtimeConfig,
            now = now,
            expectedScope = scope,
        )
    }
    // A refresh that returns the same URL would only repeat the failed download, so the earlier
    // result is kept.
    if (refreshed == null || refreshed.uriString == source.uriString) {
        return materialized
    }
    // 签名地址的查询串携带凭据，日志里只保留查询串之前的部分。
    safeLifeCapsuleMediaDebug(
        message =
            "retry playback source clipId=${clip.id} remoteClipId=${clip.remoteClipId} " +
                "mediaKey=${clip.remoteMediaKey} source=${source.uriString.substringBefore('?')} " +
                "refreshed=${refreshed.uriString.substringBefore('?')}",
    )
    // This second attempt can also fail to download, in which case the refreshed remote source is
    // returned for streaming.
    return materializeLifeCapsuleVideoSourceForPlayback(
        context = context,
        videoSource = refreshed,
        runtimeConfig = runtimeConfig,
    )
}

internal fun shouldRetryLifeCapsuleClipSourceRefresh(
    clip: LifeCapsuleClip,
    resolvedSource: LifeCapsuleResolvedVideoSource,
    materializedSource: LifeCapsuleResolvedVideoSource,
    now: Instant,
): Boolean {
    // A URI that cannot be parsed gives an empty scheme and therefore no retry.
    val resolvedScheme = runCatching {
        URI(resolvedSource.uriString).scheme?.trim()?.lowercase().orEmpty()
    }.getOrDefault("")
    if (resolvedScheme != "http" && resolvedScheme != "https") {
        return false
    }
    // A changed URI means the download produced a local file, so there is nothing to retry.
    if (materializedSource.uriString != resolvedSource.uriString) {
        return false
    }
    // The media key is only checked for presence; without one the clip cannot be matched against a
    // refresh reliably.
    val remoteMediaKey = clip.remoteMediaKey?.trim()?.ifEmpty { null } ?: return false
    // Dates are compared in the business zone. A clip with no captured date is assumed to be from
    // today, while a clip captured on the previous business day returns false.
    val today = now.atZone(LIFE_CAPSULE_BUSINESS_ZONE).toLocalDate()
    val clipDate = clip.capturedOnDate ?: today
    return clipDate == today
}

private fun refreshLifeCapsuleRemoteVideoSourceFromToday(
    context: Context,
    clip: LifeCapsuleClip,
    runtimeConfig: RuntimeConfig,
    now: Instant,
    expectedScope: LifeCapsuleCacheScope,
): LifeCapsuleResolvedVideoSource? {
    // runBlocking blocks the calling thread until today's clips arrive, which is why callers reach
    // this through the IO dispatcher wrapper. A failure is logged and gives null.
    val refreshedClips = runCatching {
        runBlocking {
            LifeFeaturesTransportRepository.fromContext(context)
                .getLifeCapsuleToday(expectedScope.toRequestScope())
                .lifeCapsule.clips
        }
    }.onFailure { error ->
        safeLifeCapsuleMediaWarn(
            message =
                "today clip refresh failed clipId=${clip.id} mediaKey=${clip.remoteMediaKey} " +
                    "message=${error.message.orEmpty()}",
        )
    }.getOrNull() ?: return null
    // Snapshots of today's clips are cached whether or not the current clip is found among them
    // below.
    LifeCapsuleRepository.fromContext(context).cacheTodayRemoteClipSnapshots(
        refreshedClips,
        expectedScope,
    )
    // No matching clip or no signed URL means there is nothing better to try.
    val refreshedClip = findTodayLifeCapsuleRemoteClip(clip, refreshedClips) ?: return null
    val signedUrl = refreshedClip.signedUrl?.trim()?.ifEmpty { null } ?: return null
    // An already expired signed URL would fail like the original, so it is refused with a warning.
    if (isLifeCapsuleSignedUrlExpired(refreshedClip.expiresAt, now)) {
        safeLifeCapsuleMediaWarn(
            message =
                "today clip refresh returned expired signed url clipId=${clip.id} " +
                    "mediaKey=${refreshedClip.mediaKey}",
        )
        return null
    }
    return LifeCapsuleResolvedVideoSource(
        uriString = signedUrl,
        headers = resolveLifeCapsuleRemoteMediaHeaders(signedUrl, runtimeConfig),
    )
}

private fun findTodayLifeCapsuleRemoteClip(
    clip: LifeCapsuleClip,
    todayClips: List<com.pelvania.mobile.records.LifeCapsuleClip>,
): com.pelvania.mobile.records.LifeCapsuleClip? {
    // Matching tries the remote clip id first, then the media key, and only then owner, date and
    // hour together.
    clip.remoteClipId?.trim()?.ifEmpty { null }?.let { remoteClipId ->
        todayClips.firstOrNull { it.id == remoteClipId }?.let { return it }
    }
    clip.remoteMediaKey?.trim()?.ifEmpty { null }?.let { remoteMediaKey ->
        todayClips.firstOrNull { it.mediaKey == remoteMediaKey }?.let { return it }
    }
    val ownerAccountId = clip.remoteOwnerAccountId?.trim()?.ifEmpty { null }
    val capturedOnDate = clip.capturedOnDate
    val slotHour = clip.slotHour ?: parseLifeCapsuleHourLabel(clip.postedAtLabel)
    // The fallback needs all three values. The date is compared as ISO yyyy-MM-dd text, because
    // the clip holds a LocalDate while the server clip holds a string.
    if (ownerAccountId != null && capturedOnDate != null && slotHour != null) {
        return todayClips.firstOrNull { todayClip ->
            todayClip.ownerAccountId == ownerAccountId &&
                todayClip.capsuleDate == capturedOnDate.toString() &&
                todayClip.slotHour == slotHour
        }
    }
    return null
}

internal fun materializeLifeCapsuleVideoSourceForPlayback(
    context: Context,
    videoSource: LifeCapsuleResolvedVideoSource,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
): LifeCapsuleResolvedVideoSource {
    // Only http and https sources are downloaded; local or content sources, and unparsable ones,
    // are returned unchanged.
    val uri = runCatching { Uri.parse(videoSource.uriString) }.getOrNull() ?: return videoSource
    val scheme = uri.scheme?.trim()?.lowercase().orEmpty()
    if (scheme != "http" && scheme != "https") {
        return videoSource
    }
    // If the download or validation fails, the original remote source is returned so the player
    // can still try to stream it with its headers.
    val cached = downloadLifeCapsuleRemoteMediaToCache(
        context = context,
        videoSource = videoSource,
        runtimeConfig = runtimeConfig,
    ) ?: return videoSource
    val localSource = LifeCapsuleResolvedVideoSource(
        uriString = Uri.fromFile(cached).toString(),
    )
    safeLifeCapsuleMediaDebug(
        message =
            "Playback source materialized uri=${localSource.uriString} " +
                "size=${cached.length()}",
    )
    return localSource
}

/**
 * @intent 解析云端记忆条卡片应播放的远端视频源。
 */
internal fun resolveLifeCapsuleRemoteVideoSource(
    clip: LifeCapsuleClip,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
): LifeCapsuleResolvedVideoSource? {
    // Without a media key, owner account id and public read endpoint, no object URL can be built.
    val mediaKey = clip.remoteMediaKey?.trim()?.ifEmpty { null } ?: return null
    val ownerAccountId = clip.remoteOwnerAccountId?.trim()?.ifEmpty { null } ?: return null
    val endpoint = runtimeConfig.mediaStoragePublicReadEndpoint.trim().ifEmpty { null } ?: return null
    // An empty bucket is allowed, and storageUrl then builds a path-style URL with no bucket
    // segment.
    val bucket = runtimeConfig.mediaStorageBucket.trim()
    // This key layout is also what looksLikeStorageObjectPath recognizes by its /accounts/ and
    // /media/ segments.
    val objectKey = "accounts/$ownerAccountId/media/$mediaKey"
    // The URL built here carries no signature despite the variable name; it points at the public
    // read endpoint.
    val signedUrl = storageUrl(
        endpoint = endpoint,
        bucket = bucket,
        objectKey = objectKey,
        forcePathStyle = runtimeConfig.mediaStorageForcePathStyle,
    ) ?: return null
    return LifeCapsuleResolvedVideoSource(
        uriString = signedUrl,
        headers = resolveLifeCapsuleRemoteMediaHeaders(signedUrl, runtimeConfig),
    )
}

/**
 * @intent 只返回尚未过期的云端签名播放地址。
 */
internal fun resolveLifeCapsuleFreshSignedVideoSource(
    clip: LifeCapsuleClip,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
    now: Instant = Instant.now(),
): LifeCapsuleResolvedVideoSource? {
    // A missing or blank signed URL means this step yields nothing.
    val signedUrl = clip.remoteSignedUrl?.trim()?.ifEmpty { null } ?: return null
    // Missing or unparsable expiry text counts as not expired, so such a URL is still returned.
    if (isLifeCapsuleSignedUrlExpired(clip.remoteSignedUrlExpiresAt, now)) {
        return null
    }
    return LifeCapsuleResolvedVideoSource(
        uriString = signedUrl,
        headers = resolveLifeCapsuleRemoteMediaHeaders(signedUrl, runtimeConfig),
    )
}

/**
 * @intent 有 `mediaKey` 与活跃会话时，走短期读取接口 `/media/reads/{mediaKey}`，以 Bearer 令牌鉴权。
 */
internal fun resolveLifeCapsuleAuthenticatedMediaProxySource(
    session: NativeAuthSessionSnapshot?,
    mediaKey: String?,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
): LifeCapsuleResolvedVideoSource? {
    // All three inputs must be non-blank, otherwise the proxy route is skipped.
    val nextMediaKey = mediaKey?.trim()?.ifEmpty { null } ?: return null
    val accessToken = session?.accessToken?.trim()?.ifEmpty { null } ?: return null
    // The trailing slash is stripped so the joined path never contains a double slash.
    val apiUrl = runtimeConfig.apiUrl.trim().trimEnd('/').ifEmpty { null } ?: return null
    // The key is encoded as a single path segment, so slashes become %2F; for example a/b c
    // becomes a%2Fb%20c.
    return LifeCapsuleResolvedVideoSource(
        uriString = "$apiUrl/media/reads/${percentEncode(nextMediaKey)}",
        headers = mapOf("Authorization" to "Bearer $accessToken"),
    )
}

private fun readLifeCapsuleAuthSession(
    context: Context,
): NativeAuthSessionSnapshot? {
    // The application context is preferred, falling back to the given context if reading it
    // throws.
    val appContext = runCatching { context.applicationContext }.getOrNull() ?: context
    val mirrorStore = runCatching {
        SessionMirrorStore.fromContext(appContext)
    }.getOrNull() ?: return null
    // Any failure building the store or reading the session is treated as signed out.
    return runCatching { NativeAuthSessionStore(mirrorStore).read() }.getOrNull()
}

internal fun resolveLifeCapsuleRemoteMediaHeaders(
    signedUrl: String,
    runtimeConfig: RuntimeConfig,
): Map<String, String> {
    // The only header this ever produces is Host; with no override it returns an empty map, and
    // the request keeps its natural Host.
    val hostHeader = resolveLifeCapsuleRemoteHostHeader(
        signedUrl = signedUrl,
        runtimeConfig = runtimeConfig,
    ) ?: return emptyMap()
    return mapOf("Host" to hostHeader)
}

internal fun resolveLifeCapsuleRemoteHostHeader(
    signedUrl: String,
    runtimeConfig: RuntimeConfig,
): String? {
    // The return inside ifEmpty exits the whole function for a blank URL, and a malformed URL also
    // gives null.
    val targetUrl = runCatching { URL(signedUrl.trim().ifEmpty { return null }) }.getOrNull() ?: return null
    // Short-lived read routes authenticate with a bearer token and get no Host override.
    if (looksLikeShortLivedMediaReadRoute(targetUrl)) {
        return null
    }
    val isDirectSignedStorageRead = looksLikeDirectSignedStorageRead(targetUrl)
    val isStorageObjectPath = looksLikeStorageObjectPath(targetUrl, runtimeConfig.mediaStorageBucket)
    val publicReadHostHeader =
        runtimeConfig.mediaStoragePublicReadHostHeader.trim().ifEmpty { null }
    // The configured public-read Host applies when the URL targets the public read endpoint
    // itself. It also applies when a signed or object-path URL is addressed to the API's
    // authority.
    if (
        publicReadHostHeader != null &&
        (
            matchesAuthority(targetUrl, runtimeConfig.mediaStoragePublicReadEndpoint.trim()) ||
                (isDirectSignedStorageRead || isStorageObjectPath) &&
                matchesAuthority(targetUrl, runtimeConfig.apiUrl.trim())
            )
    ) {
        return publicReadHostHeader
    }

    // Beyond that case, only presigned storage reads get a Host override.
    if (!isDirectSignedStorageRead) {
        return null
    }

    // The override comes from the TLS authority override for apiAuthorityHost, and is null when
    // that gives no host header value.
    val apiAuthorityHost = runtimeConfig.apiAuthorityHost.trim().ifEmpty { null } ?: return null
    return buildTlsAuthorityOverride(targetUrl, apiAuthorityHost)?.hostHeaderValue
}

private fun isLifeCapsuleSignedUrlExpired(
    expiresAt: String?,
    now: Instant,
): Boolean {
    val parsedExpiresAt = expiresAt?.trim()?.ifEmpty { null } ?: return false
    val instant = runCatching { Instant.parse(parsedExpiresAt) }.getOrNull() ?: return false
    // An expiry exactly equal to now already counts as expired.
    return !instant.isAfter(now)
}

private fun looksLikeDirectSignedStorageRead(targetUrl: URL): Boolean {
    val query = targetUrl.query?.trim().orEmpty()
    if (query.isEmpty()) {
        return false
    }
    // The presence of either presigned query parameter marks a direct signed storage read;
    // matching ignores case.
    return query.contains("X-Amz-Algorithm=", ignoreCase = true) ||
        query.contains("X-Amz-Signature=", ignoreCase = true)
}

private fun looksLikeShortLivedMediaReadRoute(targetUrl: URL): Boolean =
    targetUrl.path.trim().startsWith("/media/reads/")

private fun looksLikeStorageObjectPath(
    targetUrl: URL,
    bucket: String,
): Boolean {
    val path = targetUrl.path.trim()
    if (path.isEmpty()) {
        return false
    }
    val normalizedBucket = bucket.trim().trim('/').ifEmpty { null }
    // A path starting with the configured bucket, e.g. /clips/..., counts as an object path, with
    // slashes around the bucket name ignored.
    if (normalizedBucket != null && path.startsWith("/$normalizedBucket/")) {
        return true
    }
    // Without a bucket prefix, the account media layout used for object keys is still recognized.
    return path.contains("/accounts/") && path.contains("/media/")
}

private fun matchesAuthority(
    targetUrl: URL,
    endpoint: String,
): Boolean {
    // An endpoint that is not a valid URL never matches.
    val endpointUrl = runCatching { URL(endpoint.trim()) }.getOrNull() ?: return false
    return normalizedAuthority(targetUrl) == normalizedAuthority(endpointUrl)
}

/**
 * Builds the host, plus the port only when it is not the scheme's default. For example https on
 * 443 becomes just the host, http on 8080 becomes host:8080, and for other protocols the port is
 * always dropped.
 */
private fun normalizedAuthority(url: URL): String {
    val host = url.host.trim().lowercase()
    // An explicit port is used when present, otherwise the URL's default port.
    val effectivePort = url.port.takeIf { it >= 0 } ?: url.defaultPort
    val defaultPort = when (url.protocol.trim().lowercase()) {
        "https" -> 443
        "http" -> 80
        else -> effectivePort
    }
    return if (effectivePort > 0 && effectivePort != defaultPort) {
        "$host:$effectivePort"
    } else {
        host
    }
}

/**
 * @intent 从 `HH:mm` 形式的卡片标签里兜底解析小时。
 */
private fun parseLifeCapsuleHourLabel(label: String): Int? =
    label.split(":").takeIf { it.size == 2 }?.firstOrNull()?.toIntOrNull()
        ?.takeIf { it in 0..23 }

private fun safeLifeCapsuleMediaDebug(message: String) {
    // Passes the message lazily to the shared debug logger.
    lifeCapsuleDebugLog { message }
}

private fun safeLifeCapsuleMediaWarn(message: String) {
    // Passes the message lazily to the shared warning logger.
    lifeCapsuleWarnLog { message }
}

/**
 * @intent 把对象存储对象键拼成公开读取地址（虚拟主机风格或路径风格）。
 */
private fun storageUrl(
    endpoint: String,
    bucket: String,
    objectKey: String,
    forcePathStyle: Boolean,
): String? {
    // An endpoint that is not a valid URL yields null, which ends the last lookup step.
    val endpointUrl = runCatching { URL(endpoint) }.getOrNull() ?: return null
    val normalizedBucket = bucket.trim()
    // Each key segment is encoded separately, so the slashes between segments survive while other
    // reserved characters are escaped.
    val encodedObjectKey = objectKey.split('/')
        .joinToString(separator = "/") { segment -> encodePathSegment(segment) }

    return if (!forcePathStyle && normalizedBucket.isNotEmpty()) {
        val hostLabel = encodeHostLabel(normalizedBucket)
        // Only an explicit endpoint port is kept; the endpoint's path is dropped in virtual-host
        // style.
        val authority = endpointUrl.host + endpointUrl.port.takeIf { it >= 0 }?.let { ":$it" }.orEmpty()
        "${endpointUrl.protocol}://$hostLabel.$authority/$encodedObjectKey"
    } else {
        val path = buildList {
            if (normalizedBucket.isNotEmpty()) {
                add(encodePathSegment(normalizedBucket))
            }
            add(encodedObjectKey)
        }.joinToString(separator = "/")
        withPath(endpointUrl = endpointUrl, pathSuffix = path)
    }
}

private fun withPath(
    endpointUrl: URL,
    pathSuffix: String,
): String {
    // Unlike the virtual-host branch, this keeps the endpoint's own path as a prefix, e.g. base
    // /s3 plus clips/k gives /s3/clips/k.
    val authority = endpointUrl.host + endpointUrl.port.takeIf { it >= 0 }?.let { ":$it" }.orEmpty()
    val basePath = endpointUrl.path.trimEnd('/')
    val suffix = pathSuffix.trimStart('/')
    val mergedPath = when {
        basePath.isEmpty() || basePath == "/" -> "/$suffix"
        suffix.isEmpty() -> basePath
        else -> "$basePath/$suffix"
    }
    return "${endpointUrl.protocol}://$authority$mergedPath"
}

/**
 * Only spaces are changed to dashes; no other character is escaped in the host label.
 */
private fun encodeHostLabel(value: String): String =
    value.trim().replace(" ", "-")

/**
 * Path segments are trimmed before encoding, so surrounding spaces are lost rather than escaped.
 */
private fun encodePathSegment(value: String): String =
    percentEncode(value.trim())

private fun percentEncode(value: String): String {
    val bytes = value.toByteArray(StandardCharsets.UTF_8)
    // Capacity is the worst case of three output characters per input byte.
    val output = StringBuilder(bytes.size * 3)
    bytes.forEach { byte ->
        val char = byte.toInt().toChar()
        if (isUnreservedPathChar(char)) {
            output.append(char)
        } else {
            output.append('%')
            // Each escaped byte becomes % plus two uppercase hex digits, high nibble then low
            // nibble; a space becomes %20.
            output.append("0123456789ABCDEF"[byte.toInt() and 0xFF ushr 4])
            output.append("0123456789ABCDEF"[byte.toInt() and 0x0F])
        }
    }
    return output.toString()
}

/**
 * Letters, digits and -_.~ are the unreserved characters that percent-encoding leaves as is.
 */
private fun isUnreservedPathChar(char: Char): Boolean =
    char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' ||
        char == '-' || char == '_' || char == '.' || char == '~'

/**
 * @intent 把远端视频下载到 App 缓存目录，校验可播放后供本地文件播放；
 * 已有缓存先复用，缓存无效时强制重新下载一次。
 */
private fun downloadLifeCapsuleRemoteMediaToCache(
    context: Context,
    videoSource: LifeCapsuleResolvedVideoSource,
    runtimeConfig: RuntimeConfig,
    forceRefresh: Boolean = false,
): File? {
    val signedUrl = videoSource.uriString.trim().ifEmpty { return null }
    val targetUrl = runCatching { URL(signedUrl) }.getOrNull() ?: return null
    // The directory is created up front so the temp file can be written; mkdirs failing is not
    // checked here.
    val directory = File(context.cacheDir, LIFE_CAPSULE_REMOTE_MEDIA_CACHE_DIRECTORY).apply { mkdirs() }
    val hostHeaderOverride = videoSource.headers["Host"]?.trim()?.ifEmpty { null }
    // Both branches name the same file, the SHA-256 of the normalized URL identity and the Host
    // override joined by |, plus the path's extension. The lookup only confirms that a non-empty
    // copy already exists.
    val cacheFile = cachedLifeCapsuleRemoteMediaFile(
        context = context,
        signedUrl = signedUrl,
        remoteHostHeader = hostHeaderOverride,
    ) ?: File(
        directory,
        "${sha256Hex(listOf(normalizeRemoteMediaCacheIdentity(signedUrl) ?: signedUrl, hostHeaderOverride.orEmpty()).joinToString("|"))}.${inferLifeCapsuleMediaCacheExtension(targetUrl.path)}",
    )

    // A non-empty existing file is reused if its stamp matches the validated map; otherwise it is
    // inspected once, and it is deleted if it fails.
    if (!forceRefresh && cacheFile.exists() && cacheFile.length() > 0) {
        val cacheKey = cacheFile.absolutePath
        val stamp = cacheFile.validationStamp()
        if (lifeCapsuleValidatedCacheFiles[cacheKey] == stamp) {
            safeLifeCapsuleMediaDebug(message = "cache fast reuse path=$cacheKey size=${cacheFile.length()}")
            return cacheFile
        }
        val inspection = inspectLifeCapsuleCachedVideoFile(cacheFile)
        if (inspection.valid) {
            lifeCapsuleValidatedCacheFiles[cacheKey] = stamp
            safeLifeCapsuleMediaDebug(
                message =
                    "cache reuse path=${cacheFile.absolutePath} size=${cacheFile.length()} " +
                        "mime=${inspection.mimeType} durationMs=${inspection.durationMs} " +
                        "width=${inspection.width} height=${inspection.height}",
            )
            return cacheFile
        }
        safeLifeCapsuleMediaWarn(
            message =
                "cache invalidating path=${cacheFile.absolutePath} size=${cacheFile.length()} " +
                    "mime=${inspection.mimeType} durationMs=${inspection.durationMs} " +
                    "width=${inspection.width} height=${inspection.height} " +
                    "hasFrame=${inspection.hasFrame} reason=${inspection.failureMessage.orEmpty()}",
        )
        lifeCapsuleValidatedCacheFiles.remove(cacheKey)
        runCatching { cacheFile.delete() }
    }

    // A forced refresh discards any existing file so the download replaces it.
    if (forceRefresh && cacheFile.exists()) {
        lifeCapsuleValidatedCacheFiles.remove(cacheFile.absolutePath)
        runCatching { cacheFile.delete() }
    }

    // The temp file sits in the same directory as the cache file, so renameTo can usually move it
    // into place.
    val tempFile = cacheFile.buildRemoteLifeCapsuleMediaTempFile(directory)
    val client = buildLifeCapsuleMediaReadHttpClient(
        context = context,
        targetUrl = targetUrl,
        runtimeConfig = runtimeConfig,
        hostHeaderOverride = hostHeaderOverride,
    )
    val request = Request.Builder()
        .url(targetUrl)
        .apply {
            // The source headers are applied first, then Host is set again explicitly; the client
            // is also built with the same override.
            videoSource.headers.forEach { (name, value) -> header(name, value) }
            if (hostHeaderOverride != null) {
                header("Host", hostHeaderOverride)
            }
        }
        .get()
        .build()

    try {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                logLifeCapsuleMedia(
                    message = "download http_failure authority=${normalizedAuthority(targetUrl)} code=${response.code}",
                )
                tempFile.delete()
                return null
            }
            val body = response.body ?: run {
                tempFile.delete()
                return null
            }
            // copyTo returns the number of bytes copied, which is checked along with the file size
            // on disk.
            val copiedBytes = body.byteStream().use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // An empty body is not treated as a valid download.
            if (copiedBytes <= 0L || tempFile.length() <= 0L) {
                safeLifeCapsuleMediaWarn(
                    message =
                        "download empty body authority=${normalizedAuthority(targetUrl)} " +
                            "target=${cacheFile.name} copiedBytes=$copiedBytes " +
                            "reportedLength=${body.contentLength()} tempSize=${tempFile.length()}",
                )
                tempFile.delete()
                return null
            }
            safeLifeCapsuleMediaDebug(
                message =
                    "download success authority=${normalizedAuthority(targetUrl)} " +
                        "target=${cacheFile.name} copiedBytes=$copiedBytes tempSize=${tempFile.length()}",
            )
        }
    } catch (error: Exception) {
        // Any exception during the call or copy drops the temp file and gives null, so no partial
        // file is promoted.
        logLifeCapsuleMedia(
            message =
                "download exception authority=${normalizedAuthority(targetUrl)} " +
                    "message=${error.message.orEmpty()}",
        )
        tempFile.delete()
        return null
    }

    // Promotion can return a file that another download already completed instead of this temp
    // file.
    val promotedFile = tempFile.promoteRemoteLifeCapsuleMediaDownload(cacheFile) ?: return null
    val promotedInspection = inspectLifeCapsuleCachedVideoFile(promotedFile)
    if (promotedInspection.valid) {
        lifeCapsuleValidatedCacheFiles[promotedFile.absolutePath] = promotedFile.validationStamp()
        safeLifeCapsuleMediaDebug(
            message =
                "cache ready path=${promotedFile.absolutePath} size=${promotedFile.length()} " +
                    "mime=${promotedInspection.mimeType} durationMs=${promotedInspection.durationMs} " +
                    "width=${promotedInspection.width} height=${promotedInspection.height}",
        )
        return promotedFile
    }

    safeLifeCapsuleMediaWarn(
        message =
            "downloaded cache invalid path=${promotedFile.absolutePath} size=${promotedFile.length()} " +
                "mime=${promotedInspection.mimeType} durationMs=${promotedInspection.durationMs} " +
                "width=${promotedInspection.width} height=${promotedInspection.height} " +
                "hasFrame=${promotedInspection.hasFrame} reason=${promotedInspection.failureMessage.orEmpty()}",
    )
    lifeCapsuleValidatedCacheFiles.remove(promotedFile.absolutePath)
    promotedFile.runCatching { delete() }
    // One forced retry is allowed; the forced call returns null on a second invalid download, so
    // recursion stops after one level.
    return if (forceRefresh) {
        null
    } else {
        downloadLifeCapsuleRemoteMediaToCache(
            context = context,
            videoSource = videoSource,
            runtimeConfig = runtimeConfig,
            forceRefresh = true,
        )
    }
}

private fun cachedLifeCapsuleRemoteMediaFile(
    context: Context,
    signedUrl: String,
    remoteHostHeader: String?,
): File? {
    val normalizedSignedUrl = signedUrl.trim().ifEmpty { return null }
    val targetUrl = runCatching { URL(normalizedSignedUrl) }.getOrNull() ?: return null
    val directory = File(context.cacheDir, LIFE_CAPSULE_REMOTE_MEDIA_CACHE_DIRECTORY)
    // This must match the naming in downloadLifeCapsuleRemoteMediaToCache exactly, or existing
    // cache files would never be found.
    val cacheIdentity = normalizeRemoteMediaCacheIdentity(normalizedSignedUrl) ?: normalizedSignedUrl
    val keySource = listOf(cacheIdentity, remoteHostHeader.orEmpty()).joinToString("|")
    val fileName = "${sha256Hex(keySource)}.${inferLifeCapsuleMediaCacheExtension(targetUrl.path)}"
    val cacheFile = File(directory, fileName)
    // Missing or zero-length files are not returned as existing cache entries.
    if (!cacheFile.exists() || cacheFile.length() <= 0L) {
        return null
    }
    return cacheFile
}

/**
 * @intent 同拍媒体读取客户端：沿用 API 的 TLS 授权覆盖与调试 CA，并使用媒体专用超时。
 */
private fun buildLifeCapsuleMediaReadHttpClient(
    context: Context,
    targetUrl: URL,
    runtimeConfig: RuntimeConfig,
    hostHeaderOverride: String?,
): OkHttpClient =
    buildTlsCompatOkHttpClient(
        targetUrl,
        buildTlsAuthorityOverride(targetUrl, runtimeConfig.apiAuthorityHost),
        loadLifeCapsuleMediaDebugCaPem(context),
        true,
        hostHeaderOverride,
        LIFE_CAPSULE_MEDIA_READ_CONNECT_TIMEOUT_MS,
        LIFE_CAPSULE_MEDIA_READ_READ_TIMEOUT_MS,
        LIFE_CAPSULE_MEDIA_READ_WRITE_TIMEOUT_MS,
        LIFE_CAPSULE_MEDIA_READ_CALL_TIMEOUT_MS,
    )

/**
 * A missing asset is not an error; the client is then built with no extra CA.
 */
private fun loadLifeCapsuleMediaDebugCaPem(context: Context): ByteArray? =
    runCatching {
        context.assets.open(LIFE_CAPSULE_DEBUG_CA_ASSET).use { it.readBytes() }
    }.getOrNull()

/**
 * The extension comes from the last path segment and is lowercased, e.g. /x/clip.MP4 gives mp4.
 * With no extension it is empty, and the cache name ends in a bare dot.
 */
private fun inferLifeCapsuleMediaCacheExtension(path: String): String =
    path.substringAfterLast('/', "")
        .substringAfterLast('.', "")
        .trim()
        .lowercase()
        .ifEmpty { "" }

/**
 * The name combines the cache file name, the nanosecond clock and an attempt counter, so
 * concurrent downloads of the same clip get separate temp files.
 */
private fun File.buildRemoteLifeCapsuleMediaTempFile(cacheDirectory: File): File {
    var attempt = 0
    while (true) {
        val candidate = File(
            cacheDirectory,
            "$name.part-${System.nanoTime()}-$attempt",
        )
        if (!candidate.exists()) {
            return candidate
        }
        attempt += 1
    }
}

/**
 * Length and last-modified time together identify a validated file version; a rewrite changes at
 * least one in the usual case.
 */
private fun File.validationStamp(): LifeCapsuleValidatedCacheStamp =
    LifeCapsuleValidatedCacheStamp(
        length(),
        lastModified(),
    )

/**
 * @intent 以时长、宽高、MIME 与能否取到画面帧判断缓存视频是否可播放。
 */
private fun inspectLifeCapsuleCachedVideoFile(file: File): LifeCapsuleCachedVideoInspection {
    // A missing or empty file fails without opening a retriever.
    if (!file.exists() || file.length() <= 0L) {
        return LifeCapsuleCachedVideoInspection(
            valid = false,
            durationMs = null,
            width = null,
            height = null,
            mimeType = null,
            hasFrame = false,
            failureMessage = "missing_or_empty",
        )
    }

    // The retriever is released in finally whether inspection succeeds or throws.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        // Non-numeric or non-positive metadata values become null and make the file invalid.
        val durationMs = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        val width = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
        val height = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
        val mimeType = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // Frames are sampled at 0, a quarter and half of the duration. A 1000 ms clip gives 0,
        // 250,000 and 500,000 µs, a 100 ms clip skips the quarter point, and distinct drops
        // repeats such as a 1 ms clip giving 0 twice.
        val sampleTimesUs = buildList {
            add(0L)
            durationMs?.takeIf { it > 120L }?.let { add((it / 4L) * 1_000L) }
            durationMs?.takeIf { it > 0L }?.let { add((it / 2L) * 1_000L) }
        }.map { it.coerceAtLeast(0L) }.distinct()
        // Each sample time tries the closest sync frame, then the exact closest frame; one frame
        // found anywhere is enough.
        val hasFrame = sampleTimesUs.any { sampleTimeUs ->
            retriever.getFrameAtTime(
                sampleTimeUs,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) != null ||
                retriever.getFrameAtTime(
                    sampleTimeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                ) != null
        }
        // A missing MIME type is tolerated, but a present non-video type fails.
        val isVideoMime = mimeType == null || mimeType.startsWith("video/", ignoreCase = true)
        // Valid needs duration, both dimensions, at least one frame and an acceptable MIME type.
        val valid = durationMs != null && width != null && height != null && hasFrame && isVideoMime
        LifeCapsuleCachedVideoInspection(
            valid = valid,
            durationMs = durationMs,
            width = width,
            height = height,
            mimeType = mimeType,
            hasFrame = hasFrame,
            failureMessage = if (valid) null else "metadata_or_frame_missing",
        )
    } catch (error: Exception) {
        LifeCapsuleCachedVideoInspection(
            valid = false,
            durationMs = null,
            width = null,
            height = null,
            mimeType = null,
            hasFrame = false,
            failureMessage = error.message,
        )
    } finally {
        runCatching { retriever.release() }
    }
}

private fun File.promoteRemoteLifeCapsuleMediaDownload(cacheFile: File): File? {
    // An empty or missing temp file is discarded and nothing is promoted.
    if (!exists() || length() <= 0L) {
        delete()
        return null
    }
    cacheFile.parentFile?.mkdirs()
    // If another download already produced a non-empty cache file, that file wins and the temp
    // copy is dropped.
    if (cacheFile.exists() && cacheFile.length() > 0) {
        delete()
        return cacheFile
    }
    // Rename is tried first; if it fails but the target has meanwhile appeared, that target is
    // used.
    if (renameTo(cacheFile)) {
        return cacheFile
    }
    if (cacheFile.exists() && cacheFile.length() > 0) {
        delete()
        return cacheFile
    }

    // As a last resort the bytes are copied, and a failed or empty copy removes the partial
    // target.
    val promoted = runCatching {
        inputStream().use { input ->
            cacheFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        cacheFile.takeIf { it.exists() && it.length() > 0L }
    }.getOrNull()
    if (promoted == null) {
        cacheFile.delete()
    }
    // The temp file is deleted in every path that reaches here, whether or not the copy worked.
    delete()
    return promoted
}

/**
 * Gives 64 lowercase hex characters, two per digest byte.
 */
private fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

private fun logLifeCapsuleMedia(message: String) {
    lifeCapsuleInfoLog { message }
}

/**
 * Asset holding an optional PEM certificate that the media read client is given as an extra CA.
 */
private const val LIFE_CAPSULE_DEBUG_CA_ASSET: String = "pelvania_caddy_root_ca.pem"
