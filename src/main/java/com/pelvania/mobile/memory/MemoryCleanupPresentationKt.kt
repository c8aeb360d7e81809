/*
 * Turns cache snapshots into sorted list rows, collects the ids a user can select, and formats
 * byte sizes and data-class labels for display.
 */
@file:JvmName("MemoryCleanupPresentationKt")

package com.pelvania.mobile.memory

import java.util.Locale

fun buildMemoryCleanupItems(
    snapshots: List<CacheSnapshot>,
    selectedIds: Set<String>,
): List<MemoryCleanupItemUiState> = snapshots
    .sortedWith(compareByDescending<CacheSnapshot> { it.bytes }.thenBy { it.displayName })
    .map { snapshot ->
        val enabled = snapshot.bytes > 0L && snapshot.dataClass != CacheDataClass.PENDING_USER_DATA
        MemoryCleanupItemUiState(
            id = snapshot.id,
            title = snapshot.displayName,
            detail = releaseCacheDataClassLabel(snapshot.dataClass),
            bytes = snapshot.bytes,
            selected = enabled && snapshot.id in selectedIds,
            enabled = enabled,
        )
    }

fun selectableCacheIds(items: List<MemoryCleanupItemUiState>): Set<String> =
    items.filter { it.enabled }.map { it.id }.toSet()

fun releaseBytesLabel(bytes: Long): String {
    // Negative sizes print as 0 B.
    val safeBytes = bytes.coerceAtLeast(0L)
    return when {
        safeBytes >= 1024.0 * 1024.0 * 1024.0 ->
            String.format(Locale.US, "%.1f GB", safeBytes / (1024.0 * 1024.0 * 1024.0))
        safeBytes >= 1024.0 * 1024.0 ->
            String.format(Locale.US, "%.1f MB", safeBytes / (1024.0 * 1024.0))
        // Example: 1536 bytes gives 1.5 KB, and Locale.US keeps the dot as the decimal separator.
        safeBytes >= 1024 -> String.format(Locale.US, "%.1f KB", safeBytes / 1024.0)
        else -> "$safeBytes B"
    }
}

fun releaseCacheDataClassLabel(dataClass: CacheDataClass): String = when (dataClass) {
    CacheDataClass.DISPOSABLE_CACHE -> "可重建缓存"
    CacheDataClass.MIRROR_CACHE -> "本地镜像缓存"
    CacheDataClass.TEMPORARY_WORKING_FILE -> "临时工作文件"
    CacheDataClass.PENDING_USER_DATA -> "待发送用户数据"
}
