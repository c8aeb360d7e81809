/*
 * Loads avatar bitmaps for Compose from inline data:image URLs or http(s) addresses, behind three
 * caches. The first is a bounded in-memory bitmap cache keyed by URL identity plus decode size.
 * The second is a disk cache of raw bytes named by a SHA-256 of the URL identity. The third is an
 * in-flight map, so concurrent requests for one key share a single load.
 * rememberNetworkAvatarImage and prefetchNetworkAvatarImage both go through loadSharedAvatarImage,
 * which checks memory, then disk, then joins or starts a load under a Mutex. Remote loads may move
 * stable profile-avatar paths onto the configured media or API endpoint, resolve one redirect by
 * hand, and then download.
 */
package com.pelvania.mobile.avatar

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.chat.resolveChatMediaRemoteHostHeader
import com.pelvania.mobile.media.normalizeRemoteMediaCacheIdentity
import com.pelvania.mobile.memory.BoundedImageBitmapCache
import com.pelvania.mobile.memory.ImageMemoryTrimMode
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

private const val AVATAR_LOG_TAG = "AvatarImage"

/**
 * Connect, read and whole-call limits used by both the redirect probe and the download.
 */
private const val AVATAR_CONNECT_TIMEOUT_MS = 10_000L
private const val AVATAR_READ_TIMEOUT_MS = 15_000L
private const val AVATAR_CALL_TIMEOUT_MS = 20_000L
private const val AVATAR_CACHE_DIRECTORY_NAME = "chat-avatar-cache"
/**
 * Default bound on the decoded image's longer side; every entry point clamps it to 128..2048
 * first.
 */
private const val AVATAR_DEFAULT_MAX_DIMENSION_PX = 768
private const val AVATAR_MEMORY_CACHE_MAX_BYTES = 12 * 1024 * 1024

/**
 * One process-wide cache shared by every composable, prefetch and loader call.
 */
private val avatarImageMemoryCache = BoundedImageBitmapCache(AVATAR_MEMORY_CACHE_MAX_BYTES)
/**
 * In-flight loads keyed like the memory cache; read and written only while holding
 * avatarImageLoadMutex, and an entry is removed when its load finishes or throws.
 */
private val avatarImageLoads = mutableMapOf<String, CompletableDeferred<ImageBitmap?>>()
private val avatarImageLoadMutex = Mutex()

/**
 * 去掉头像 URL 首尾空白，空串视为没有头像。
 */
internal fun normalizeAvatarUrl(avatarUrl: String?): String? = avatarUrl?.trim()?.takeIf { it.isNotEmpty() }

/**
 * 新头像 URL 为空时，沿用上一份可用的头像 URL。
 */
internal fun resolveStickyAvatarUrl(
    previousAvatarUrl: String?,
    nextAvatarUrl: String?,
): String? = normalizeAvatarUrl(nextAvatarUrl) ?: normalizeAvatarUrl(previousAvatarUrl)
/**
 * Returns null unless the path looks like a stable profile-avatar route. Otherwise it keeps the
 * target's path, query and fragment but takes protocol, host and port from the media public-read
 * endpoint, falling back to apiUrl. The endpoint's own path is dropped. An endpoint without an
 * explicit port gives port -1, which the URL constructor treats as the protocol default.
 */
internal fun rebaseStableProfileAvatarUrl(
    targetUrl: URL,
    runtimeConfig: RuntimeConfig,
): String? {
    if (!looksLikeStableProfileAvatarRoute(targetUrl)) {
        return null
    }

    // A blank media endpoint falls through to apiUrl; if both are null or blank there is nothing
    // to rebase onto.
    val rebasedAuthority = normalizeAvatarUrl(runtimeConfig.mediaStoragePublicReadEndpoint)
        ?: normalizeAvatarUrl(runtimeConfig.apiUrl)
        ?: return null
    // An unparsable endpoint yields null, so the caller keeps the original URL.
    val rebasedAuthorityUrl = runCatching { URL(rebasedAuthority) }.getOrNull() ?: return null
    val path = buildString {
        append(targetUrl.path)
        // Blank query or fragment parts are skipped so the result never ends in a bare '?' or '#'.
        targetUrl.query?.trim()?.takeIf { it.isNotEmpty() }?.let {
            append('?')
            append(it)
        }
        targetUrl.ref?.trim()?.takeIf { it.isNotEmpty() }?.let {
            append('#')
            append(it)
        }
    }
    return URL(
        rebasedAuthorityUrl.protocol,
        rebasedAuthorityUrl.host,
        rebasedAuthorityUrl.port,
        path,
    ).toString()
}

