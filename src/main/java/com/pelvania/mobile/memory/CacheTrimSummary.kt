/*
 * Gathers per-category trim results under the trigger and mode that caused them.
 */
package com.pelvania.mobile.memory

data class CacheTrimSummary(
    val trigger: String,
    val mode: CacheTrimMode,
    val results: List<CacheTrimResult>,
) {
    /**
     * Sums the per-result values, which are already clamped, so growth in one category can't
     * offset another.
     */
    val bytesFreed: Long
        get() = results.sumOf { it.bytesFreed }

    val filesDeleted: Int
        get() = results.sumOf { it.filesDeleted }
}
