/*
 * Decides when to prompt for cleanup and supplies the merge rules that MemoryCleanupRequest uses.
 * Distinct triggers join with '+', and each pair of modes keeps the higher-priority value, or the
 * first on a tie.
 */
@file:JvmName("MemoryCleanupCoordinatorKt")

package com.pelvania.mobile.memory

fun shouldPromptMemoryCleanup(
    appForeground: Boolean,
    memoryPressure: MemoryPressureSnapshot,
    nowElapsedMs: Long,
    lastPromptElapsedMs: Long,
    debounceMs: Long,
): Boolean {
    if (!appForeground || !memoryPressure.critical) return false
    // A zero last-prompt time means there was no earlier prompt, so the debounce is skipped.
    if (lastPromptElapsedMs == 0L) return true
    // Example: with debounce 5000, last 1000 and now 6000, the gap is 5000 ≥ 5000, so the result
    // is true.
    return (nowElapsedMs - lastPromptElapsedMs) >= debounceMs
}

internal fun mergeTrigger(first: String, second: String): String =
    if (first == second) first else "$first+$second"

internal fun strongestRuntimeMode(
    first: ImageMemoryTrimMode?,
    second: ImageMemoryTrimMode?,
): ImageMemoryTrimMode? {
    // A null mode yields to the other side, and two nulls stay null.
    if (first == null) return second
    if (second == null) return first
    return if (first.runtimePriority() >= second.runtimePriority()) first else second
}

private fun ImageMemoryTrimMode.runtimePriority(): Int =
    when (this) {
        ImageMemoryTrimMode.HALF -> 0
        ImageMemoryTrimMode.ALL -> 1
    }

internal fun strongestDiskMode(
    first: CacheTrimMode?,
    second: CacheTrimMode?,
): CacheTrimMode? {
    if (first == null) return second
    if (second == null) return first
    return if (first.diskPriority() >= second.diskPriority()) first else second
}

private fun CacheTrimMode.diskPriority(): Int =
    when (this) {
        CacheTrimMode.GENTLE -> 0
        CacheTrimMode.AGGRESSIVE -> 1
        CacheTrimMode.LOW_DISK -> 2
        CacheTrimMode.EMERGENCY -> 3
        CacheTrimMode.USER_SELECTED -> 4
    }
