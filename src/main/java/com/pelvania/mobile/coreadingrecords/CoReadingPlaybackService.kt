package com.pelvania.mobile.coreadingrecords

internal fun coReadingPlaybackNotificationActionLabels(playing: Boolean): List<String> {
    // Label order is fixed: skip back, play/pause, skip forward, stop. Only the second label
    // depends on `playing`.
    return listOf("后退15秒", if (playing) "暂停" else "播放", "前进15秒", "停止")
}

internal fun shouldStartCoReadingPlaybackServiceForPlay(
    request: CoReadingPlaybackRequest
): Boolean {
    return request.accountId.isNotBlank() &&
        request.recordId.isNotBlank() &&
        request.audioUrl.isNotBlank()
}

internal fun resolveCoReadingPlaybackStartCommand(
    action: String?,
    hasAccountIdExtra: Boolean,
    hasRecordIdExtra: Boolean,
    hasAudioUrlExtra: Boolean,
    hasActiveRecord: Boolean,
    hasDurationExtra: Boolean = false,
    hasPositionExtra: Boolean = false
): CoReadingPlaybackStartCommand {
    // Duration and position count as play extras too, so a PLAY that carries only a position or
    // duration is rejected rather than treated as a resume.
    val hasAnyPlayExtra = hasAccountIdExtra ||
        hasRecordIdExtra ||
        hasAudioUrlExtra ||
        hasDurationExtra ||
        hasPositionExtra
    // STOP needs no active record. A null or unknown action is rejected.
    return when (action) {
        "com.pelvania.mobile.coreadingrecords.SKIP_BACK" -> {
            if (hasActiveRecord) CoReadingPlaybackStartCommand.SKIP_BACK
            else CoReadingPlaybackStartCommand.REJECT
        }

        "com.pelvania.mobile.coreadingrecords.SKIP_FORWARD" -> {
            if (hasActiveRecord) CoReadingPlaybackStartCommand.SKIP_FORWARD
            else CoReadingPlaybackStartCommand.REJECT
        }

        "com.pelvania.mobile.coreadingrecords.PAUSE" -> {
            if (hasActiveRecord) CoReadingPlaybackStartCommand.PAUSE
            else CoReadingPlaybackStartCommand.REJECT
        }

        "com.pelvania.mobile.coreadingrecords.PLAY" -> {
            when {
                // Duration and position are optional for a new request.
                hasAccountIdExtra && hasRecordIdExtra && hasAudioUrlExtra -> {
                    CoReadingPlaybackStartCommand.PLAY_REQUEST
                }
                // A play action without any extras resumes the active record.
                !hasAnyPlayExtra && hasActiveRecord -> CoReadingPlaybackStartCommand.RESUME
                else -> CoReadingPlaybackStartCommand.REJECT
            }
        }

        "com.pelvania.mobile.coreadingrecords.SEEK" -> {
            // Seeking needs both an active record and a target position.
            if (hasActiveRecord && hasPositionExtra) CoReadingPlaybackStartCommand.SEEK
            else CoReadingPlaybackStartCommand.REJECT
        }

        "com.pelvania.mobile.coreadingrecords.STOP" -> CoReadingPlaybackStartCommand.STOP
        else -> CoReadingPlaybackStartCommand.REJECT
    }
}

internal fun resolveCoReadingPlaybackPendingSeekPosition(startPositionMs: Long): Long {
    // Negative start positions become zero, e.g. -500 gives 0.
    return startPositionMs.coerceAtLeast(0L)
}

internal fun shouldShowCoReadingPlaybackPreparing(
    accountId: String?,
    recordId: String?,
    desiredPlaying: Boolean,
    prepared: Boolean,
    playing: Boolean,
    errorMessage: String?
): Boolean {
    // A blank error message counts as no error.
    return !accountId.isNullOrBlank() &&
        !recordId.isNullOrBlank() &&
        desiredPlaying &&
        !prepared &&
        !playing &&
        errorMessage.isNullOrBlank()
}

internal fun resolveCoReadingPlaybackSnapshotAfterCompletion(): CoReadingPlaybackSnapshot {
    // Completion clears the record and resets position and duration to zero. The error message
    // falls back to its null default.
    return CoReadingPlaybackSnapshot(
        accountId = null,
        recordId = null,
        playing = false,
        preparing = false,
        positionMs = 0L,
        durationMs = 0L
    )
}

internal fun shouldStartCoReadingPlaybackAfterPrepare(
    generation: Int,
    currentGeneration: Int,
    samePlayer: Boolean,
    desiredPlaying: Boolean
): Boolean {
    // Prepare callbacks from an older generation or a replaced player are ignored.
    return generation == currentGeneration && samePlayer && desiredPlaying
}

internal fun shouldStopCoReadingPlaybackServiceAfterCompletion(
    startedByStartCommand: Boolean
): Boolean {
    return startedByStartCommand
}
