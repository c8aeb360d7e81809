package com.pelvania.mobile.records

import androidx.compose.ui.graphics.ImageBitmap
import com.pelvania.mobile.memory.BoundedImageBitmapCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Loading and release logic for remote Life Screen images: fetching and
// decoding an image into a shared entry, and dropping a waiter while
// cancelling the load when nobody is left to use it. The shared cache, the
// in-flight load map and its mutex are declared here.
//
// Members used here but declared elsewhere in the file:
//   private suspend fun downloadLifeScreenRemoteImageBytes(url: String, config: LifeScreenRemoteImageConfig): ByteArray?
//   fun decodeSampledImageBitmap(bytes: ByteArray, <one Int parameter with a default value>): ImageBitmap?
private const val LIFE_SCREEN_REMOTE_IMAGE_MEMORY_CACHE_BYTES = 24 * 1024 * 1024
private val lifeScreenRemoteImageMemoryCache = BoundedImageBitmapCache(
    LIFE_SCREEN_REMOTE_IMAGE_MEMORY_CACHE_BYTES
)
private val lifeScreenRemoteImageLoads = linkedMapOf<String, LifeScreenRemoteImageLoadEntry>()
private val lifeScreenRemoteImageLoadMutex = Mutex()

internal suspend fun loadRemoteImageBitmapIntoEntry(
    cacheKey: String,
    normalizedUrl: String,
    config: LifeScreenRemoteImageConfig,
    entry: LifeScreenRemoteImageLoadEntry
) {
    var loadedImage: ImageBitmap? = null
    try {
        loadedImage = withContext(Dispatchers.IO) {
            downloadLifeScreenRemoteImageBytes(normalizedUrl, config)
                ?.let { bytes -> decodeSampledImageBitmap(bytes) }
        }
    } catch (error: CancellationException) {
        // The coroutine is already cancelled, so cleanup runs under NonCancellable. Otherwise
        // withLock would throw before the entry is removed.
        withContext(NonCancellable) {
            lifeScreenRemoteImageLoadMutex.withLock {
                // Identity check: release or a newer load may have replaced or removed this key,
                // so only the entry still registered is removed and cancelled.
                if (lifeScreenRemoteImageLoads[cacheKey] === entry) {
                    lifeScreenRemoteImageLoads.remove(cacheKey)
                    entry.deferred.cancel(error)
                }
            }
        }
        return
    } catch (error: Exception) {
        // Any other failure completes waiters with null instead of throwing.
        loadedImage = null
    }

    withContext(NonCancellable) {
        lifeScreenRemoteImageLoadMutex.withLock {
            // Complete and cache only if this entry is still registered. A cancelled or replaced
            // entry must not overwrite the cache or map.
            if (lifeScreenRemoteImageLoads[cacheKey] === entry) {
                lifeScreenRemoteImageLoads.remove(cacheKey)
                loadedImage?.let { lifeScreenRemoteImageMemoryCache.put(cacheKey, it) }
                @Suppress("UNCHECKED_CAST")
                (entry.deferred as CompletableDeferred<ImageBitmap?>).complete(loadedImage)
            }
        }
    }
}

internal suspend fun releaseRemoteImageWaiter(cacheKey: String, entry: LifeScreenRemoteImageLoadEntry) {
    lifeScreenRemoteImageLoadMutex.withLock {
        // Clamped so a repeated release cannot drive the count negative.
        entry.waiterCount = (entry.waiterCount - 1).coerceAtLeast(0)
        // A finished load is kept. Only an unfinished load with no waiters is cancelled.
        if (entry.waiterCount == 0 && !entry.deferred.isCompleted) {
            if (lifeScreenRemoteImageLoads[cacheKey] === entry) {
                lifeScreenRemoteImageLoads.remove(cacheKey)
            }
            entry.loaderJob?.cancel()
            entry.deferred.cancel(CancellationException("No active Life Screen image consumers."))
        }
    }
}
