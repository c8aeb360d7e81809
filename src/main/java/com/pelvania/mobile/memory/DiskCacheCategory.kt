/*
 * Manages one on-disk cache directory as a trimmable cache category: it reports the total size of
 * the files under it and, on trim, deletes files according to the trim mode. Trim takes one of
 * four paths. Pending user data is left untouched. Low-disk and user-selected modes clear the
 * cache. A changed version marker clears it and rewrites the marker. Otherwise expired files are
 * removed before the size limit is enforced. Each deletion pass walks the directory recursively,
 * deletes the oldest-modified files first and stops deleting once an optional byte target is
 * reached. The version marker file is never deleted.
 */
package com.pelvania.mobile.memory

import java.io.File

class DiskCacheCategory(
    override val id: String,
    override val displayName: String,
    private val rootDirectory: File,
    private val ttlMs: Long,
    private val maxBytes: Long,
    private val cacheVersion: String? = null,
    override val dataClass: CacheDataClass = CacheDataClass.DISPOSABLE_CACHE,
    private val gentleExpiryGraceMs: Long = DEFAULT_GENTLE_EXPIRY_GRACE_MS,
) : CacheCategory {
    /**
     * Rejects blank ids and non-positive ttl or size limits at construction, so later arithmetic
     * can rely on positive values.
     */
    init {
        require(id.isNotBlank()) { "Cache category id is required." }
        require(ttlMs > 0) { "Cache ttlMs must be positive." }
        require(maxBytes > 0) { "Cache maxBytes must be positive." }
    }

    override fun snapshot(): CacheSnapshot =
        CacheSnapshot(
            id,
            displayName,
            dataClass,
            rootDirectory.directoryBytes(),
        )

    override fun trim(policy: CacheTrimPolicy): CacheTrimResult {
        // Pending user data is never trimmed: the result reports the same size before and after,
        // with zero files removed.
        if (dataClass == CacheDataClass.PENDING_USER_DATA) {
            val size = rootDirectory.directoryBytes()
            return CacheTrimResult(id, size, size, 0)
        }

        val before = rootDirectory.directoryBytes()
        // A missing directory yields an empty result, and no directory is created.
        if (!rootDirectory.exists()) {
            return CacheTrimResult(id, 0L, 0L, 0)
        }

        val shouldClearEntireCache =
            policy.mode == CacheTrimMode.LOW_DISK ||
                policy.mode == CacheTrimMode.USER_SELECTED

        // Both full-clear modes skip the version check and the expiry logic entirely.
        if (shouldClearEntireCache) {
            val removed = deleteCacheFiles(policy.targetBytesToFree)
            val after = rootDirectory.directoryBytes()
            return CacheTrimResult(id, before, after, removed)
        }

        // A changed cache version invalidates the stored files.
        cacheVersion?.let { expectedVersion ->
            if (reconcileVersion(expectedVersion)) {
                // Any mismatch clears the cache before the new marker is written, so the next trim
                // sees a matching version. A marker path that is not a regular file also counts as
                // a mismatch.
                val removed = deleteCacheFiles(policy.targetBytesToFree)
                writeVersion(expectedVersion)
                val after = rootDirectory.directoryBytes()
                return CacheTrimResult(id, before, after, removed)
            }
        }

        // Expired files go first. The size pass then re-measures the directory, so it only deletes
        // what expiry left over the limit. Each pass counts its own freed bytes against the
        // target.
        val removed = deleteExpiredFiles(policy) + enforceSizeLimit(policy)
        // Deleting files can leave empty subdirectories, which are pruned here while the root
        // stays.
        rootDirectory.cleanupEmptyDirectories()
        val after = rootDirectory.directoryBytes()
        return CacheTrimResult(id, before, after, removed)
    }

    private fun deleteExpiredFiles(policy: CacheTrimPolicy): Int {
        val files = cacheFiles()
        if (files.isEmpty()) {
            return 0
        }

        val expiryGraceMs =
            when (policy.mode) {
                CacheTrimMode.GENTLE -> gentleExpiryGraceMs
                CacheTrimMode.AGGRESSIVE,
                CacheTrimMode.EMERGENCY,
                CacheTrimMode.LOW_DISK,
                CacheTrimMode.USER_SELECTED,
                -> ttlMs
            }
        // With a 1-day ttl, GENTLE uses a cutoff of now minus 1 day minus the 3-day default grace,
        // so only files older than 4 days expire. The other modes subtract the ttl from now,
        // giving a 1-day cutoff.
        val cutoff =
            when (policy.mode) {
                CacheTrimMode.GENTLE -> policy.nowEpochMs - ttlMs
                CacheTrimMode.AGGRESSIVE,
                CacheTrimMode.EMERGENCY,
                CacheTrimMode.LOW_DISK,
                CacheTrimMode.USER_SELECTED,
                -> policy.nowEpochMs
            } - expiryGraceMs

        var removed = 0
        var freed = 0L
        files
            .filter { file -> shouldDeleteAsExpired(file, cutoff, policy.nowEpochMs) }
            .sortedBy { it.lastModified() }
            .forEach { file ->
                if (policy.targetBytesToFree != null && freed >= policy.targetBytesToFree) {
                    return@forEach
                }
                val size = file.length()
                if (file.delete()) {
                    removed += 1
                    freed += size
                }
            }
        return removed
    }

    private fun shouldDeleteAsExpired(
        file: File,
        expiryCutoff: Long,
        nowEpochMs: Long,
    ): Boolean {
        // The version marker is never treated as expired.
        if (file.name == VERSION_FILE_NAME) {
            return false
        }
        // Partial downloads expire after a fixed age, independent of the ttl.
        if (file.name.contains(".part")) {
            // The substring may appear anywhere in the name. With the one-hour limit, a part file
            // last modified 90 minutes ago expires whatever the mode's cutoff is.
            return file.lastModified() <= nowEpochMs - PART_FILE_MAX_AGE_MS
        }
        return file.lastModified() <= expiryCutoff
    }

    private fun enforceSizeLimit(policy: CacheTrimPolicy): Int {
        var currentBytes = rootDirectory.directoryBytes()
        val effectiveLimit = maxBytes.coerceAtLeast(1L)
        // Outside EMERGENCY, a directory at or under the limit needs no work. EMERGENCY continues
        // so it can still free the policy's byte target.
        if (currentBytes <= effectiveLimit && policy.mode != CacheTrimMode.EMERGENCY) {
            return 0
        }

        var removed = 0
        var freed = 0L
        cacheFiles()
            .asSequence()
            .filterNot { it.name == VERSION_FILE_NAME }
            .sortedBy { it.lastModified() }
            .forEach { file ->
                if (currentBytes <= effectiveLimit &&
                    (policy.targetBytesToFree == null || freed >= policy.targetBytesToFree)
                ) {
                    // A file is skipped only when usage is within the limit and any target is met.
                    // For example, at a 100 MB limit with 150 MB stored and a 10 MB target, the
                    // oldest files go until usage is at most 100 MB.
                    return@forEach
                }
                val size = file.length()
                if (file.delete()) {
                    removed += 1
                    freed += size
                    // Usage is tracked locally rather than re-measuring the directory after each
                    // deletion.
                    currentBytes -= size
                }
            }
        return removed
    }

    /**
     * Deletes the oldest files first. A null target removes every file except version markers, and
     * empty subdirectories are then pruned.
     */
    private fun deleteCacheFiles(targetBytesToFree: Long?): Int {
        var removed = 0
        var freed = 0L
        cacheFiles()
            .asSequence()
            .filterNot { it.name == VERSION_FILE_NAME }
            .sortedBy { it.lastModified() }
            .forEach { file ->
                if (targetBytesToFree != null && freed >= targetBytesToFree) {
                    return@forEach
                }
                val size = file.length()
                if (file.delete()) {
                    removed += 1
                    freed += size
                }
            }
        rootDirectory.cleanupEmptyDirectories()
        return removed
    }

    /**
     * Lists regular files at any depth. Callers exclude version markers by name, including any
     * found in subdirectories.
     */
    private fun cacheFiles(): List<File> {
        if (!rootDirectory.exists()) {
            return emptyList()
        }
        return rootDirectory
            .walkTopDown()
            .filter { file -> file.isFile }
            .toList()
    }

    /**
     * Returns true only when a marker exists and differs from the expected version after trimming
     * whitespace. A missing marker is written fresh and counts as a match, so files in an unmarked
     * directory are kept.
     */
    private fun reconcileVersion(expectedVersion: String): Boolean {
        val versionFile = File(rootDirectory, VERSION_FILE_NAME)
        if (!versionFile.exists()) {
            writeVersion(expectedVersion)
            return false
        }
        val actualVersion = versionFile.takeIf { it.isFile }?.readText()?.trim()
        return actualVersion != expectedVersion
    }

    private fun writeVersion(version: String) {
        // Creates the root if needed, so the marker can be written into a fresh cache.
        rootDirectory.mkdirs()
        File(rootDirectory, VERSION_FILE_NAME).writeText(version)
    }

    companion object {
        private const val VERSION_FILE_NAME = ".cache-version"
    }
}
