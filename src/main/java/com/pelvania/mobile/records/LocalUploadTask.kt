/*
 * Models one local upload or deletion task as an immutable record. The constructor rejects blank
 * identifiers, negative counts or sizes, and an update time earlier than the creation time.
 * Derived flags read the state to decide between foreground and background retry. State changes go
 * through withState, which returns a validated copy.
 */
package com.pelvania.mobile.records

data class LocalUploadTask(
    val taskId: String,
    val accountId: String,
    val spaceId: String,
    val relationshipLifecycleEpoch: String? = null,
    val relationshipCapabilitySnapshotId: String? = null,
    val surface: LocalUploadSurface,
    val targetDate: String? = null,
    val targetSlotKey: String,
    val mediaKind: LocalUploadMediaKind,
    val mimeType: String? = null,
    val fileName: String? = null,
    val sizeBytes: Long = 0L,
    val localFilePath: String? = null,
    val thumbnailPath: String? = null,
    val payloadJson: String? = null,
    val idempotencyKey: String = taskId,
    val state: LocalUploadTaskState,
    val attemptCount: Int = 0,
    val lastErrorKind: LocalUploadFailureKind? = null,
    val lastErrorMessage: String? = null,
    val nextRetryAtEpochMs: Long? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
) {
    /**
     * The init block runs on construction and again on every copy, so tasks returned by withState
     * are checked too.
     */
    init {
        require(taskId.trim().isNotEmpty()) { "taskId is required" }
        require(accountId.trim().isNotEmpty()) { "accountId is required" }
        require(spaceId.trim().isNotEmpty()) { "spaceId is required" }
        require(targetSlotKey.trim().isNotEmpty()) { "targetSlotKey is required" }
        // idempotencyKey defaults to taskId, so this check fails only when a blank key is passed
        // explicitly.
        require(idempotencyKey.trim().isNotEmpty()) { "idempotencyKey is required" }
        require(attemptCount >= 0) { "attemptCount cannot be negative" }
        require(sizeBytes >= 0L) { "sizeBytes cannot be negative" }
        require(createdAtEpochMs > 0L) { "createdAtEpochMs is required" }
        // An update time equal to the creation time passes, so a freshly created task may use one
        // timestamp for both.
        require(updatedAtEpochMs >= createdAtEpochMs) { "updatedAtEpochMs cannot precede createdAtEpochMs" }
    }

    val isRetryable: Boolean
        get() = state == LocalUploadTaskState.QUEUED ||
            state == LocalUploadTaskState.FAILED_RETRYABLE ||
            state == LocalUploadTaskState.PAUSED_NETWORK ||
            state == LocalUploadTaskState.PAUSED_POLICY

    /**
     * Matches isRetryable except for PAUSED_POLICY, so policy-paused tasks count as retryable but
     * not as background-retryable.
     */
    val isBackgroundRetryable: Boolean
        get() = state == LocalUploadTaskState.QUEUED ||
            state == LocalUploadTaskState.FAILED_RETRYABLE ||
            state == LocalUploadTaskState.PAUSED_NETWORK

    val isDeletionTombstone: Boolean
        get() = state == LocalUploadTaskState.DELETION_TOMBSTONE

    val isDeletionPending: Boolean
        get() = state.isDeletionPending

    val isDeletionTask: Boolean
        get() = state.isDeletionState

    /**
     * The error fields and retry time default to their current values, so a caller must pass null
     * to clear them. attemptCount is left unchanged here.
     */
    fun withState(
        state: LocalUploadTaskState,
        updatedAtEpochMs: Long,
        lastErrorKind: LocalUploadFailureKind? = this.lastErrorKind,
        lastErrorMessage: String? = this.lastErrorMessage,
        nextRetryAtEpochMs: Long? = this.nextRetryAtEpochMs,
    ): LocalUploadTask {
        // The update time is raised to createdAtEpochMs if it is earlier, so the copy's init check
        // cannot fail on it. For example, created 1000 and passed 900 gives 1000.
        return copy(
            state = state,
            lastErrorKind = lastErrorKind,
            lastErrorMessage = lastErrorMessage,
            nextRetryAtEpochMs = nextRetryAtEpochMs,
            updatedAtEpochMs = maxOf(updatedAtEpochMs, createdAtEpochMs),
        )
    }
}
