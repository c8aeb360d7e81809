/*
 * Holds 98 expression frames (7 variants of 14 slots) as PNG bytes and keeps at most 8 of them
 * decoded as bitmaps for drawing. fromAtlas renders and compresses every frame, then decodes each
 * variant's slot-0 frame on the calling thread. Later requests go through enqueueKey to a single
 * decode thread, which publishes into a free or least recently used entry and fires the published
 * callback. Replaced bitmaps are parked and recycled by a scheduled task only after enough
 * markFramePresented calls or a timeout. All mutable state sits behind one lock, and
 * retain/release count owners before teardown.
 */
package com.pelvania.mobile.home.hero

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Created only by fromAtlas; the frame array is indexed by key, so it must hold exactly 98 entries
 * in key order.
 */
class HeroClassicExpressionBitmapCache private constructor(
    encodedFrames: Array<ByteArray>,
) {
    /**
     * Guards every mutable field below; the decode and retirement threads and the callers all
     * synchronize on it.
     */
    private val lock = Any()
    /**
     * Set to null on release so that a decode already running finds no bytes.
     */
    private var compressedFrames: Array<ByteArray>? = encodedFrames
    /**
     * These three arrays are parallel: entry i holds a bitmap, its key (NoKey when empty) and the
     * clock value from its last use.
     */
    private val decodedFrames = arrayOfNulls<Bitmap>(8)
    private val decodedKeys = IntArray(8) { NoKey }
    private val decodedLru = LongArray(8)
    /**
     * Indexed by key: set while a decode task is queued or running for that key.
     */
    private val pendingKeys = BooleanArray(98)
    /**
     * Indexed by key: a frame that was requested but could not be queued or placed yet;
     * retryDeferredKeys picks these up later.
     */
    private val deferredKeys = BooleanArray(98)
    /**
     * Bitmaps taken out of the decoded entries but not yet recycled, because a frame on screen may
     * still be drawing them.
     */
    private val retiredFrames = ArrayDeque<RetiredFrame>()
    /**
     * Grows by one on every use, so a smaller decodedLru value means an entry was used less
     * recently.
     */
    private var lruClock = 0L
    private var presentedFrameCount = 0L
    private var retirementScheduled = false
    /**
     * A pinned or reserved key is skipped when findReplacementIndexLocked looks for a normal
     * eviction victim.
     */
    private var pinnedKey = NoKey
    private var reservedKey = NoKey
    private var framePublishedCallback: Runnable? = null
    private var queuedDecodeCount = 0
    private var released = false
    /**
     * One worker thread with a bounded queue; AbortPolicy makes execute throw when the queue is
     * full or after shutdown, and enqueueKey undoes its bookkeeping when that happens.
     */
    private val decodeExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(MaxPendingDecodeTasks),
        ThreadPoolExecutor.AbortPolicy(),
    )
    private val retirementExecutor = ScheduledThreadPoolExecutor(1).apply {
        removeOnCancelPolicy = true
    }
    /**
     * Starts at one for the creator; retain adds to it and release subtracts from it.
     */
    private var ownerCount = 1

    /**
     * Returns the exact frame only if it is decoded, and counts as a use so that entry is evicted
     * later.
     */
    fun peekFrame(variantIndex: Int, slot: Int): Bitmap? {
        val key = keyFor(variantIndex, slot)
        synchronized(lock) {
            if (released) return null
            decodedKeys.indices.forEach { index ->
                if (decodedKeys[index] == key) {
                    decodedLru[index] = nextLruValueLocked()
                    return decodedFrames[index]?.takeUnless { it.isRecycled }
                }
            }
        }
        return null
    }

    fun isFramePublished(variantIndex: Int, slot: Int): Boolean {
        val key = keyFor(variantIndex, slot)
        synchronized(lock) {
            if (released) return false
            decodedKeys.indices.forEach { index ->
                if (decodedKeys[index] == key) {
                    // Unlike peekFrame, this does not touch the LRU value, so checking for a frame
                    // does not keep it cached.
                    return decodedFrames[index]?.let { !it.isRecycled } == true
                }
            }
        }
        return false
    }

    /**
     * Falls back to the decoded frame of the same variant with the highest slot not above the
     * request; for example, request slot 5 with slots 0 and 3 decoded gives slot 3 (distance 2).
     */
    fun peekNearestFrame(variantIndex: Int, slot: Int): Bitmap? {
        val variant = variantIndex.coerceIn(0, 6)
        val requestedSlot = slot.coerceIn(0, 13)
        synchronized(lock) {
            if (released) return null
            var bestIndex = -1
            var bestDistance = Int.MAX_VALUE
            decodedKeys.indices.forEach { index ->
                val key = decodedKeys[index]
                val frame = decodedFrames[index]
                // Kotlin division truncates, so NoKey (-1) gives slot -1 and variant 0; the
                // explicit NoKey test keeps empty entries from matching variant 0.
                val frameSlot = key % 14
                if (frame != null && !frame.isRecycled &&
                    key != NoKey &&
                    key / 14 == variant &&
                    frameSlot <= requestedSlot
                ) {
                    val distance = requestedSlot - frameSlot
                    if (distance < bestDistance) {
                        bestIndex = index
                        bestDistance = distance
                    }
                }
            }
            if (bestIndex < 0) return null
            decodedLru[bestIndex] = nextLruValueLocked()
            return decodedFrames[bestIndex]
        }
    }

    /**
     * Same nearest-frame search as peekNearestFrame, but it also pins the chosen frame so eviction
     * prefers other entries.
     */
    fun peekPinnedFrame(variantIndex: Int, slot: Int): Bitmap? {
        val variant = variantIndex.coerceIn(0, 6)
        val requestedSlot = slot.coerceIn(0, 13)
        synchronized(lock) {
            if (released) return null
            var bestIndex = -1
            var bestDistance = Int.MAX_VALUE
            decodedKeys.indices.forEach { index ->
                val key = decodedKeys[index]
                val frame = decodedFrames[index]
                val frameSlot = key % 14
                if (
                    frame != null &&
                    !frame.isRecycled &&
                    key != NoKey &&
                    key / 14 == variant &&
                    frameSlot <= requestedSlot
                ) {
                    val distance = requestedSlot - frameSlot
                    if (distance < bestDistance) {
                        bestIndex = index
                        bestDistance = distance
                    }
                }
            }
            if (bestIndex < 0) return null
            pinnedKey = decodedKeys[bestIndex]
            // A key that is now pinned no longer needs the reservation, which frees reservedKey to
            // protect a different frame.
            if (reservedKey == pinnedKey) reservedKey = NoKey
            decodedLru[bestIndex] = nextLruValueLocked()
            return decodedFrames[bestIndex]
        }
    }

    fun clearPinnedFrame() {
        synchronized(lock) {
            pinnedKey = NoKey
            reservedKey = NoKey
        }
    }

    /**
     * The reservation is recorded even when the frame is not decoded yet, so it is protected once
     * it arrives; true means it can be drawn now.
     */
    fun reserveFrame(variantIndex: Int, slot: Int): Boolean {
        val key = keyFor(variantIndex, slot)
        synchronized(lock) {
            if (released) return false
            reservedKey = key
            decodedKeys.indices.forEach { index ->
                if (decodedKeys[index] == key && decodedFrames[index] != null) {
                    decodedLru[index] = nextLruValueLocked()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Each call moves retired bitmaps closer to eligibility; eligibility needs presentedFrameCount
     * to reach the value stored at retirement.
     */
    fun markFramePresented() {
        synchronized(lock) {
            if (released) return
            presentedFrameCount += 1L
            if (retiredFrames.isNotEmpty()) scheduleRetirementLocked()
        }
    }

    fun setFramePublishedCallback(callback: Runnable?) {
        synchronized(lock) {
            if (!released) framePublishedCallback = callback
        }
    }

    /**
     * Fails once the cache is released, so a caller cannot revive a torn-down cache.
     */
    fun retain(): Boolean {
        synchronized(lock) {
            if (released) return false
            ownerCount += 1
            return true
        }
    }

    /** Requests the first frames of the given variant. */
    fun prepareVariant(variantIndex: Int) {
        val variant = variantIndex.coerceIn(0, 6)
        synchronized(lock) {
            if (released) return
        }
        requestFrameWindow(variant, slot = 0, lookAhead = PrefetchLookAheadSlots)
    }

    /** Requests the frame at [slot] and up to [lookAhead] following slots of the same variant. */
    fun requestFrameWindow(variantIndex: Int, slot: Int, lookAhead: Int = PrefetchLookAheadSlots) {
        val variant = variantIndex.coerceIn(0, 6)
        val firstSlot = slot.coerceIn(0, 13)
        val boundedLookAhead = lookAhead.coerceIn(0, PrefetchLookAheadSlots)
        (0..boundedLookAhead).forEach { offset ->
            val frameSlot = firstSlot + offset
            // This return leaves requestFrameWindow, not just the lambda, because forEach is
            // inline.
            if (frameSlot >= 14) return
            requestFrame(variant, frameSlot)
        }
    }

    /**
     * Returns true if the frame is decoded, pending or newly queued; a frame that could not be
     * queued is marked deferred for a later retry.
     */
    fun requestFrame(variantIndex: Int, slot: Int): Boolean {
        val key = keyFor(variantIndex, slot)
        // Called outside the lock because enqueueKey takes the lock itself and then calls the
        // executor without it.
        val queued = enqueueKey(key)
        synchronized(lock) {
            if (released) return false
            if (queued) {
                deferredKeys[key] = false
            } else if (!hasDecodedKeyLocked(key) && !pendingKeys[key]) {
                deferredKeys[key] = true
            }
        }
        return queued
    }

    /** Releases only after every retained expression consumer has relinquished the cache. */
    fun release() {
        // A second release after teardown, or extra release calls, do nothing.
        synchronized(lock) {
            if (released || ownerCount <= 0) return
            ownerCount -= 1
            if (ownerCount > 0) return
            released = true
            compressedFrames = null
            decodedFrames.indices.forEach { index ->
                decodedFrames[index] = null
                decodedKeys[index] = NoKey
                decodedLru[index] = 0L
            }
            retiredFrames.clear()
            pendingKeys.fill(false)
            deferredKeys.fill(false)
            queuedDecodeCount = 0
            pinnedKey = NoKey
            reservedKey = NoKey
            framePublishedCallback = null
        }
        // The executors are shut down outside the lock; decode tasks that are still running see
        // released and publish nothing.
        decodeExecutor.shutdownNow()
        retirementExecutor.shutdownNow()
    }

    /**
     * Runs on the decode thread, or on the calling thread during prewarm in fromAtlas; decoding
     * happens outside the lock and only the publish step holds it.
     */
    private fun decodeAndPublish(key: Int) {
        var decoded: Bitmap? = null
        var failure: Throwable? = null
        var publishedFrame = false
        try {
            val encoded = synchronized(lock) { compressedFrames?.getOrNull(key) }
            decoded = encoded?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            decoded?.prepareToDraw()
            synchronized(lock) {
                if (!released && decoded != null) {
                    // Another decode of the same key got there first, so this bitmap stays
                    // unpublished and is recycled in finally.
                    if (hasDecodedKeyLocked(key)) {
                        deferredKeys[key] = false
                    } else {
                        val replacementIndex = findReplacementIndexLocked()
                        val replaced = replacementIndex.takeIf { it >= 0 }?.let(decodedFrames::get)
                        // An occupied entry can be replaced only while the retirement queue has
                        // room (at most one bitmap); otherwise the key is deferred until
                        // retirement frees space.
                        if (replacementIndex >= 0 &&
                            (replaced == null || retiredFrames.size < MaxRetiredFrames)
                        ) {
                            replaced?.let {
                                // For example, with presentedFrameCount at 10 the old bitmap may
                                // be recycled once the count reaches 12 or 500 ms have passed,
                                // whichever comes first.
                                retiredFrames.addLast(
                                    RetiredFrame(
                                        bitmap = it,
                                        eligiblePresentation =
                                            presentedFrameCount + RetirementPresentationGrace,
                                        timeoutNanos =
                                            System.nanoTime() + RetirementTimeoutMillis * 1_000_000L,
                                    ),
                                )
                                scheduleRetirementLocked()
                            }
                            decodedFrames[replacementIndex] = decoded
                            decodedKeys[replacementIndex] = key
                            decodedLru[replacementIndex] = nextLruValueLocked()
                            deferredKeys[key] = false
                            // Clearing the local hands ownership to the cache, so the finally
                            // block does not recycle the published bitmap.
                            decoded = null
                            publishedFrame = true
                        } else {
                            deferredKeys[key] = true
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            failure = error
        } finally {
            synchronized(lock) {
                // Always runs, even on failure, so the key can be queued again and the queue count
                // stays in step; coerceAtLeast covers the prewarm path, which never incremented
                // it.
                pendingKeys[key] = false
                queuedDecodeCount = (queuedDecodeCount - 1).coerceAtLeast(0)
            }
            decoded?.let { bitmap ->
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
        if (publishedFrame) {
            // The callback is read under the lock but run outside it, so it may call back into the
            // cache without holding the lock.
            synchronized(lock) { if (released) null else framePublishedCallback }?.run()
        }
        // A finished decode frees a queue place and may have left a deferred key, so deferred keys
        // are retried here.
        retryDeferredKeys()
        // Runtime failures are dropped; only other throwables propagate.
        if (failure != null && failure !is RuntimeException) throw failure
    }

    /**
     * Keeps at most one retirement task scheduled; if the executor rejects the task (for example
     * after shutdown), the flag is cleared so a later call can try again.
     */
    private fun scheduleRetirementLocked() {
        if (retirementScheduled || released) return
        retirementScheduled = true
        try {
            retirementExecutor.schedule(
                { retireBitmapsAfterGrace() },
                RetirementGraceMillis,
                TimeUnit.MILLISECONDS,
            )
        } catch (_: RuntimeException) {
            retirementScheduled = false
        }
    }

    /**
     * Recycles every parked bitmap whose presentation count has been reached or whose timeout has
     * passed; the rest go back in order and another pass is scheduled.
     */
    private fun retireBitmapsAfterGrace() {
        synchronized(lock) {
            retirementScheduled = false
            val now = System.nanoTime()
            val presented = presentedFrameCount
            val pending = ArrayDeque<RetiredFrame>()
            while (retiredFrames.isNotEmpty()) {
                val retired = retiredFrames.removeFirst()
                if (retired.eligiblePresentation > presented && retired.timeoutNanos > now) {
                    pending.addLast(retired)
                } else if (!retired.bitmap.isRecycled) {
                    retired.bitmap.recycle()
                }
            }
            retiredFrames.addAll(pending)
            if (retiredFrames.isNotEmpty()) scheduleRetirementLocked()
        }
        // Retiring a bitmap frees the single retirement place, so decodes deferred for that reason
        // can proceed.
        retryDeferredKeys()
    }

    /** Re-enqueues deferred keys that are neither decoded nor already pending. */
    private fun retryDeferredKeys() {
        // Candidates are collected under the lock and queued after it, because enqueueKey can call
        // the executor.
        val keys = mutableListOf<Int>()
        synchronized(lock) {
            if (released || queuedDecodeCount >= MaxPendingDecodeTasks) return
            deferredKeys.indices.forEach { key ->
                if (deferredKeys[key] && !hasDecodedKeyLocked(key) && !pendingKeys[key]) {
                    keys += key
                }
            }
        }
        keys.forEach { key ->
            if (enqueueKey(key)) {
                synchronized(lock) { if (!released) deferredKeys[key] = false }
            }
        }
    }

    /**
     * Books the pending flag and the count under the lock before submitting, so two callers cannot
     * queue the same key twice; the booking is undone if execute throws.
     */
    private fun enqueueKey(key: Int): Boolean {
        synchronized(lock) {
            when {
                released -> return false
                hasDecodedKeyLocked(key) || pendingKeys[key] -> return true
                queuedDecodeCount >= MaxPendingDecodeTasks -> return false
                else -> {
                    pendingKeys[key] = true
                    queuedDecodeCount += 1
                }
            }
        }
        return try {
            decodeExecutor.execute { decodeAndPublish(key) }
            true
        } catch (_: RuntimeException) {
            synchronized(lock) {
                pendingKeys[key] = false
                queuedDecodeCount = (queuedDecodeCount - 1).coerceAtLeast(0)
            }
            false
        }
    }

    private fun hasDecodedKeyLocked(key: Int): Boolean = key in decodedKeys

    /**
     * Order of preference: the first empty entry, then the least recently used entry that is
     * neither pinned, reserved nor slot 0, then the least recently used pinned entry that is not
     * reserved and not slot 0. Slot-0 entries are never chosen, so after prewarm fills 7 of the 8
     * entries with slot-0 frames, only one entry rotates.
     */
    private fun findReplacementIndexLocked(): Int {
        var emptyIndex = -1
        var oldestUnprotectedIndex = -1
        var oldestUnprotectedLru = Long.MAX_VALUE
        var oldestPinnedNewKeyIndex = -1
        var oldestPinnedNewKeyLru = Long.MAX_VALUE
        for (index in decodedFrames.indices) {
            if (decodedFrames[index] == null) {
                emptyIndex = index
                break
            }
            val cachedKey = decodedKeys[index]
            val protected = cachedKey == pinnedKey || cachedKey == reservedKey
            if (!protected && !isBaselineKey(cachedKey) && decodedLru[index] < oldestUnprotectedLru) {
                oldestUnprotectedIndex = index
                oldestUnprotectedLru = decodedLru[index]
            } else if (
                cachedKey == pinnedKey &&
                !isBaselineKey(cachedKey) &&
                cachedKey != reservedKey &&
                decodedLru[index] < oldestPinnedNewKeyLru
            ) {
                oldestPinnedNewKeyIndex = index
                oldestPinnedNewKeyLru = decodedLru[index]
            }
        }
        return when {
            emptyIndex >= 0 -> emptyIndex
            oldestUnprotectedIndex >= 0 -> oldestUnprotectedIndex
            oldestPinnedNewKeyIndex >= 0 -> oldestPinnedNewKeyIndex
            else -> -1
        }
    }

    /**
     * Slot-0 keys are 0, 14, 28 and so on; the sign test excludes NoKey.
     */
    private fun isBaselineKey(key: Int): Boolean = key >= 0 && key % 14 == 0

    private fun nextLruValueLocked(): Long {
        lruClock += 1L
        return lruClock
    }

    /**
     * Out-of-range inputs are clamped; for example variant 2 and slot 5 give key 33, and variant 9
     * is treated as variant 6.
     */
    private fun keyFor(variantIndex: Int, slot: Int): Int =
        variantIndex.coerceIn(0, 6) *
            14 +
            slot.coerceIn(0, 13)

    companion object {
        /**
         * Renders every expression frame of the atlas into a PNG-compressed buffer, then
         * prewarms the first frame of each variant. The atlas is always recycled.
         */
        fun fromAtlas(
            atlas: Bitmap,
            shouldCancel: (() -> Boolean)? = null,
        ): HeroClassicExpressionBitmapCache? {
            // The atlas is recycled on this early path too, because the finally below only covers
            // the try block.
            if (!HeroClassicExpressionAtlas.isValidAtlas(atlas)) {
                atlas.recycle()
                return null
            }
            val sourceRect = Rect()
            // Each 250x169 frame gets the feature area in its top 119 rows, then the mouth drawn
            // over the rectangle from (82, 74) to (167, 169).
            val frameRect = RectF(0f, 0f, 250f, 119f)
            val mouthRect = RectF(82f, 74f, 167f, 169f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val encodedFrames = ArrayList<ByteArray>(98)
            var totalBytes = 0
            return try {
                for (variant in 0 until 7) {
                    // A failed check throws IllegalStateException, which the outer catch turns
                    // into a null result.
                    check(shouldCancel?.let { !it() } ?: true) {
                        "Hero classic atlas build cancelled"
                    }
                    for (slot in 0 until 14) {
                        check(shouldCancel?.let { !it() } ?: true) {
                            "Hero classic atlas build cancelled"
                        }
                        val frame = Bitmap.createBitmap(
                            250,
                            169,
                            Bitmap.Config.ARGB_8888,
                        )
                        try {
                            val canvas = Canvas(frame)
                            HeroClassicExpressionAtlas.setFeatureSource(sourceRect, variant, slot)
                            canvas.drawBitmap(atlas, sourceRect, frameRect, paint)
                            HeroClassicExpressionAtlas.setMouthSource(sourceRect, variant, slot)
                            canvas.drawBitmap(atlas, sourceRect, mouthRect, paint)
                            val encoded = ByteArrayOutputStream(CompressionBufferBytes)
                            // PNG is lossless, so Android ignores the quality value here.
                            val compressed = frame.compress(Bitmap.CompressFormat.PNG, 100, encoded)
                            check(compressed) { "Unable to encode Hero classic expression frame" }
                            val bytes = encoded.toByteArray()
                            check(shouldCancel?.let { !it() } ?: true) {
                                "Hero classic atlas build cancelled"
                            }
                            encodedFrames += bytes
                            totalBytes += bytes.size
                            // The running total of compressed bytes over all frames built so far
                            // may not exceed 1,500,000, or the build fails and returns null.
                            check(totalBytes <= 1_500_000) {
                                "Hero classic expression cache exceeds compressed byte budget"
                            }
                        } finally {
                            frame.recycle()
                        }
                    }
                }
                check(encodedFrames.size == 98)
                HeroClassicExpressionBitmapCache(encodedFrames.toTypedArray()).also { cache ->
                    try {
                        repeat(7) { variant ->
                            check(shouldCancel?.let { !it() } ?: true) {
                                "Hero classic atlas build cancelled"
                            }
                            val key = variant * 14
                            // The decode runs here on the calling thread, not through the
                            // executor, so each slot-0 frame is published before the next check.
                            cache.decodeAndPublish(key)
                            check(cache.peekFrame(variant, 0) != null) {
                                "Unable to prewarm Hero classic expression frame"
                            }
                        }
                    } catch (error: CancellationException) {
                        // On any failure the partly built cache is released, which shuts down its
                        // executors before the error is rethrown.
                        cache.release()
                        throw error
                    } catch (error: RuntimeException) {
                        cache.release()
                        throw error
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: RuntimeException) {
                null
            } finally {
                atlas.recycle()
            }
        }

        private const val PrefetchLookAheadSlots = 2
        private const val MaxPendingDecodeTasks = 16
        private const val CompressionBufferBytes = 16 * 1024
        private const val FirstPrefetchSlot = 0
        private const val MaxRetiredFrames = 1
        private const val RetirementGraceMillis = 120L
        private const val RetirementPresentationGrace = 2L
        private const val RetirementTimeoutMillis = 500L
        private const val NoKey = -1
    }

    /**
     * A replaced bitmap waiting to be recycled: it becomes eligible when presentedFrameCount
     * reaches eligiblePresentation or System.nanoTime passes timeoutNanos.
     */
    private data class RetiredFrame(
        val bitmap: Bitmap,
        val eligiblePresentation: Long,
        val timeoutNanos: Long,
    )
}
