/*
 * Describes one cleanup job. mergedWith combines two jobs into one whose trigger joins both, whose
 * modes are the stronger of each pair, and which checks low disk if either job did.
 */
package com.pelvania.mobile.memory

data class MemoryCleanupRequest(
    val trigger: String,
    val runtimeMode: ImageMemoryTrimMode? = null,
    val diskMode: CacheTrimMode? = null,
    val checkLowDisk: Boolean = false,
) {
    fun mergedWith(other: MemoryCleanupRequest): MemoryCleanupRequest =
        MemoryCleanupRequest(
            trigger = mergeTrigger(trigger, other.trigger),
            runtimeMode = strongestRuntimeMode(runtimeMode, other.runtimeMode),
            diskMode = strongestDiskMode(diskMode, other.diskMode),
            checkLowDisk = checkLowDisk || other.checkLowDisk,
        )
}