/**
 * Starts from the synchronous memory-cache hit so an already cached avatar shows on the first
 * frame. It then loads through loadSharedAvatarImage. produceState restarts whenever the URL,
 * decode size, context, surface flag or initial cached image changes.
 */
@Composable
fun rememberNetworkAvatarImage(
    avatarUrl: String?,
    maxDimensionPx: Int = AVATAR_DEFAULT_MAX_DIMENSION_PX,
): State<ImageBitmap?> {
    val context = LocalContext.current.applicationContext
    val appSurfaceActive = LocalMobileSurfaceActive.current
    // While the app surface is inactive the URL is treated as absent, so no lookup or load happens
    // for it.
    val normalizedAvatarUrl = normalizeAvatarUrl(avatarUrl).takeIf { appSurfaceActive }
    val normalizedDecodeMaxDimension = normalizeAvatarDecodeMaxDimension(maxDimensionPx)
    val cachedImage = cachedAvatarImage(
        avatarUrl = normalizedAvatarUrl,
        maxDimensionPx = normalizedDecodeMaxDimension,
    )
    return produceState<ImageBitmap?>(
        cachedImage,
        context,
        normalizedAvatarUrl,
        appSurfaceActive,
        normalizedDecodeMaxDimension,
    ) {
        // Clearing the value while inactive drops this state's bitmap reference until the surface
        // becomes active again.
        if (!appSurfaceActive) {
            value = null
            return@produceState
        }
        value = normalizedAvatarUrl?.let {
            loadSharedAvatarImage(
                context = context,
                avatarUrl = it,
                maxDimensionPx = normalizedDecodeMaxDimension,
            )
        }
    }
}

/**
 * Lookup order is memory, then disk, then a deduplicated load. Only the caller that creates the
 * deferred downloads; later callers with the same key await it and get the same bitmap or null.
 */
internal suspend fun loadSharedAvatarImage(
    context: Context,
    avatarUrl: String?,
    maxDimensionPx: Int = AVATAR_DEFAULT_MAX_DIMENSION_PX,
): ImageBitmap? {
    val normalizedAvatarUrl = normalizeAvatarUrl(avatarUrl) ?: return null
    val normalizedDecodeMaxDimension = normalizeAvatarDecodeMaxDimension(maxDimensionPx)
    val cacheKey = avatarImageRequestKey(
        avatarUrl = normalizedAvatarUrl,
        maxDimensionPx = normalizedDecodeMaxDimension,
    )
    cachedAvatarImage(
        avatarUrl = normalizedAvatarUrl,
        maxDimensionPx = normalizedDecodeMaxDimension,
    )?.let { return it }
    // A disk hit is promoted into memory so later calls skip file decoding.
    loadCachedAvatarBitmap(
        context = context,
        avatarUrl = normalizedAvatarUrl,
        maxDimensionPx = normalizedDecodeMaxDimension,
    )?.let {
        avatarImageMemoryCache.put(cacheKey, it)
        return it
    }

    // Memory is checked again under the lock because another caller may have finished a load
    // between the first lookup and acquiring the lock.
    val loadRequest = avatarImageLoadMutex.withLock {
        avatarImageMemoryCache.get(cacheKey)?.let {
            return@withLock AvatarLoadRequest(cachedImage = it)
        }
        val existingLoad = avatarImageLoads[cacheKey]
        if (existingLoad != null) {
            AvatarLoadRequest(deferred = existingLoad)
        } else {
            val newLoad = CompletableDeferred<ImageBitmap?>()
            avatarImageLoads[cacheKey] = newLoad
            AvatarLoadRequest(
                deferred = newLoad,
                shouldLoad = true,
            )
        }
    }
    loadRequest.cachedImage?.let { return it }
    val deferred = loadRequest.deferred ?: return null
    if (!loadRequest.shouldLoad) {
        return deferred.await()
    }

    // On any throwable, including cancellation, the entry is removed under NonCancellable so even
    // a cancelled caller clears the map. Waiters are then completed with null and the error is
    // rethrown to this caller. Without the removal, later callers would keep joining a finished
    // deferred.
    val loadedImage = try {
        loadAvatarImage(
            context = context,
            avatarUrl = normalizedAvatarUrl,
            maxDimensionPx = normalizedDecodeMaxDimension,
        )?.also {
            // A null result is not cached, so a later call retries the load.
            avatarImageMemoryCache.put(cacheKey, it)
        }
    } catch (error: Throwable) {
        withContext(NonCancellable) {
            avatarImageLoadMutex.withLock {
                avatarImageLoads.remove(cacheKey)
            }
        }
        deferred.complete(null)
        throw error
    }
    // The entry is removed before completing the deferred; a caller arriving afterwards finds the
    // memory-cache entry, or starts a fresh load if the result was null.
    avatarImageLoadMutex.withLock {
        avatarImageLoads.remove(cacheKey)
    }
    deferred.complete(loadedImage)
    return deferred.await()
}

