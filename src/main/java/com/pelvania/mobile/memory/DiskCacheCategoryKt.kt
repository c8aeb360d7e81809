/*
 * Shared disk helpers: recursive file-size totals and pruning of empty subdirectories, plus the
 * default 3-day gentle-expiry grace and 1-hour partial-file age limit.
 */
@file:JvmName("DiskCacheCategoryKt")

package com.pelvania.mobile.memory

import java.io.File
import java.util.concurrent.TimeUnit

internal val DEFAULT_GENTLE_EXPIRY_GRACE_MS = TimeUnit.DAYS.toMillis(3)

internal val PART_FILE_MAX_AGE_MS = TimeUnit.HOURS.toMillis(1)

fun File.directoryBytes(): Long {
    if (!exists()) {
        return 0L
    }
    return walkTopDown()
        .filter { it.isFile }
        .sumOf { it.length() }
}

internal fun File.cleanupEmptyDirectories() {
    if (!exists()) {
        return
    }
    // Bottom-up order empties children before their parents are checked, so nested empty chains
    // vanish in one pass while the root itself is kept.
    walkBottomUp()
        .filter { it.isDirectory && it != this }
        .forEach { directory ->
            if (directory.listFiles()?.isEmpty() == true) {
                directory.delete()
            }
        }
}
