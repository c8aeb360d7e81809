/*
 * Holds one memory reading and derives heap headroom and a critical flag from it.
 */
package com.pelvania.mobile.memory

data class MemoryPressureSnapshot(
    val availableBytes: Long,
    val thresholdBytes: Long,
    val totalBytes: Long,
    val lowMemory: Boolean,
    val heapMaxBytes: Long,
    val heapUsedBytes: Long
) {
    /**
     * Clamped at zero, e.g. max 256 MiB and used 240 MiB give 16 MiB.
     */
    val heapAvailableBytes: Long
        get() = (heapMaxBytes - heapUsedBytes).coerceAtLeast(0L)

    val critical: Boolean
        get() = lowMemory ||
            availableBytes <= thresholdBytes ||
            heapAvailableBytes < HEAP_CRITICAL_AVAILABLE_BYTES
}