/**
 * Warms the memory and disk caches and discards the bitmap; the decode size is clamped inside
 * loadSharedAvatarImage.
 */
internal suspend fun prefetchNetworkAvatarImage(
    context: Context,
    avatarUrl: String?,
    maxDimensionPx: Int = AVATAR_DEFAULT_MAX_DIMENSION_PX,
) {
    val normalizedAvatarUrl = normalizeAvatarUrl(avatarUrl) ?: return
    loadSharedAvatarImage(
        context = context,
        avatarUrl = normalizedAvatarUrl,
        maxDimensionPx = maxDimensionPx,
    )
}

/**
 * Memory-only lookup without the lock, cheap enough to run during composition.
 */
private fun cachedAvatarImage(
    avatarUrl: String?,
    maxDimensionPx: Int,
): ImageBitmap? {
    val normalizedAvatarUrl = normalizeAvatarUrl(avatarUrl) ?: return null
    val cacheKey = avatarImageRequestKey(
        avatarUrl = normalizedAvatarUrl,
        maxDimensionPx = normalizeAvatarDecodeMaxDimension(maxDimensionPx),
    )
    return avatarImageMemoryCache.get(cacheKey)
}

internal fun trimAvatarImageMemoryCache(mode: ImageMemoryTrimMode): Long =
    avatarImageMemoryCache.trim(mode)

/**
 * The data:image/ prefix is matched case-insensitively; everything else goes to the remote path,
 * which rejects any scheme other than http or https.
 */
private suspend fun loadAvatarImage(
    context: Context,
    avatarUrl: String,
    maxDimensionPx: Int,
): ImageBitmap? = if (avatarUrl.startsWith("data:image/", ignoreCase = true)) {
    loadInlineAvatarImage(
        avatarUrl = avatarUrl,
        maxDimensionPx = maxDimensionPx,
    )
} else {
    loadRemoteAvatarImage(
        context = context,
        avatarUrl = avatarUrl,
        maxDimensionPx = maxDimensionPx,
    )
}

/**
 * Runs on Dispatchers.Default because decoding is CPU work. The payload is everything after the
 * first "base64,"; a missing marker or blank payload gives null, and Base64 or decode errors
 * become null through runCatching. Inline images never reach the disk cache.
 */
private suspend fun loadInlineAvatarImage(
    avatarUrl: String,
    maxDimensionPx: Int,
): ImageBitmap? = withContext(Dispatchers.Default) {
    runCatching {
        val base64Payload = avatarUrl.substringAfter("base64,", missingDelimiterValue = "")
        if (base64Payload.isBlank()) {
            null
        } else {
            decodeSampledAvatarBitmap(
                bytes = Base64.decode(base64Payload, Base64.DEFAULT),
                maxDimensionPx = maxDimensionPx,
            )
        }
    }.getOrNull()
}

/**
 * Reads the runtime config once per load and hands the same snapshot to URL resolution and
 * download. Any null step ends the load with null.
 */
private suspend fun loadRemoteAvatarImage(
    context: Context,
    avatarUrl: String,
    maxDimensionPx: Int,
): ImageBitmap? {
    val runtimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read()
    val remoteRef = resolveAvatarRemoteRef(
        context = context,
        avatarUrl = avatarUrl,
        runtimeConfig = runtimeConfig,
    ) ?: return null
    val bytes = downloadRemoteAvatarBytes(
        context = context,
        cacheKeyUrl = avatarUrl,
        remoteRef = remoteRef,
        runtimeConfig = runtimeConfig,
    ) ?: return null
    return decodeSampledAvatarBitmap(
        bytes = bytes,
        maxDimensionPx = maxDimensionPx,
    )
}

