package com.pelvania.mobile.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.media.normalizeRemoteMediaCacheIdentity
import com.pelvania.mobile.memory.BoundedImageBitmapCache
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 24 * 1024 * 1024 = 25,165,824 bytes for all cached bitmaps.
 */
private val lifeScreenRemoteImageMemoryCache = BoundedImageBitmapCache(maxBytes = 24 * 1024 * 1024)

private val lifeScreenRemoteImageLoads = mutableMapOf<String, LifeScreenRemoteImageLoadEntry>()

private val lifeScreenRemoteImageLoadMutex = Mutex()

private val lifeScreenRemoteImageLoadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

internal fun handleLifeScreenImageResult(
  result: Result<JSONObject>,
  promptType: String,
  source: String,
  onReady: (LifeScreenPhotoDraft) -> Unit,
  onError: (String) -> Unit,
) {
  result.mapCatching { payload ->
    LifeScreenPhotoDraft.fromPickerPayload(
      payload = payload,
      source = source,
    ).copy(promptType = promptType)
  }.onSuccess(onReady)
    .onFailure { error ->
      onError(error.message?.trim().orEmpty().ifEmpty { "\u6682\u65f6\u6ca1\u80fd\u51c6\u5907\u597d\u8fd9\u5f20\u7167\u7247\u3002" })
    }

  result.exceptionOrNull()?.let { error ->
    val message = error.message?.trim().orEmpty()
    if (message.contains("cancel", ignoreCase = true)) return
    onError(message.ifEmpty { "\u6682\u65f6\u6ca1\u80fd\u51c6\u5907\u597d\u8fd9\u5f20\u7167\u7247\u3002" })
  }
}

internal suspend fun decodeImageBitmap(bytes: ByteArray): ImageBitmap {
  return withContext(Dispatchers.Default) {
    decodeSampledImageBitmap(bytes)
  }
}

@Composable
internal fun rememberLifeScreenRemoteImageConfig(scopeKey: String? = null): LifeScreenRemoteImageConfig {
  val context = LocalContext.current
  return remember(context, scopeKey) {
    val appContext = context.applicationContext
    // Each value is read inside runCatching, so a failed read leaves that field null instead of
    // throwing during composition.
    val authorityHost = runCatching {
      RuntimeConfigProvider()
        .read()
        .apiAuthorityHost
    }.getOrNull()
    val certificateBytes = runCatching {
      appContext.assets.open("pelvania_caddy_root_ca.pem").use { stream ->
        stream.readBytes()
      }
    }.getOrNull()
    val authorization = runCatching {
      NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
        .read()
        ?.accessToken
        ?.trim()
        ?.takeIf { token -> token.isNotEmpty() }
        ?.let { token -> "Bearer $token" }
    }.getOrNull()
    LifeScreenRemoteImageConfig(
      apiAuthorityHost = authorityHost,
      caddyRootCertificateBytes = certificateBytes,
      authorizationHeader = authorization,
      scopeKey = scopeKey?.trim()?.takeIf { value -> value.isNotEmpty() },
    )
  }
}

// The scope and the URL are joined with a NUL character so they cannot run into each other.
internal fun lifeScreenRemoteImageCacheKey(
  url: String,
  scopeKey: String?,
): String {
  val cleanScope = scopeKey?.trim()?.takeIf { value -> value.isNotEmpty() } ?: "unscoped"
  return "$cleanScope\u0000${url.trim()}"
}

// Concurrent requests for the same cache key share a single loader job and wait on its deferred.
internal suspend fun loadRemoteImageBitmap(
  url: String,
  config: LifeScreenRemoteImageConfig,
): ImageBitmap? {
  // A blank URL returns null before the cache is touched.
  val normalizedUrl = url.trim().takeIf { it.isNotEmpty() } ?: return null
  // The cache key uses the normalized media identity when there is one, else the trimmed URL; the
  // download still uses the trimmed URL.
  val content = normalizeRemoteMediaCacheIdentity(normalizedUrl)
  val cacheKey = lifeScreenRemoteImageCacheKey(
    url = content ?: normalizedUrl,
    scopeKey = config.scopeKey,
  )
  lifeScreenRemoteImageMemoryCache.get(cacheKey)?.let { cachedBitmap ->
    return cachedBitmap
  }

  val loadRequest = lifeScreenRemoteImageLoadMutex.withLock {
    // Check the cache again under the lock, because another loader may have stored this key
    // between the unlocked check and taking the mutex.
    lifeScreenRemoteImageMemoryCache.get(cacheKey)?.let { cachedBitmap ->
      return@withLock LifeScreenRemoteImageLoadRequest(cached = cachedBitmap)
    }
    // Join the load already running for this key; the waiter count is how the release step knows
    // when the last caller has left.
    lifeScreenRemoteImageLoads[cacheKey]?.let { existing ->
      existing.waiterCount += 1
      return@withLock LifeScreenRemoteImageLoadRequest(entry = existing)
    }
    val created = LifeScreenRemoteImageLoadEntry(
      deferred = CompletableDeferred(),
      waiterCount = 1,
    )
    lifeScreenRemoteImageLoads[cacheKey] = created
    // The loader runs in the shared IO scope, not the caller's, so one caller being cancelled does
    // not end a load others await. SupervisorJob keeps one failed load from cancelling the rest.
    created.loaderJob = lifeScreenRemoteImageLoadScope.launch {
      loadRemoteImageBitmapIntoEntry(
        cacheKey = cacheKey,
        normalizedUrl = normalizedUrl,
        config = config,
        entry = created,
      )
    }
    LifeScreenRemoteImageLoadRequest(entry = created)
  }
  loadRequest.cached?.let { cachedBitmap ->
    return cachedBitmap
  }

  val entry = loadRequest.entry ?: return null
  try {
    return entry.deferred.await()
  } finally {
    releaseRemoteImageWaiter(cacheKey = cacheKey, entry = entry)
  }
}
