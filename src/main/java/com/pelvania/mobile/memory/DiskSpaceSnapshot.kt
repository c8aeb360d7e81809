/*
 * Low disk means strictly under the threshold. With 300 MiB allocatable and the 1 GiB default
 * target, 724 MiB is needed, never below zero.
 */
package com.pelvania.mobile.memory

data class DiskSpaceSnapshot(
    val allocatableBytes: Long,
    val lowDiskThresholdBytes: Long = LOW_DISK_THRESHOLD_BYTES,
    val targetFreeBytes: Long = TARGET_FREE_BYTES,
) {
    val lowDisk: Boolean
        get() = allocatableBytes < lowDiskThresholdBytes

    val bytesNeededForTargetFreeSpace: Long
        get() = (targetFreeBytes - allocatableBytes).coerceAtLeast(0L)
}
