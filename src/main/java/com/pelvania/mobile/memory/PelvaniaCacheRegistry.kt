/*
 * Keeps a fixed list of cache categories and lets callers measure them or trim them all at once,
 * by id, or until a byte target is met. Each operation calls every chosen category's snapshot or
 * trim and, for trims, wraps the per-category results in a CacheTrimSummary tagged with the
 * trigger and the policy mode. The targeted trim first reads fresh snapshots, orders them by data
 * class and size, and passes each category only the bytes still owed. The companion factory builds
 * the standard disk-backed categories, each in its own folder under the app cache directory with
 * its own age limit and size cap.
 */
package com.pelvania.mobile.memory

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit

class PelvaniaCacheRegistry(
    private val categories: List<CacheCategory>,
) {
    /**
     * Produces one snapshot per category, in registry order; trimForTarget uses these to rank
     * categories before it trims.
     */
    fun snapshots(): List<CacheSnapshot> = categories.map(CacheCategory::snapshot)

    /**
     * Trims every category, whatever its data class or size, and lists results in registry order.
     */
    fun trim(trigger: String, policy: CacheTrimPolicy): CacheTrimSummary = CacheTrimSummary(
        trigger = trigger,
        mode = policy.mode,
        results = categories.map { it.trim(policy) },
    )

    fun trimSelected(
        categoryIds: Set<String>,
        trigger: String,
        policy: CacheTrimPolicy,
    ): CacheTrimSummary {
        // Blank ids are dropped, and ids that match no category are ignored, so an empty or
        // all-blank set gives a summary with no results; results follow registry order, not set
        // order.
        val selected = categoryIds.filter { it.isNotBlank() }.toSet()
        return CacheTrimSummary(
            trigger = trigger,
            mode = policy.mode,
            results = categories
                .filter { it.id in selected }
                .map { it.trim(policy) },
        )
    }

    fun trimForTarget(
        trigger: String,
        policy: CacheTrimPolicy,
    ): CacheTrimSummary {
        // A null target, or a zero or negative one on the next line, falls back to trim, which
        // trims every category including any with pending user data.
        var remainingTarget = policy.targetBytesToFree ?: return trim(trigger, policy)
        if (remainingTarget <= 0L) return trim(trigger, policy)

        // Needed because the ranking works on snapshots, which carry only the id; with duplicate
        // ids associateBy keeps the last category for each id.
        val categoriesById = categories.associateBy { it.id }
        val results = mutableListOf<CacheTrimResult>()
        // Pending user data is never trimmed; the rest goes cheapest class first, then largest first.
        snapshots()
            .filter { snapshot ->
                snapshot.bytes > 0L && snapshot.dataClass != CacheDataClass.PENDING_USER_DATA
            }
            .sortedWith(
                compareBy<CacheSnapshot> { cleanupPriority(it.dataClass) }
                    .thenByDescending(CacheSnapshot::bytes)
                    .thenBy(CacheSnapshot::displayName),
            )
            .forEach { snapshot ->
                if (remainingTarget <= 0L) return@forEach
                // A snapshot whose id has no matching category is skipped without a result.
                val category = categoriesById[snapshot.id] ?: return@forEach
                // Each category is asked for only what is still owed: with a 100 MB target, if the
                // first category frees 70 MB the next is asked for 30 MB.
                val result = category.trim(policy.copy(targetBytesToFree = remainingTarget))
                results += result
                // Clamped so a category that frees more than asked (40 MB against 30 MB owed)
                // leaves 0 rather than a negative value, after which the remaining snapshots are
                // skipped.
                remainingTarget = (remainingTarget - result.bytesFreed).coerceAtLeast(0L)
            }

        // Lists only the categories actually trimmed, so it is empty when every eligible category
        // held zero bytes.
        return CacheTrimSummary(
            trigger = trigger,
            mode = policy.mode,
            results = results,
        )
    }

    companion object {
        fun fromContext(context: Context): PelvaniaCacheRegistry {
            // Only the application context's cacheDir is read; the context itself is not kept by
            // the registry.
            val appContext = context.applicationContext
            // Ten categories: the first four use the default disposable class and the last six are
            // temporary working files, so trimForTarget clears the six temporary ones first.
            return PelvaniaCacheRegistry(
                listOf(
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "avatar-images",
                        displayName = "头像缓存",
                        directoryName = "chat-avatar-cache",
                        ttlDays = 7L,
                        maxBytes = 48L * MB,
                        cacheVersion = "1",
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "chat-media-previews",
                        displayName = "聊天媒体预览",
                        directoryName = "chat-media-preview-bitmaps",
                        ttlDays = 3L,
                        maxBytes = 96L * MB,
                        cacheVersion = "1",
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "remote-chat-media",
                        displayName = "聊天媒体缓存",
                        directoryName = "remote-chat-media",
                        ttlDays = 7L,
                        maxBytes = 256L * MB,
                        cacheVersion = "1",
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "remote-setlog-media",
                        displayName = "记录媒体缓存",
                        directoryName = "remote-setlog-media",
                        ttlDays = 7L,
                        maxBytes = 192L * MB,
                        cacheVersion = "1",
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "media-captures",
                        displayName = "拍摄临时文件",
                        directoryName = "captures",
                        ttlDays = 1L,
                        maxBytes = 128L * MB,
                        cacheVersion = "1",
                        dataClass = CacheDataClass.TEMPORARY_WORKING_FILE,
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "picked-media",
                        displayName = "选择媒体临时文件",
                        directoryName = "picked-media",
                        ttlDays = 1L,
                        maxBytes = 128L * MB,
                        cacheVersion = "1",
                        dataClass = CacheDataClass.TEMPORARY_WORKING_FILE,
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "avatar-crops",
                        displayName = "头像裁剪临时文件",
                        directoryName = "profile-avatar-crops",
                        ttlDays = 1L,
                        maxBytes = 32L * MB,
                        cacheVersion = "1",
                        dataClass = CacheDataClass.TEMPORARY_WORKING_FILE,
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "co-reading-recordings",
                        displayName = "共读录音临时文件",
                        directoryName = "co-reading-recordings",
                        ttlDays = 1L,
                        maxBytes = 96L * MB,
                        cacheVersion = "1",
                        dataClass = CacheDataClass.TEMPORARY_WORKING_FILE,
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "life-screen-recordings",
                        displayName = "生活记录录音临时文件",
                        directoryName = "life-screen-recordings",
                        ttlDays = 1L,
                        maxBytes = 96L * MB,
                        cacheVersion = "1",
                        dataClass = CacheDataClass.TEMPORARY_WORKING_FILE,
                    ),
                    diskCategory(
                        cacheDir = appContext.cacheDir,
                        id = "setlog-composite",
                        displayName = "记录合成临时文件",
                        directoryName = "setlog-composite",
                        ttlDays = 1L,
                        maxBytes = 96L * MB,
                        cacheVersion = "1",
                        dataClass = CacheDataClass.TEMPORARY_WORKING_FILE,
                    ),
                ),
            )
        }
    }
}