private suspend fun resolveAvatarRemoteRef(
    context: Context,
    avatarUrl: String?,
    runtimeConfig: RuntimeConfig,
): AvatarRemoteRef? {
    val normalizedAvatarUrl = normalizeAvatarUrl(avatarUrl) ?: return null
    val targetUrl = runCatching { URL(normalizedAvatarUrl) }.getOrNull() ?: return null
    // Schemes other than http and https are rejected, after a successful parse.
    if (!targetUrl.protocol.equals("http", ignoreCase = true) &&
        !targetUrl.protocol.equals("https", ignoreCase = true)
    ) {
        return null
    }
    // A rebased URL that fails to parse falls back to the original target.
    val rebasedStableAvatarUrl = rebaseStableProfileAvatarUrl(
        targetUrl = targetUrl,
        runtimeConfig = runtimeConfig,
    )?.let { runCatching { URL(it) }.getOrNull() }
    val resolvedTargetUrl = rebasedStableAvatarUrl ?: targetUrl
    // 稳定头像路由会跳转到真实对象地址；这里先显式解析跳转目标，并按目标地址重新计算主机头。
    if (looksLikeStableProfileAvatarRoute(resolvedTargetUrl)) {
        val redirectedUrl = resolveAvatarRedirectUrl(
            context = context,
            avatarUrl = resolvedTargetUrl,
            runtimeConfig = runtimeConfig,
        )?.takeIf { it.isNotBlank() }
        if (redirectedUrl != null) {
            return AvatarRemoteRef(
                url = redirectedUrl,
                hostHeader = resolveChatMediaRemoteHostHeader(redirectedUrl, runtimeConfig),
            )
        }
    }
    // Used when the path is not a stable route or the redirect probe gave nothing.
    val startingUrl = resolvedTargetUrl.toString()
    return AvatarRemoteRef(
        url = startingUrl,
        hostHeader = resolveChatMediaRemoteHostHeader(startingUrl, runtimeConfig),
    )
}

/**
 * Follows no redirects so the Location header can be read directly. Any non-redirect response
 * yields null. A relative Location is resolved against avatarUrl, so a relative path becomes an
 * absolute URL on the same host. Network errors are logged and turn into null.
 */
private suspend fun resolveAvatarRedirectUrl(
    context: Context,
    avatarUrl: URL,
    runtimeConfig: RuntimeConfig,
): String? = withContext(Dispatchers.IO) {
    val apiAuthorityHost = runtimeConfig.apiAuthorityHost
    val authorityOverride = buildTlsAuthorityOverride(avatarUrl, apiAuthorityHost)
    val client = buildTlsCompatOkHttpClient(
        url = avatarUrl,
        authorityOverride = authorityOverride,
        debugCaPem = loadAvatarDebugCaPem(context),
        connectTimeoutMs = AVATAR_CONNECT_TIMEOUT_MS,
        readTimeoutMs = AVATAR_READ_TIMEOUT_MS,
        callTimeoutMs = AVATAR_CALL_TIMEOUT_MS,
    ).newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    val request = Request.Builder()
        .url(avatarUrl)
        .header("accept", "image/*")
        .get()
        .build()
    runCatching {
        client.newCall(request).execute().use { response ->
            if (!response.isRedirect) {
                return@use null
            }
            response.header("Location")?.trim()?.takeIf { it.isNotEmpty() }?.let { location ->
                URL(avatarUrl, location).toString()
            }
        }
    }.onFailure { error ->
        logAvatar(
            "redirect_resolve_failed authority=${avatarUrl.authority} message=${error.message}",
        )
    }.getOrNull()
}

/**
 * The disk cache is written under cacheKeyUrl, the caller's original URL, not the redirected one,
 * so loadCachedAvatarBitmap finds it by the same key next time. Non-2xx responses log the status
 * code and return null. Exceptions are logged, and a missing body gives null. Only successfully
 * read bytes are cached.
 */
