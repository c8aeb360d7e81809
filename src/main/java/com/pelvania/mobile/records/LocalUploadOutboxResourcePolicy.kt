/*
 * Holds the byte, task-count and retention limits for the upload outbox, and rejects inconsistent
 * combinations when it is constructed.
 */
package com.pelvania.mobile.records

/**
 * Defaults are 64 MiB per file, 256 MiB in total, 128 pending tasks and 604,800,000 ms (seven
 * days) of retention. The per-scope defaults are computed from the totals passed in, so
 * maxTotalMediaBytes = 32 MiB makes the per-scope byte limit 32 MiB.
 */
data class LocalUploadOutboxResourcePolicy(
    val maxMediaFileBytes: Long = 64L * 1024L * 1024L,
    val maxTotalMediaBytes: Long = 256L * 1024L * 1024L,
    val maxPendingTaskCount: Int = 128,
    val terminalTaskRetentionMs: Long = 7L * 24L * 60L * 60L * 1000L,
    val maxMediaBytesPerScope: Long = minOf(maxTotalMediaBytes, 64L * 1024L * 1024L),
    val maxPendingTaskCountPerScope: Int = minOf(maxPendingTaskCount, 32)
) {
    /**
     * A failed require throws IllegalArgumentException. Zero retention passes the check.
     */
    init {
        require(maxMediaFileBytes > 0L) { "maxMediaFileBytes must be positive" }
        require(maxTotalMediaBytes >= maxMediaFileBytes) { "maxTotalMediaBytes must be at least maxMediaFileBytes" }
        require(maxPendingTaskCount > 0) { "maxPendingTaskCount must be positive" }
        require(terminalTaskRetentionMs >= 0L) { "terminalTaskRetentionMs cannot be negative" }
        require(maxMediaBytesPerScope > 0L) { "maxMediaBytesPerScope must be positive" }
        require(maxMediaBytesPerScope <= maxTotalMediaBytes) { "maxMediaBytesPerScope must not exceed maxTotalMediaBytes" }
        require(maxPendingTaskCountPerScope > 0) { "maxPendingTaskCountPerScope must be positive" }
        require(maxPendingTaskCountPerScope <= maxPendingTaskCount) { "maxPendingTaskCountPerScope must not exceed maxPendingTaskCount" }
    }
}