/**
 * Equals 1,048,576 as an Int; the category sizes multiply it by Long literals, so 256L * MB gives
 * 268,435,456 bytes as a Long.
 */
private const val MB = 1024 * 1024

/**
 * Lower numbers are trimmed earlier by trimForTarget; pending user data gets 3 but is filtered out
 * before ranking, and the exhaustive when means a new data class will not compile until it is
 * ranked here.
 */
private fun cleanupPriority(dataClass: CacheDataClass): Int = when (dataClass) {
    CacheDataClass.TEMPORARY_WORKING_FILE -> 0
    CacheDataClass.DISPOSABLE_CACHE -> 1
    CacheDataClass.MIRROR_CACHE -> 2
    CacheDataClass.PENDING_USER_DATA -> 3
}

/**
 * Roots the category at cacheDir/directoryName and turns days into milliseconds, so 7 days becomes
 * 604,800,000 ms; a category given no dataClass is treated as a disposable cache.
 */
private fun diskCategory(
    cacheDir: File,
    id: String,
    displayName: String,
    directoryName: String,
    ttlDays: Long,
    maxBytes: Long,
    cacheVersion: String,
    dataClass: CacheDataClass = CacheDataClass.DISPOSABLE_CACHE,
): DiskCacheCategory = DiskCacheCategory(
    id = id,
    displayName = displayName,
    rootDirectory = File(cacheDir, directoryName),
    ttlMs = TimeUnit.DAYS.toMillis(ttlDays),
    maxBytes = maxBytes,
    cacheVersion = cacheVersion,
    dataClass = dataClass,
)