private suspend fun downloadRemoteAvatarBytes(
    context: Context,
    cacheKeyUrl: String,
    remoteRef: AvatarRemoteRef,
    runtimeConfig: RuntimeConfig,
): ByteArray? = withContext(Dispatchers.IO) {
    val normalizedCacheKeyUrl = normalizeAvatarUrl(cacheKeyUrl) ?: return@withContext null
    val requestUrl = normalizeAvatarUrl(remoteRef.url) ?: return@withContext null
    val targetUrl = runCatching { URL(requestUrl) }.getOrNull() ?: return@withContext null
    // 按 authority 覆盖建立 TLS 连接，有主机头时一并带上。
    val authorityOverride = buildTlsAuthorityOverride(targetUrl, runtimeConfig.apiAuthorityHost)
    val request = Request.Builder()
        .url(targetUrl)
        .apply {
            // The Host header is added only when non-blank; the same value is also given to the
            // client as hostHeaderOverride.
            remoteRef.hostHeader?.trim()?.takeIf { it.isNotEmpty() }?.let { httpHost ->
                header("Host", httpHost)
            }
        }
        .header("accept", "image/*")
        .get()
        .build()
    val client = buildTlsCompatOkHttpClient(
        url = targetUrl,
        authorityOverride = authorityOverride,
        debugCaPem = loadAvatarDebugCaPem(context),
        hostHeaderOverride = remoteRef.hostHeader,
        connectTimeoutMs = AVATAR_CONNECT_TIMEOUT_MS,
        readTimeoutMs = AVATAR_READ_TIMEOUT_MS,
        callTimeoutMs = AVATAR_CALL_TIMEOUT_MS,
    )
    runCatching {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                logAvatar(
                    "download_failed authority=${targetUrl.authority} hostHeader=${remoteRef.hostHeader.orEmpty()} code=${response.code}",
                )
                return@use null
            }
            response.body?.bytes()
        }
    }.onFailure { error ->
        logAvatar(
            "download_exception authority=${targetUrl.authority} hostHeader=${remoteRef.hostHeader.orEmpty()} message=${error.message}",
        )
    }.getOrNull()?.also { bytes ->
        cacheAvatarBytes(
            context = context,
            avatarUrl = normalizedCacheKeyUrl,
            bytes = bytes,
        )
    }
}
/**
 * A missing or zero-length file counts as a miss. On a hit the file's modification time is
 * refreshed before decoding, and a decode failure gives null so the caller falls back to the
 * network.
 */
private suspend fun loadCachedAvatarBitmap(
    context: Context,
    avatarUrl: String,
    maxDimensionPx: Int,
): ImageBitmap? = withContext(Dispatchers.IO) {
    val cacheFile = cachedAvatarFile(
        context = context,
        avatarUrl = avatarUrl,
    ) ?: return@withContext null
    if (!cacheFile.exists() || cacheFile.length() <= 0L) {
        return@withContext null
    }
    cacheFile.setLastModified(System.currentTimeMillis())
    runCatching {
        decodeSampledAvatarBitmapFromFile(
            localFilePath = cacheFile.absolutePath,
            maxDimensionPx = maxDimensionPx,
        )
    }.getOrNull()
}
/**
 * Writes to a sibling ".part" file and then renames it, so the final name never holds a
 * half-written image. Empty input is skipped, and a write failure returns at once. If the old file
 * cannot be deleted, the new bytes are dropped and the old file stays.
 */
private fun cacheAvatarBytes(
    context: Context,
    avatarUrl: String,
    bytes: ByteArray,
) {
    if (bytes.isEmpty()) {
        return
    }
    val cacheFile = cachedAvatarFile(
        context = context,
        avatarUrl = avatarUrl,
    ) ?: return
    val tempFile = File(cacheFile.parentFile, "${cacheFile.name}.part")
    runCatching {
        tempFile.outputStream().use { output -> output.write(bytes) }
    }.onFailure {
        return
    }
    runCatching {
        if (cacheFile.exists() && !cacheFile.delete()) {
            tempFile.delete()
        } else if (!tempFile.renameTo(cacheFile)) {
            tempFile.delete()
        }
    }
}

/**
 * Creates the cache directory on every call. The name is 64 lowercase hex characters of SHA-256
 * over the normalized media identity, or over the trimmed URL when no identity is derived, plus
 * ".img".
 */
private fun cachedAvatarFile(
    context: Context,
    avatarUrl: String,
): File? {
    val normalizedAvatarUrl = normalizeAvatarUrl(avatarUrl) ?: return null
    val cacheDirectory = File(context.cacheDir, AVATAR_CACHE_DIRECTORY_NAME).apply { mkdirs() }
    val cacheIdentity = normalizeRemoteMediaCacheIdentity(normalizedAvatarUrl)
        ?: normalizedAvatarUrl
    return File(cacheDirectory, "${avatarSha256Hex(cacheIdentity)}.img")
}

