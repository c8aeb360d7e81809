/*
 * Reports the bytes that can be allocated on the volume holding the cache directory, preferring
 * the StorageManager figure for that volume's UUID. If the manager or UUID is unavailable, or any
 * call throws, it falls back to the directory's usable space. Negative results are clamped to
 * zero.
 */
package com.pelvania.mobile.memory

import android.content.Context
import android.os.storage.StorageManager
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID

class DiskSpaceMonitor(
    context: Context,
    private val cacheDirectory: File = context.applicationContext.cacheDir,
    private val storageManager: StorageManager? =
        ContextCompat.getSystemService(context.applicationContext, StorageManager::class.java),
) {
    fun snapshot(): DiskSpaceSnapshot {
        val allocatableBytes =
            runCatching {
                val uuid: UUID? = storageManager?.getUuidForPath(cacheDirectory)
                if (storageManager != null && uuid != null) {
                    storageManager.getAllocatableBytes(uuid)
                } else {
                    cacheDirectory.usableSpace
                }
            }.getOrElse { cacheDirectory.usableSpace }
        return DiskSpaceSnapshot(allocatableBytes = allocatableBytes.coerceAtLeast(0L))
    }
}
