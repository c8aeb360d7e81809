/*
 * Decodes single frames from sprite-sheet resources, keeping one region decoder per resource id
 * and stamping each decoded frame with the generation that was current when its decoder was
 * opened. decodeFrame gets or opens a decoder through decoderEntry and decodes under that
 * decoder's mutex. It returns the frame only if the decoder is still installed and current.
 * putFrameIfCurrent then stores the frame in HomeHeroSpriteFrameCache under the same check.
 * clearFor and clearAll bump generations, mark decoders closed and pass them to scheduleRecycle,
 * so work started before a clear can no longer be returned or stored.
 */
package com.pelvania.mobile.home

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object HomeHeroSpriteDecoderCache {
    /**
     * Guards decoders, generationState and the shared frame cache as one unit. It is not held
     * while a decoder is opened or a region is decoded.
     */
    private val stateLock = Any()
    private val decoders = mutableMapOf<Int, DecoderEntry>()
    private val generationState = HomeHeroSpriteDecoderGenerationState()
    /**
     * SupervisorJob keeps one failed recycle job from cancelling the others.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun decodeFrame(
        resources: Resources,
        resId: Int,
        targetDimensionPx: Int,
        frameIndex: Int,
    ): HomeHeroDecodedSpriteFrame? {
        currentCoroutineContext().ensureActive()
        val entry = decoderEntry(resources, resId) ?: return null
        // Decodes are serialized per decoder. scheduleRecycle takes the same mutex, so a decoder
        // is not recycled in the middle of a decode.
        val decodedFrame = entry.decodeMutex.withLock {
            currentCoroutineContext().ensureActive()
            // clearFor or clearAll may have set closed under stateLock after decoderEntry returned
            // this entry.
            if (entry.closed) return@withLock null
            // getFrame has already evicted a stale hit, so any frame found here is tagged with the
            // entry's generation.
            getFrame(HomeHeroSpriteFrameKey(resId, frameIndex, targetDimensionPx))
                ?.let { return@withLock HomeHeroDecodedSpriteFrame(it, entry.generation) }

            val bounds = homeHeroSpriteFrameBoundsIn(entry.decoder.width, entry.decoder.height, 10, frameIndex)
            // coerceAtLeast stops a zero-width frame from reaching the sample-size calculation as
            // 0.
            val frameWidth = (bounds.right - bounds.left).coerceAtLeast(1)
            val sampleSize = homeHeroInSampleSize(frameWidth, targetDimensionPx)
            val decodedBitmap = entry.decoder.decodeRegion(
                Rect(bounds.left, bounds.top, bounds.right, bounds.bottom),
                BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inScaled = false
                },
            ) ?: return@withLock null
            // If cancellation arrives after decodeRegion, the new bitmap is recycled before
            // rethrowing, because nothing else references it.
            try {
                currentCoroutineContext().ensureActive()
            } catch (cancellation: CancellationException) {
                decodedBitmap.recycle()
                throw cancellation
            }

            HomeHeroDecodedSpriteFrame(decodedBitmap.asImageBitmap(), entry.generation)
        }
        currentCoroutineContext().ensureActive()
        // Null when the entry was replaced or its generation bumped during decoding, for example
        // when clearFor(resId) ran during decodeRegion.
        return decodedFrame?.takeIf { isCurrent(resId, entry) }
    }

    /**
     * Stale frames are removed when they are read. A frame whose generation no longer matches the
     * installed decoder is evicted on its first lookup.
     */
    fun getFrame(key: HomeHeroSpriteFrameKey): ImageBitmap? =
        synchronized(stateLock) {
            val cachedFrame = HomeHeroSpriteFrameCache.get(key) ?: return@synchronized null
            if (isCurrentLocked(key.resId, cachedFrame.generation)) {
                cachedFrame.bitmap
            } else {
                HomeHeroSpriteFrameCache.remove(key)
                null
            }
        }

    fun putFrameIfCurrent(
        key: HomeHeroSpriteFrameKey,
        decodedFrame: HomeHeroDecodedSpriteFrame,
    ): Boolean =
        synchronized(stateLock) {
            // Refused when a clear ran after the frame was decoded, so frames from a discarded
            // decoder never enter the cache.
            if (!isCurrentLocked(key.resId, decodedFrame.generation)) {
                return@synchronized false
            }
            HomeHeroSpriteFrameCache.put(
                key,
                HomeHeroCachedSpriteFrame(decodedFrame.bitmap, decodedFrame.generation),
            )
            true
        }

    fun clearFor(resId: Int) {
        val staleDecoder =
            synchronized(stateLock) {
                generationState.invalidateFor(resId)
                HomeHeroSpriteFrameCache.clearFor(resId)
                // Marked closed inside the lock, so a decodeFrame that already holds this entry
                // stops at its closed check.
                decoders.remove(resId)?.also { entry -> entry.closed = true }
            }
        scheduleRecycle(staleDecoder)
    }

    fun clearAll() {
        val staleDecoders =
            synchronized(stateLock) {
                generationState.invalidateAll()
                HomeHeroSpriteFrameCache.clearAll()
                // The entries are copied before the map is cleared, so they can be recycled
                // outside stateLock.
                decoders.values.toList().onEach { entry -> entry.closed = true }.also {
                    decoders.clear()
                }
            }
        for (staleDecoder in staleDecoders) {
            scheduleRecycle(staleDecoder)
        }
    }

    @Suppress("ReturnCount")
    private fun decoderEntry(resources: Resources, resId: Int): DecoderEntry? {
        synchronized(stateLock) {
            // Fast path: reuse an installed, open decoder without touching the resource.
            decoders[resId]?.takeUnless { entry -> entry.closed }?.let { entry -> return entry }
        }

        // Captured before the slow open, so a clear that runs while the resource is read is
        // detected below.
        val decoderGeneration = synchronized(stateLock) { generationState.currentFor(resId) }
        val decoder =
            runCatching {
                resources.openRawResource(resId).use { input ->
                    BitmapRegionDecoder.newInstance(input, false)
                }
            }.getOrNull() ?: return null
        val newDecoder = DecoderEntry(decoder, decoderGeneration)
        // Another caller may have installed a decoder, or the cache may have been cleared, while this one was opened.
        val winner =
            synchronized(stateLock) {
                val existing = decoders[resId]?.takeUnless { entry -> entry.closed }
                if (existing != null) {
                    existing
                } else if (generationState.isCurrent(resId, decoderGeneration)) {
                    decoders[resId] = newDecoder
                    newDecoder
                } else {
                    null
                }
            }
        // A decoder that lost the race, or that was opened under a stale generation, is recycled.
        // In the stale case null is returned.
        if (winner != newDecoder) {
            scheduleRecycle(newDecoder)
        }
        return winner
    }

    private fun isCurrent(
        resId: Int,
        entry: DecoderEntry,
    ): Boolean =
        synchronized(stateLock) {
            // Uses identity, so the entry must still be the installed one and not just equal to
            // it.
            decoders[resId] === entry && isCurrentLocked(resId, entry.generation)
        }

    private fun isCurrentLocked(
        resId: Int,
        generation: HomeHeroSpriteDecoderGeneration,
    ): Boolean {
        // A frame counts as current only while a decoder for its resId is installed.
        val entry = decoders[resId] ?: return false
        return !entry.closed &&
            entry.generation == generation &&
            generationState.isCurrent(resId, generation)
    }

    private fun scheduleRecycle(entry: DecoderEntry?) {
        if (entry == null) return
        // runCatching keeps a failing recycle from throwing inside the cleanup scope.
        cleanupScope.launch { entry.decodeMutex.withLock { runCatching { entry.decoder.recycle() } } }
    }

    private class DecoderEntry(
        val decoder: BitmapRegionDecoder,
        val generation: HomeHeroSpriteDecoderGeneration,
    ) {
        /**
         * Volatile because decodeFrame reads it under decodeMutex while the clears write it under
         * stateLock.
         */
        @Volatile var closed: Boolean = false

        val decodeMutex = Mutex()
    }
}