/**
 * Re-read from assets on every request and passed to the client builder as debugCaPem; a missing
 * asset gives null.
 */
private fun loadAvatarDebugCaPem(context: Context): ByteArray? = runCatching {
    context.assets.open("pelvania_caddy_root_ca.pem").use { input ->
        input.readBytes()
    }
}.getOrNull()

/**
 * Trailing slashes are trimmed before the substring test. A path such as
 * "/x/media/profile-avatars/u1.png" matches, but "/media/profile-avatars/" alone becomes
 * "/media/profile-avatars" and does not.
 */
internal fun looksLikeStableProfileAvatarRoute(targetUrl: URL): Boolean {
    val normalizedPath = targetUrl.path.trim().trimEnd('/')
    return normalizedPath.contains("/media/profile-avatars/")
}

/**
 * The key is identity plus clamped size, for example "<identity>#768". Requests for 50 and 128 px
 * share "<identity>#128", because 50 is clamped up.
 */
private fun avatarImageRequestKey(
    avatarUrl: String,
    maxDimensionPx: Int,
): String = "${normalizeRemoteMediaCacheIdentity(avatarUrl) ?: avatarUrl.trim()}#${normalizeAvatarDecodeMaxDimension(maxDimensionPx)}"

/**
 * For example 50 becomes 128, 768 stays 768, and 4096 becomes 2048.
 */
private fun normalizeAvatarDecodeMaxDimension(maxDimensionPx: Int): Int = maxDimensionPx.coerceIn(128, 2048)

/**
 * The first pass reads only bounds, without allocating pixels. Non-image bytes report non-positive
 * bounds and give null. The second pass decodes with power-of-two subsampling. OutOfMemoryError
 * and exceptions give null instead of propagating.
 */
private fun decodeSampledAvatarBitmap(
    bytes: ByteArray,
    maxDimensionPx: Int,
): ImageBitmap? {
    return try {
    val boundsOptions = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)
    if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
        return null
    }
    val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = avatarBitmapSampleSize(
            width = boundsOptions.outWidth,
            height = boundsOptions.outHeight,
            maxDimensionPx = maxDimensionPx,
        )
    }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)?.asImageBitmap()
} catch (error: OutOfMemoryError) {
    null
} catch (error: Exception) {
    null
}
}

/**
 * Same two-pass decode as decodeSampledAvatarBitmap, reading from a file path instead of a byte
 * array.
 */
private fun decodeSampledAvatarBitmapFromFile(
    localFilePath: String,
    maxDimensionPx: Int,
): ImageBitmap? {
    return try {
    val boundsOptions = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeFile(localFilePath, boundsOptions)
    if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
        return null
    }
    val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = avatarBitmapSampleSize(
            width = boundsOptions.outWidth,
            height = boundsOptions.outHeight,
            maxDimensionPx = maxDimensionPx,
        )
    }
    BitmapFactory.decodeFile(localFilePath, decodeOptions)?.asImageBitmap()
} catch (error: OutOfMemoryError) {
    null
} catch (error: Exception) {
    null
}
}

/**
 * Halves both sides until neither exceeds the clamped target. For 3000x2000 at 768: 1500x1000 with
 * size 2, then 750x500 with size 4, so it returns 4. Sizes of zero or less are treated as 1, which
 * gives 1.
 */
private fun avatarBitmapSampleSize(
    width: Int,
    height: Int,
    maxDimensionPx: Int,
): Int {
    val targetMax = normalizeAvatarDecodeMaxDimension(maxDimensionPx)
    var sampleSize = 1
    var currentWidth = width.coerceAtLeast(1)
    var currentHeight = height.coerceAtLeast(1)
    while (currentWidth > targetMax || currentHeight > targetMax) {
        sampleSize *= 2
        currentWidth /= 2
        currentHeight /= 2
    }
    return sampleSize.coerceAtLeast(1)
}

/**
 * Each byte is formatted as two lowercase hex digits, giving 64 characters with no separators.
 */
private fun avatarSha256Hex(value: String): String {
    val digestBytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return digestBytes.joinToString(separator = "") { "%02x".format(it) }
}

/**
 * runCatching keeps any failure from Log.d, such as Log being unavailable off-device, out of the
 * loading path.
 */
private fun logAvatar(message: String) {
    runCatching {
        Log.d(AVATAR_LOG_TAG, message)
    }
}
