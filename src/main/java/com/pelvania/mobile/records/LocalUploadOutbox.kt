/*
 * Keeps a durable on-disk queue of upload and deletion tasks: a JSON metadata file, with a backup
 * copy beside it, and a media directory of payload files. Most mutations follow the same steps.
 * They read the list (main file, else backup, else empty) and drop expired tasks. They then apply
 * the change, check the resource budget and publish atomically: the temp file is written and
 * synced, the old file is copied to the backup, and the temp is renamed over it. Finally they
 * delete media files that no task references. Public methods hold the instance monitor and
 * PROCESS_LOCK together. Paths saved through saveMediaFile sit in a process-wide pending set, so
 * cleanup spares them until a task refers to them. The nested Serializer converts tasks to and
 * from JSON and drops records it cannot read.
 */
package com.pelvania.mobile.records

import android.content.Context
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID

/**
 * The serializer and resource policy can be injected; fromContext uses the defaults. Every other
 * file location is derived from metadataFile.
 */
class LocalUploadOutbox(
    private val metadataFile: File,
    private val serializer: Serializer = Serializer(),
    private val resourcePolicy: LocalUploadOutboxResourcePolicy =
        LocalUploadOutboxResourcePolicy()
) {
    /**
     * Parent of the metadata file. A relative name with no parent falls back to the absolute
     * parent, then to the current directory. The backup, temp and media files all live here, so
     * the temp-to-metadata rename never leaves this directory.
     */
    private val rootDirectory: File
        get() = metadataFile.parentFile ?: metadataFile.absoluteFile.parentFile ?: File(".")

    /**
     * Holds one payload file per task, plus dot-prefixed temp files while a save is in progress.
     * Orphan cleanup and the size checks look only at its top-level entries.
     */
    private val mediaDirectory: File
        get() = File(rootDirectory, "media")

    /**
     * Refreshed by writeAll with the previously published metadata just before each rename.
     * readTasksInternal reads it when the main file is missing or unreadable.
     */
    private val metadataBackupFile: File
        get() = File(rootDirectory, metadataFile.name + ".bak")

    /**
     * writeAll writes and syncs the full payload here first, then renames it onto the metadata
     * file, so readers never see a half-written list.
     */
    private val metadataTempFile: File
        get() = File(rootDirectory, metadataFile.name + ".tmp")

    /**
     * Takes only the instance monitor, not PROCESS_LOCK. It does not prune, so it can return
     * synced or expired tasks still present in the file.
     */
    @Synchronized
    fun readAll(): List<LocalUploadTask> = readTasksInternal()

    @Synchronized
    fun readByTaskId(taskId: String): LocalUploadTask? {
        // Whitespace around the id is ignored, and a blank id returns null instead of matching
        // anything. Example: " abc " finds the task whose id is "abc".
        val normalizedTaskId = taskId.trim()
        if (normalizedTaskId.isEmpty()) return null
        // readAll re-enters the monitor already held by this method. Kotlin's @Synchronized
        // monitors are reentrant, so this does not block.
        return readAll().firstOrNull { task -> task.taskId == normalizedTaskId }
    }

    @Synchronized
    fun readForSurface(
        accountId: String,
        spaceId: String,
        surface: LocalUploadSurface
    ): List<LocalUploadTask> {
        // Both ids are trimmed before the exact comparison. A blank id on either side yields an
        // empty list without reading the file.
        val normalizedAccountId = accountId.trim()
        val normalizedSpaceId = spaceId.trim()
        if (normalizedAccountId.isEmpty() || normalizedSpaceId.isEmpty()) {
            return emptyList()
        }
        return readAll().filter { task ->
            task.accountId == normalizedAccountId &&
                task.spaceId == normalizedSpaceId &&
                task.surface == surface
        }
    }

    /**
     * Inserts or replaces the task with this id. The stored list stays sorted by createdAtEpochMs,
     * with ties broken by taskId, so the file order is deterministic.
     */
    @Synchronized
    fun upsert(task: LocalUploadTask) {
        synchronized(PROCESS_LOCK) {
            // Pruning comes first so expired tasks do not count against the budget. When something
            // expires, the pruned list is written at once, even if the budget check below then
            // throws.
            val withoutTask = pruneExpiredTasks(readTasksInternal(), System.currentTimeMillis())
                .filterNot { existing -> existing.taskId == task.taskId }
            val tasks = (withoutTask + task).sortedWith(
                compareBy<LocalUploadTask> { it.createdAtEpochMs }
                    .thenBy { it.taskId }
            )
            // Throws LocalUploadOutboxCapacityException before anything is written, so a task that
            // breaks a limit is never stored.
            enforceResourceBudget(tasks)
            writeAll(tasks)
            // Runs after the write, so a file belonging to a replaced task is removed only once
            // the new list is on disk.
            cleanupOrphanedMediaFiles(tasks)
        }
    }

    /**
     * Writes the media first, then asks taskFactory to build the task around the saved absolute
     * path, and upserts that task in the same PROCESS_LOCK section. Any failure after the save,
     * including one in the factory, removes the new file unless some stored task still refers to
     * it.
     */
    fun saveMediaFileAndUpsert(
        taskId: String,
        mimeType: String?,
        fileName: String?,
        bytes: ByteArray,
        taskFactory: (String) -> LocalUploadTask
    ): LocalUploadTask = synchronized(PROCESS_LOCK) {
        val normalizedTaskId = taskId.trim()
        require(normalizedTaskId.isNotEmpty()) { "taskId is required" }
        // Captured before saving. The target name depends only on the task id and extension, so
        // the new file can land on the same path the existing task already uses, and that file
        // must then survive a failure.
        val previousTask = readTasksInternal().firstOrNull { task ->
            task.taskId == normalizedTaskId
        }
        // The new file is not added to pendingMediaPaths. It is protected only by the task that
        // upsertInternal writes next.
        val savedPath = saveMediaFileInternal(
            taskId = normalizedTaskId,
            mimeType = mimeType,
            fileName = fileName,
            bytes = bytes
        )
        try {
            val task = taskFactory(savedPath)
            // A mismatched id throws IllegalArgumentException, which the catch below handles like
            // any other failure, so the orphaned file is removed.
            require(task.taskId == normalizedTaskId) {
                "The outbox task factory returned a different task id."
            }
            upsertInternal(task)
            task
        } catch (error: Throwable) {
            // Re-reads the metadata to learn whether the failed upsert had already published the
            // task. If a later step, such as orphan cleanup, threw after writeAll, the committed
            // task points at savedPath and the file must stay.
            val committedTask = readTasksInternal().firstOrNull { task ->
                task.taskId == normalizedTaskId
            }
            // Paths are compared as plain strings against the absolute path saveMediaFileInternal
            // returned.
            if (
                committedTask?.localFilePath != savedPath &&
                previousTask?.localFilePath != savedPath
            ) {
                deleteMediaFileInternal(savedPath)
            }
            // The original error is rethrown after cleanup, so callers see the real cause.
            throw error
        }
    }

    /**
     * Does the same steps as upsert but takes no lock of its own. It is called only from inside
     * saveMediaFileAndUpsert's PROCESS_LOCK section.
     */
    private fun upsertInternal(task: LocalUploadTask) {
        val withoutTask = pruneExpiredTasks(readTasksInternal(), System.currentTimeMillis())
            .filterNot { existing -> existing.taskId == task.taskId }
        val tasks = (withoutTask + task).sortedWith(
            compareBy<LocalUploadTask> { it.createdAtEpochMs }
                .thenBy { it.taskId }
        )
        enforceResourceBudget(tasks)
        writeAll(tasks)
        cleanupOrphanedMediaFiles(tasks)
    }

    /**
     * readTasksFromFile returns null both for a missing file and for one that fails to parse, so
     * either case falls through to the backup. When both fail the list is empty, and the next
     * write publishes only the new tasks.
     */
    private fun readTasksInternal(): List<LocalUploadTask> =
        readTasksFromFile(metadataFile)
            ?: readTasksFromFile(metadataBackupFile)
            ?: emptyList()

    /**
     * Changes only the state-related fields through withState. It skips pruning, the budget check
     * and orphan cleanup. It returns the updated task, or null when the id is blank or unknown.
     */
    @Synchronized
    fun updateState(
        taskId: String,
        state: LocalUploadTaskState,
        updatedAtEpochMs: Long,
        lastErrorKind: LocalUploadFailureKind? = null,
        lastErrorMessage: String? = null,
        nextRetryAtEpochMs: Long? = null
    ): LocalUploadTask? = synchronized(PROCESS_LOCK) {
        val normalizedTaskId = taskId.trim()
        // return@synchronized leaves the lock block with null, and that becomes the method's
        // result.
        if (normalizedTaskId.isEmpty()) return@synchronized null
        // Set from inside the map lambda. If several stored tasks shared the id, all of them would
        // be updated and this would hold the last one.
        var updatedTask: LocalUploadTask? = null
        val tasks = readTasksInternal().map { task ->
            if (task.taskId == normalizedTaskId) {
                task.withState(
                    state = state,
                    updatedAtEpochMs = updatedAtEpochMs,
                    lastErrorKind = lastErrorKind,
                    lastErrorMessage = lastErrorMessage,
                    nextRetryAtEpochMs = nextRetryAtEpochMs
                ).also { updatedTask = it }
            } else {
                task
            }
        }
        // When no task matched, the file is not rewritten.
        if (updatedTask != null) {
            writeAll(tasks)
        }
        updatedTask
    }

    /**
     * Keeps the task with the state and kind its failure resolves to, and the error detail.
     */
    fun recordFailure(
        taskId: String,
        resolution: LocalUploadFailureResolution,
        nowMillis: Long,
        errorDetail: String?,
    ): LocalUploadTask? = updateState(taskId, resolution.state, nowMillis, resolution.kind, errorDetail)

    /**
     * The server holds the upload: the task is marked synced.
     */
    fun markDone(taskId: String, nowMillis: Long): LocalUploadTask? =
        updateState(taskId, LocalUploadTaskState.SYNCED, nowMillis)

    /**
     * Deletes the media of every task with this id, writes the remaining tasks and sweeps orphans.
     * It returns false, and writes nothing, when the id is blank or absent.
     */
    @Synchronized
    fun remove(taskId: String): Boolean = synchronized(PROCESS_LOCK) {
        val normalizedTaskId = taskId.trim()
        if (normalizedTaskId.isEmpty()) return@synchronized false
        val existingTasks = readTasksInternal()
        val removedTasks = existingTasks.filter { task ->
            task.taskId == normalizedTaskId
        }
        val remaining = existingTasks.filterNot { task ->
            task.taskId == normalizedTaskId
        }
        // The id is known to have matched only when the filtered list is shorter than the
        // original.
        if (remaining.size == existingTasks.size) return@synchronized false
        // Media files are deleted before the shrunken list is written.
        removedTasks.forEach { task -> deleteMediaFileInternal(task.localFilePath) }
        writeAll(remaining)
        cleanupOrphanedMediaFiles(remaining)
        true
    }

    /**
     * Fixes the state to DELETION_TOMBSTONE and passes everything else through to
     * upsertDeletionTask.
     */
    @Synchronized
    fun upsertDeletionTombstone(
        accountId: String,
        spaceId: String,
        surface: LocalUploadSurface,
        targetDate: String,
        itemId: String,
        nowEpochMs: Long = System.currentTimeMillis(),
        relationshipLifecycleEpoch: String? = null,
        relationshipCapabilitySnapshotId: String? = null
    ): LocalUploadTask =
        upsertDeletionTask(
            accountId = accountId,
            spaceId = spaceId,
            surface = surface,
            targetDate = targetDate,
            itemId = itemId,
            state = LocalUploadTaskState.DELETION_TOMBSTONE,
            nowEpochMs = nowEpochMs,
            relationshipLifecycleEpoch = relationshipLifecycleEpoch,
            relationshipCapabilitySnapshotId = relationshipCapabilitySnapshotId
        )

    /**
     * Fixes the state to DELETION_PENDING and passes everything else through to
     * upsertDeletionTask.
     */
    @Synchronized
    fun upsertDeletionPending(
        accountId: String,
        spaceId: String,
        surface: LocalUploadSurface,
        targetDate: String,
        itemId: String,
        nowEpochMs: Long = System.currentTimeMillis(),
        relationshipLifecycleEpoch: String? = null,
        relationshipCapabilitySnapshotId: String? = null
    ): LocalUploadTask =
        upsertDeletionTask(
            accountId = accountId,
            spaceId = spaceId,
            surface = surface,
            targetDate = targetDate,
            itemId = itemId,
            state = LocalUploadTaskState.DELETION_PENDING,
            nowEpochMs = nowEpochMs,
            relationshipLifecycleEpoch = relationshipLifecycleEpoch,
            relationshipCapabilitySnapshotId = relationshipCapabilitySnapshotId
        )

    /**
     * Records a deletion of one Life Screen item under a deterministic task id. The id is built
     * from the surface, the date, an account and space fingerprint, the optional epoch and
     * snapshot, and the sanitized item id. Calling it again with the same identity replaces the
     * earlier task rather than adding another.
     */
    @Synchronized
    fun upsertDeletionTask(
        accountId: String,
        spaceId: String,
        surface: LocalUploadSurface,
        targetDate: String,
        itemId: String,
        state: LocalUploadTaskState,
        nowEpochMs: Long = System.currentTimeMillis(),
        relationshipLifecycleEpoch: String? = null,
        relationshipCapabilitySnapshotId: String? = null
    ): LocalUploadTask = synchronized(PROCESS_LOCK) {
        val normalizedAccountId = accountId.trim()
        val normalizedSpaceId = spaceId.trim()
        val normalizedTargetDate = targetDate.trim()
        val normalizedItemId = itemId.trim()
        // Blank optional ids become null, so an empty string and null describe the same identity
        // in both the task id and the replacement filter below.
        val normalizedRelationshipLifecycleEpoch =
            relationshipLifecycleEpoch?.trim()?.takeIf { value -> value.isNotEmpty() }
        val normalizedRelationshipCapabilitySnapshotId =
            relationshipCapabilitySnapshotId?.trim()?.takeIf { value -> value.isNotEmpty() }
        require(normalizedAccountId.isNotEmpty()) { "accountId is required" }
        require(normalizedSpaceId.isNotEmpty()) { "spaceId is required" }
        require(normalizedTargetDate.isNotEmpty()) { "targetDate is required" }
        require(normalizedItemId.isNotEmpty()) { "itemId is required" }
        // Only the two Life Screen media surfaces accept deletion tasks; any other surface throws
        // IllegalArgumentException.
        require(
            surface == LocalUploadSurface.LIFE_SCREEN_PHOTO ||
                surface == LocalUploadSurface.LIFE_SCREEN_VOICE
        ) { "Deletion tombstones are only supported for Life Screen media" }
        require(state.isDeletionState) {
            "Life Screen deletion tasks require a deletion state"
        }
        // A zero or negative clock value is stored as 1. Example: nowEpochMs 0 gives createdAt 1.
        val createdAtMs = nowEpochMs.coerceAtLeast(1L)
        // The slot key uses the raw, trimmed item id, while the task id uses its sanitized form.
        val slotKey = "delete:$normalizedItemId"
        val aggregateFingerprint = deletionIdentityFingerprint(
            accountId = normalizedAccountId,
            spaceId = normalizedSpaceId
        )
        // Each optional part adds "-" plus its sanitized value and adds nothing when absent, so
        // tasks with and without an epoch get different ids.
        val relationshipIdentityFragment = normalizedRelationshipLifecycleEpoch
            ?.let { value -> "-" + sanitizeFileComponent(value) }
            .orEmpty()
        val snapshotIdentityFragment = normalizedRelationshipCapabilitySnapshotId
            ?.let { value -> "-" + sanitizeFileComponent(value) }
            .orEmpty()
        // targetDate goes in unsanitized, while the item id is sanitized. Example: item id "photo
        // 7" ends the id with "-photo-7". The same string also serves as the idempotency key.
        val taskId =
            "life-screen-delete-" +
                surface.wireValue +
                "-$normalizedTargetDate-" +
                "$aggregateFingerprint" +
                relationshipIdentityFragment +
                snapshotIdentityFragment +
                "-" +
                sanitizeFileComponent(normalizedItemId)
        // A deletion has no media: no file path, size 0 and kind OTHER. The deleted item id
        // travels in payloadJson. A pending deletion starts with attemptCount 1 and a tombstone
        // with 0.
        val task = LocalUploadTask(
            taskId = taskId,
            accountId = normalizedAccountId,
            spaceId = normalizedSpaceId,
            relationshipLifecycleEpoch = normalizedRelationshipLifecycleEpoch,
            relationshipCapabilitySnapshotId = normalizedRelationshipCapabilitySnapshotId,
            surface = surface,
            targetDate = normalizedTargetDate,
            targetSlotKey = slotKey,
            mediaKind = LocalUploadMediaKind.OTHER,
            mimeType = null,
            fileName = null,
            sizeBytes = 0L,
            localFilePath = null,
            thumbnailPath = null,
            payloadJson = simpleJsonObject(
                "deletedItemId" to simpleJsonString(normalizedItemId)
            ),
            idempotencyKey = taskId,
            state = state,
            attemptCount = if (state == LocalUploadTaskState.DELETION_PENDING) 1 else 0,
            lastErrorKind = null,
            lastErrorMessage = null,
            nextRetryAtEpochMs = null,
            createdAtEpochMs = createdAtMs,
            updatedAtEpochMs = createdAtMs
        )
        // Pruning uses the wall clock, not nowEpochMs, which only sets the task's timestamps.
        val currentEpochMs = System.currentTimeMillis()
        // Besides a task with the same id, any deletion task with the same account, space, epoch,
        // snapshot, surface, date and slot is dropped. This leaves at most one deletion task per
        // slot and identity, whether tombstone or pending.
        val tasks = (pruneExpiredTasks(readTasksInternal(), currentEpochMs).filterNot { existing ->
            existing.taskId == task.taskId ||
                (
                    existing.isDeletionTask &&
                        existing.accountId == task.accountId &&
                        existing.spaceId == task.spaceId &&
                        existing.relationshipLifecycleEpoch == task.relationshipLifecycleEpoch &&
                        existing.relationshipCapabilitySnapshotId ==
                            task.relationshipCapabilitySnapshotId &&
                        existing.surface == task.surface &&
                        existing.targetDate == task.targetDate &&
                        existing.targetSlotKey == task.targetSlotKey
                    )
        } + task)
            .sortedWith(
                compareBy<LocalUploadTask> { it.createdAtEpochMs }
                    .thenBy { it.taskId }
            )
        // Tombstones are left out of the budget entirely. A pending deletion counts toward the
        // task limits but never toward media bytes.
        enforceResourceBudget(tasks)
        writeAll(tasks)
        cleanupOrphanedMediaFiles(tasks)
        task
    }

    /**
     * Returns both tombstones and pending deletions for one exact identity. A null epoch or
     * snapshot matches only tasks where that field is also null. Pruning uses the supplied
     * nowEpochMs and may rewrite the file.
     */
    @Synchronized
    fun readDeletionTombstones(
        accountId: String,
        spaceId: String,
        surface: LocalUploadSurface,
        targetDate: String,
        relationshipLifecycleEpoch: String? = null,
        relationshipCapabilitySnapshotId: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): List<LocalUploadTask> = synchronized(PROCESS_LOCK) {
        val normalizedAccountId = accountId.trim()
        val normalizedSpaceId = spaceId.trim()
        val normalizedTargetDate = targetDate.trim()
        val normalizedRelationshipLifecycleEpoch =
            relationshipLifecycleEpoch?.trim()?.takeIf { value -> value.isNotEmpty() }
        val normalizedRelationshipCapabilitySnapshotId =
            relationshipCapabilitySnapshotId?.trim()?.takeIf { value -> value.isNotEmpty() }
        // Only a blank date short-circuits. The account and space ids are trimmed and compared as
        // they are.
        if (normalizedTargetDate.isEmpty()) return@synchronized emptyList()
        pruneExpiredTasks(readTasksInternal(), nowEpochMs).filter { task ->
            task.accountId == normalizedAccountId &&
                task.spaceId == normalizedSpaceId &&
                task.surface == surface &&
                task.targetDate == normalizedTargetDate &&
                task.isDeletionTask &&
                task.relationshipLifecycleEpoch == normalizedRelationshipLifecycleEpoch &&
                task.relationshipCapabilitySnapshotId ==
                    normalizedRelationshipCapabilitySnapshotId
        }
    }

    /**
     * Saves the payload and marks its canonical path as pending, so orphan sweeps keep it until a
     * stored task references it or deleteMediaFile removes it. The pending mark lasts only for
     * this process.
     */
    @Synchronized
    fun saveMediaFile(
        taskId: String,
        mimeType: String?,
        fileName: String?,
        bytes: ByteArray
    ): String = synchronized(PROCESS_LOCK) {
        saveMediaFileInternal(taskId, mimeType, fileName, bytes).also { path ->
            File(path).canonicalPathOrNull()?.let { pendingMediaPaths.add(it) }
        }
    }

    /**
     * The caller must hold PROCESS_LOCK. It checks the per-file and total limits, writes to a
     * unique temp file and renames it to "<sanitized id>.<ext>". It returns the absolute path.
     */
    private fun saveMediaFileInternal(
        taskId: String,
        mimeType: String?,
        fileName: String?,
        bytes: ByteArray
    ): String {
        val normalizedTaskId = taskId.trim()
        require(normalizedTaskId.isNotEmpty()) { "taskId is required" }
        // An empty payload is rejected, which keeps every stored media file at least one byte
        // long. readMediaBytesInsideOutbox relies on that.
        require(bytes.isNotEmpty()) { "bytes are required" }
        // The per-file limit is checked before any disk work.
        if (bytes.size.toLong() > resourcePolicy.maxMediaFileBytes) {
            throw LocalUploadOutboxCapacityException(
                "Local upload media exceeds the per-file resource limit."
            )
        }
        // Sweeping expired tasks and orphaned files first keeps stale files from counting toward
        // the total limit.
        cleanupOrphanedMediaFiles(pruneExpiredTasks(readTasksInternal(), System.currentTimeMillis()))
        // Files already saved for this task id are left out, since the new file replaces them. A
        // missing directory counts as 0 bytes. Example: ids "t 1" and "t-1" both match "t-1.jpg".
        val existingMediaBytes = mediaDirectory.listFiles()
            ?.asSequence()
            ?.filter { file -> file.isFile && !isMediaFileForTask(file, normalizedTaskId) }
            ?.sumOf { file -> file.length().coerceAtLeast(0L) }
            ?: 0L
        // Written as existing > max - size so the sum cannot overflow. Example: with a max of 100
        // and 90 bytes existing, a 20-byte file fails because 90 > 80.
        if (existingMediaBytes > resourcePolicy.maxTotalMediaBytes - bytes.size) {
            throw LocalUploadOutboxCapacityException(
                "Local upload media exceeds the total resource limit."
            )
        }
        mediaDirectory.mkdirs()
        val extension = inferExtension(fileName, mimeType)
        val targetFile = File(
            mediaDirectory,
            sanitizeFileComponent(normalizedTaskId) + extension.takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty()
        )
        // The leading dot and the random UUID keep concurrent attempts for one task apart. Sharing
        // the target's directory keeps the rename on one file system.
        val temporaryFile = File(
            mediaDirectory,
            "." + sanitizeFileComponent(normalizedTaskId) + "-" +
                UUID.randomUUID() + ".tmp"
        )
        try {
            FileOutputStream(temporaryFile).use { stream ->
                stream.write(bytes)
                stream.flush()
                // Forces the bytes to storage before the rename publishes the name, so after a
                // crash the target never names a partly written file.
                stream.fd.sync()
            }
            // File.renameTo reports failure by returning false, so it is turned into an
            // IOException here.
            if (!temporaryFile.renameTo(targetFile)) {
                throw IOException("Unable to atomically publish local upload media.")
            }
        } catch (error: Exception) {
            // The temp file is removed on any failure and the original exception is rethrown.
            temporaryFile.delete()
            throw error
        }
        return targetFile.absolutePath
    }

    /**
     * A path outside the media directory, or a blank path, is ignored without error.
     */
    @Synchronized
    fun deleteMediaFile(path: String?) {
        synchronized(PROCESS_LOCK) {
            deleteMediaFileInternal(path)
        }
    }

    /**
     * By default a read is capped at the same per-file limit used when saving.
     */
    @Synchronized
    fun readMediaBytesInsideOutbox(
        path: String?,
        maxBytes: Long = resourcePolicy.maxMediaFileBytes
    ): ByteArray = synchronized(PROCESS_LOCK) {
        readMediaBytesInsideOutboxInternal(path, maxBytes)
    }

    private fun readMediaBytesInsideOutboxInternal(path: String?, maxBytes: Long): ByteArray {
        require(maxBytes > 0) { "maxBytes must be positive" }
        // Paths that resolve outside the media directory, and blank paths, throw
        // IllegalArgumentException instead of being read.
        val mediaFile = mediaFileInsideOutbox(path)
            ?: throw IllegalArgumentException("Local upload media path is outside the outbox.")
        if (!mediaFile.isFile) {
            throw IllegalArgumentException("Local upload media does not exist.")
        }
        val declaredSize = mediaFile.length()
        // The on-disk length must lie between 1 and maxBytes, so an empty file fails here too.
        require(declaredSize in 1L..maxBytes) {
            "Local upload media exceeds the allowed read size."
        }
        // The initial buffer capacity is capped at 16 KiB; the stream grows as needed.
        val output = ByteArrayOutputStream(minOf(mediaFile.length(), 16384L).toInt())
        var copiedBytes = 0L
        FileInputStream(mediaFile).use { input ->
            val buffer = ByteArray(16384)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                copiedBytes += read
                // Bytes are counted as they are read, so a file that grows after the length check
                // is still cut off at maxBytes.
                require(copiedBytes <= maxBytes) {
                    "Local upload media exceeds the allowed read size."
                }
                output.write(buffer, 0, read)
            }
        }
        // Catches a file that was emptied between the length check and the read.
        require(output.size() > 0) { "Local upload media is empty." }
        return output.toByteArray()
    }

    /**
     * Run at process start. Tasks left in UPLOADING by a previous process go back to QUEUED with
     * no retry time, keeping their last error. It returns the pruned and updated list.
     */
    @Synchronized
    fun restoreAfterProcessStart(nowEpochMs: Long): List<LocalUploadTask> =
        synchronized(PROCESS_LOCK) {
            val retainedTasks = pruneExpiredTasks(readTasksInternal(), nowEpochMs)
            var changed = false
            val updatedTasks = retainedTasks.map { task ->
                if (task.state == LocalUploadTaskState.UPLOADING) {
                    changed = true
                    task.withState(
                        state = LocalUploadTaskState.QUEUED,
                        updatedAtEpochMs = nowEpochMs,
                        lastErrorKind = task.lastErrorKind,
                        lastErrorMessage = task.lastErrorMessage,
                        nextRetryAtEpochMs = null
                    )
                } else {
                    task
                }
            }
            if (changed) {
                // Writes only when a state changed. Pruning above has already written its own
                // result if anything expired.
                writeAll(updatedTasks)
            }
            // Always sweeps. pendingMediaPaths is in-memory and starts empty in a new process, so
            // a file saved but never attached to a task before a restart is deleted here.
            cleanupOrphanedMediaFiles(updatedTasks)
            updatedTasks
        }

    /**
     * Removes the metadata, backup and temp files, every entry in the media directory, and then
     * the directory itself.
     */
    @Synchronized
    fun clear() {
        synchronized(PROCESS_LOCK) {
            if (metadataFile.exists()) {
                metadataFile.delete()
            }
            if (metadataBackupFile.exists()) {
                metadataBackupFile.delete()
            }
            if (metadataTempFile.exists()) {
                metadataTempFile.delete()
            }
            mediaDirectory.listFiles()?.forEach { file -> file.deleteRecursively() }
            mediaDirectory.delete()
        }
    }

    /**
     * Only tasks that are neither synced nor tombstones count. The checks run in order: total
     * count, per-scope count, per-scope bytes, total bytes. The first breach throws
     * LocalUploadOutboxCapacityException.
     */
    private fun enforceResourceBudget(tasks: List<LocalUploadTask>) {
        val pendingTasks = tasks.filter { task ->
            task.state != LocalUploadTaskState.SYNCED && !task.isDeletionTombstone
        }
        if (pendingTasks.size > resourcePolicy.maxPendingTaskCount) {
            throw LocalUploadOutboxCapacityException(
                "Local upload queue exceeds the task count resource limit."
            )
        }

        // Tasks are grouped by the data-class equality of LocalUploadResourceScope.
        pendingTasks.groupBy(::resourceScope).forEach { (_, scopedTasks) ->
            if (scopedTasks.size > resourcePolicy.maxPendingTaskCountPerScope) {
                throw LocalUploadOutboxCapacityException(
                    "Local upload scope exceeds the task count resource limit."
                )
            }
            // A saturating sum. Once a value would pass the limit or overflow, the total pins at
            // limit + 1 and stays there. Example: limit 100, bytes 60 then 50; the second step
            // sees 60 > 50 and yields 101.
            val scopedMediaBytes = scopedTasks
                .asSequence()
                .filterNot(LocalUploadTask::isDeletionTask)
                .map(::effectiveMediaBytes)
                .fold(0L) { total, bytes ->
                    if (
                        bytes > resourcePolicy.maxMediaBytesPerScope ||
                            total > resourcePolicy.maxMediaBytesPerScope - bytes
                    ) {
                        resourcePolicy.maxMediaBytesPerScope + 1
                    } else {
                        total + bytes
                    }
                }
            if (scopedMediaBytes > resourcePolicy.maxMediaBytesPerScope) {
                throw LocalUploadOutboxCapacityException(
                    "Local upload scope exceeds the media resource limit."
                )
            }
        }

        // Same saturating sum across all scopes, checked against the total limit.
        val totalMediaBytes = pendingTasks
            .asSequence()
            .filterNot(LocalUploadTask::isDeletionTask)
            .map(::effectiveMediaBytes)
            .fold(0L) { total, bytes ->
                if (
                    bytes > resourcePolicy.maxTotalMediaBytes ||
                        total > resourcePolicy.maxTotalMediaBytes - bytes
                ) {
                    resourcePolicy.maxTotalMediaBytes + 1
                } else {
                    total + bytes
                }
            }
        if (totalMediaBytes > resourcePolicy.maxTotalMediaBytes) {
            throw LocalUploadOutboxCapacityException(
                "Local upload queue exceeds the total media resource limit."
            )
        }
    }

    /**
     * Ids are trimmed and blank optional fields become null, so tasks differing only in whitespace
     * share a scope.
     */
    private fun resourceScope(task: LocalUploadTask): LocalUploadResourceScope =
        LocalUploadResourceScope(
            accountId = task.accountId.trim(),
            spaceId = task.spaceId.trim(),
            relationshipLifecycleEpoch =
                task.relationshipLifecycleEpoch?.trim()?.takeIf(String::isNotEmpty),
            relationshipCapabilitySnapshotId =
                task.relationshipCapabilitySnapshotId?.trim()?.takeIf(String::isNotEmpty),
            surface = task.surface
        )

    /**
     * Takes the larger of the declared size and the real file size. Example: declared 10 with a
     * 25-byte file counts as 25. Files outside the media directory count as 0.
     */
    private fun effectiveMediaBytes(task: LocalUploadTask): Long =
        maxOf(task.sizeBytes, task.localFilePath?.let(::mediaFileSizeInsideOutbox) ?: 0L)

    private fun mediaFileSizeInsideOutbox(path: String): Long {
        val mediaFile = mediaFileInsideOutbox(path) ?: return 0L
        return mediaFile.length().coerceAtLeast(0L)
    }

    private fun pruneExpiredTasks(
        tasks: List<LocalUploadTask>,
        nowEpochMs: Long
    ): List<LocalUploadTask> {
        // The clock is clamped to at least 1 and the cutoff to at least 0. Example: 1000 ms
        // retention at now 5000 gives cutoff 4000; a terminal task updated at 4000 expires, one
        // updated at 4001 stays.
        val safeNowEpochMs = nowEpochMs.coerceAtLeast(1L)
        val retentionCutoffEpochMs =
            (safeNowEpochMs - resourcePolicy.terminalTaskRetentionMs).coerceAtLeast(0L)
        // Synced tasks, and tombstones or terminal failures older than the retention cutoff, expire.
        val expiredTasks = tasks.filterNot { task ->
            task.state != LocalUploadTaskState.SYNCED &&
                (
                    !task.isDeletionTombstone ||
                        task.updatedAtEpochMs > retentionCutoffEpochMs
                    ) &&
                (
                    task.state != LocalUploadTaskState.FAILED_TERMINAL ||
                        task.updatedAtEpochMs > retentionCutoffEpochMs
                    )
        }
        // When nothing expires the input list is returned unchanged and nothing is written.
        if (expiredTasks.isEmpty()) return tasks
        expiredTasks.forEach { task -> deleteMediaFileInternal(task.localFilePath) }
        // Membership uses LocalUploadTask's equals.
        val retainedTasks = tasks.filterNot { task -> task in expiredTasks }
        // The pruned list is written here, inside pruning, so it stays on disk even if the caller
        // later throws.
        writeAll(retainedTasks)
        return retainedTasks
    }

    private fun cleanupOrphanedMediaFiles(tasks: List<LocalUploadTask>) {
        // Only top-level files are considered. Any file whose canonical path no task references and
        // that is not awaiting its task's upsert is deleted, including leftover temp files.
        val referencedFiles = tasks
            .mapNotNull { task -> mediaFileInsideOutbox(task.localFilePath)?.canonicalPathOrNull() }
            .toSet()
        // Once a task lists a saved file, the task protects it, so the pending mark is dropped.
        pendingMediaPaths.removeAll(referencedFiles)
        // listFiles returns null when the directory is missing, and then nothing is swept.
        mediaDirectory.listFiles()?.forEach { file ->
            val canonicalPath = file.canonicalPathOrNull()
            if (file.isFile && canonicalPath !in referencedFiles && canonicalPath !in pendingMediaPaths) {
                file.delete()
            }
        }
    }

    /**
     * Compares the name before the last dot with the sanitized id. Example: "t-1.jpg" matches id
     * "t 1". Temp names start with "." and carry a UUID, so they do not match.
     */
    private fun isMediaFileForTask(file: File, taskId: String): Boolean =
        file.nameWithoutExtension == sanitizeFileComponent(taskId)

    /**
     * Both paths are canonicalized, which resolves ".." and symbolic links. A path is accepted
     * only if it lies strictly below the media directory. Example: "/r/media2/x" and
     * "/r/media/../tasks-v1.json" are both refused. Any I/O error yields null.
     */
    private fun mediaFileInsideOutbox(path: String?): File? {
        val rawPath = path?.trim().orEmpty()
        if (rawPath.isEmpty()) return null
        return runCatching {
            val root = mediaDirectory.canonicalFile
            val candidate = File(rawPath).canonicalFile
            candidate.takeIf { file ->
                val filePath = file.path
                filePath != root.path && filePath.startsWith(root.path + File.separator)
            }
        }.getOrNull()
    }

    private fun deleteMediaFileInternal(path: String?) {
        val mediaFile = mediaFileInsideOutbox(path) ?: return
        // The path is canonical here, so this removes the same string saveMediaFile added.
        pendingMediaPaths.remove(mediaFile.path)
        if (mediaFile.exists()) {
            mediaFile.delete()
        }
    }

    private fun File.canonicalPathOrNull(): String? =
        runCatching { canonicalPath }.getOrNull()

    /**
     * Creates the directory, then writes and syncs the temp file. It copies the current metadata
     * to the backup, then renames the temp onto the metadata file. The backup therefore always
     * holds the previously published list.
     */
    private fun writeAll(tasks: List<LocalUploadTask>) {
        metadataFile.parentFile?.mkdirs()
        val payload = serializer.toJson(tasks).toByteArray(Charsets.UTF_8)
        FileOutputStream(metadataTempFile).use { stream ->
            stream.write(payload)
            stream.flush()
            stream.fd.sync()
        }
        if (metadataFile.isFile) {
            metadataFile.copyTo(metadataBackupFile, overwrite = true)
        }
        // On failure the temp file is removed and an IOException is thrown, leaving the old
        // metadata and the refreshed backup in place.
        if (!metadataTempFile.renameTo(metadataFile)) {
            metadataTempFile.delete()
            throw IOException("Unable to atomically publish local upload metadata.")
        }
    }

    /**
     * Read errors and parse failures both become null, which readTasksInternal treats as a cue to
     * try the backup.
     */
    private fun readTasksFromFile(file: File): List<LocalUploadTask>? {
        if (!file.isFile) return null
        return runCatching {
            serializer.fromJson(file.readText())
        }.getOrNull()
    }

    private fun inferExtension(fileName: String?, mimeType: String?): String {
        // The text after the last dot in the file name wins, lowercased. Example: "photo.JPG"
        // gives "jpg". A name without a dot yields "", and the MIME type decides.
        val explicitExtension = fileName?.trim().orEmpty().substringAfterLast('.', "").trim().lowercase(Locale.ROOT)
        if (explicitExtension.isNotEmpty()) return explicitExtension
        // Unknown or missing MIME types map to "bin", so the result is never empty.
        return when (mimeType?.trim()?.lowercase(Locale.ROOT)) {
            "image/png" -> "png"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/webp" -> "webp"
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
            "audio/aac" -> "aac"
            "video/mp4" -> "mp4"
            "video/x-m4v" -> "m4v"
            "video/webm" -> "webm"
            "video/quicktime" -> "mov"
            "video/3gpp" -> "3gp"
            else -> "bin"
        }
    }

    /**
     * Replaces every character that is not a letter or digit with '-' and keeps the length.
     * Example: "a.b/c" becomes "a-b-c". Different inputs can map to the same result.
     */
    private fun sanitizeFileComponent(value: String): String =
        value.map { char -> if (char.isLetterOrDigit()) char else '-' }.joinToString(separator = "")

    private fun deletionIdentityFingerprint(accountId: String, spaceId: String): String {
        // Short deterministic fingerprint of the account/space pair, used in deletion task ids.
        val encoded = listOf(accountId, spaceId).joinToString(separator = "\u0000")
        return UUID.nameUUIDFromBytes(encoded.toByteArray(Charsets.UTF_8))
            .toString()
            .replace("-", "")
            .take(12)
    }

    /**
     * Grouping key for the per-scope budget limits. Its fields are the normalized values from
     * resourceScope.
     */
    private data class LocalUploadResourceScope(
        val accountId: String,
        val spaceId: String,
        val relationshipLifecycleEpoch: String?,
        val relationshipCapabilitySnapshotId: String?,
        val surface: LocalUploadSurface
    )

    class Serializer {
        /**
         * Values are JSON fragments: strings go through simpleJsonString, numbers through
         * toString, and the task array is joined by hand.
         */
        fun toJson(tasks: List<LocalUploadTask>): String =
            simpleJsonObject(
                "schemaVersion" to "1",
                "tasks" to tasks.joinToString(
                    prefix = "[",
                    postfix = "]",
                    transform = ::taskToJson
                )
            )

        /**
         * A document that fails to parse yields null, so readTasksInternal falls back to the
         * backup. A single bad task is dropped, and the rest are kept.
         */
        fun fromJson(raw: String): List<LocalUploadTask>? {
            return try {
                val root = SimpleJsonObject.parse(raw)
                root.objectList("tasks").mapNotNull(::taskFromJson)
            } catch (error: Exception) {
                null
            }
        }

        /**
         * Blank optional strings become null. Epoch and snapshot are trimmed first, and the other
         * optional strings are only checked for blankness.
         */
        private fun taskToJson(task: LocalUploadTask): String =
            simpleJsonObject(
                "taskId" to simpleJsonString(task.taskId),
                "accountId" to simpleJsonString(task.accountId),
                "spaceId" to simpleJsonString(task.spaceId),
                "relationshipLifecycleEpoch" to task.relationshipLifecycleEpoch
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                    ?.let(::simpleJsonString),
                "relationshipCapabilitySnapshotId" to task.relationshipCapabilitySnapshotId
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                    ?.let(::simpleJsonString),
                "surface" to simpleJsonString(task.surface.wireValue),
                "targetDate" to task.targetDate?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "targetSlotKey" to simpleJsonString(task.targetSlotKey),
                "mediaKind" to simpleJsonString(task.mediaKind.wireValue),
                "mimeType" to task.mimeType?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "fileName" to task.fileName?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "sizeBytes" to task.sizeBytes.toString(),
                "localFilePath" to task.localFilePath?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "thumbnailPath" to task.thumbnailPath?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "payloadJson" to task.payloadJson?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "idempotencyKey" to simpleJsonString(task.idempotencyKey),
                "state" to simpleJsonString(task.state.wireValue),
                "attemptCount" to task.attemptCount.toString(),
                "lastErrorKind" to task.lastErrorKind?.wireValue?.let(::simpleJsonString),
                "lastErrorMessage" to task.lastErrorMessage?.takeIf(String::isNotBlank)?.let(::simpleJsonString),
                "nextRetryAtEpochMs" to task.nextRetryAtEpochMs?.toString(),
                "createdAtEpochMs" to task.createdAtEpochMs.toString(),
                "updatedAtEpochMs" to task.updatedAtEpochMs.toString()
            )

        /**
         * A missing required field throws and yields null. An unknown surface, media kind or state
         * returns null through the elvis. An unknown error kind becomes null without dropping the
         * task. A missing idempotency key falls back to taskId. attemptCount is clamped to at
         * least 0, and a retry time of 0 or less becomes null.
         */
        private fun taskFromJson(json: SimpleJsonObject): LocalUploadTask? {
            return try {
                LocalUploadTask(
                    taskId = json.requiredString("taskId"),
                    accountId = json.requiredString("accountId"),
                    spaceId = json.requiredString("spaceId"),
                    relationshipLifecycleEpoch = json.string("relationshipLifecycleEpoch"),
                    relationshipCapabilitySnapshotId =
                        json.string("relationshipCapabilitySnapshotId"),
                    surface = LocalUploadSurface.fromWireValue(json.requiredString("surface")) ?: return null,
                    targetDate = json.string("targetDate"),
                    targetSlotKey = json.requiredString("targetSlotKey"),
                    mediaKind = LocalUploadMediaKind.fromWireValue(json.requiredString("mediaKind")) ?: return null,
                    mimeType = json.string("mimeType"),
                    fileName = json.string("fileName"),
                    sizeBytes = json.long("sizeBytes", 0L),
                    localFilePath = json.string("localFilePath"),
                    thumbnailPath = json.string("thumbnailPath"),
                    payloadJson = json.string("payloadJson"),
                    idempotencyKey = json.string("idempotencyKey") ?: json.requiredString("taskId"),
                    state = LocalUploadTaskState.fromWireValue(json.requiredString("state")) ?: return null,
                    attemptCount = json.long("attemptCount", 0L).toInt().coerceAtLeast(0),
                    lastErrorKind = json.string("lastErrorKind")?.let { value ->
                        LocalUploadFailureKind.fromWireValue(value)
                    },
                    lastErrorMessage = json.string("lastErrorMessage"),
                    nextRetryAtEpochMs = json.long("nextRetryAtEpochMs", -1L).takeIf { value -> value > 0L },
                    createdAtEpochMs = json.long("createdAtEpochMs", 0L),
                    updatedAtEpochMs = json.long("updatedAtEpochMs", 0L)
                )
            } catch (error: Exception) {
                null
            }
        }

    }

    /**
     * Shared by every instance in the process and cleared only as tasks come to reference the
     * saved files.
     */
    companion object {
        // Canonical paths saved through saveMediaFile that no task references yet. Guarded by
        // PROCESS_LOCK.
        private val pendingMediaPaths = mutableSetOf<String>()

        /**
         * The metadata lives at filesDir/local-upload-outbox/tasks-v1.json, and media under
         * filesDir/local-upload-outbox/media. The application context supplies filesDir, so any
         * Context gives the same location.
         */
        fun fromContext(context: Context): LocalUploadOutbox =
            LocalUploadOutbox(
                metadataFile = File(
                    File(context.applicationContext.filesDir, "local-upload-outbox"),
                    "tasks-v1.json"
                )
            )
    }
}
