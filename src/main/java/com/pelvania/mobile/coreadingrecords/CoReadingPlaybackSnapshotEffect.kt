/*
 * Turns a service snapshot into a single UI effect and applies it to CoReadingRecordsViewModel. A
 * snapshot for the signed-in account and a listed record sets the failed, preparing, playing or
 * paused state. Any other snapshot stops the UI's active record, unless a start is still under
 * way. mergeCoReadingPlaybackSnapshots stops a preparing state from being overwritten by an
 * unrelated snapshot. The account and identity helpers compare trimmed ids.
 */
package com.pelvania.mobile.coreadingrecords

enum class CoReadingPlaybackSnapshotEffect {
    KEEP,
    PREPARING,
    PLAYING,
    PAUSED,
    FAILED,
    STOPPED
}

internal fun syncCoReadingPlaybackSnapshot(
    snapshot: CoReadingPlaybackSnapshot,
    accountId: String?,
    state: CoReadingRecordsUiState,
    viewModel: CoReadingRecordsViewModel,
) {
    // The ids of the listed records; a snapshot for a record outside this set never drives the UI.
    val knownRecordIds = state.records.mapTo(linkedSetOf()) { it.id }
    when (
        resolveCoReadingPlaybackSnapshotEffect(
            snapshot = snapshot,
            accountId = accountId,
            knownRecordIds = knownRecordIds,
            activeRecordId = state.playingRecordId,
            activeStatus = state.playbackStatus,
        )
    ) {
        CoReadingPlaybackSnapshotEffect.FAILED -> {
            snapshot.recordId?.let { recordId ->
                viewModel.failPlayback(
                    recordId = recordId,
                    message = snapshot.errorMessage ?: "播放失败，请点击播放重试。",
                )
            }
        }

        CoReadingPlaybackSnapshotEffect.PREPARING -> {
            snapshot.recordId?.let { recordId ->
                viewModel.markPlaybackPreparing(recordId)
            }
        }

        CoReadingPlaybackSnapshotEffect.PLAYING -> {
            // The position is copied only when no detail is selected or the selected detail is
            // this record, so a different open detail keeps its own position.
            snapshot.recordId?.let { recordId ->
                if (state.selectedRecordId == null || state.selectedRecordId == recordId) {
                    viewModel.seekTo(snapshot.positionMs)
                }
                viewModel.startPlayback(recordId)
            }
        }

        CoReadingPlaybackSnapshotEffect.PAUSED -> {
            snapshot.recordId?.let { recordId ->
                if (state.selectedRecordId == null || state.selectedRecordId == recordId) {
                    viewModel.seekTo(snapshot.positionMs)
                }
                viewModel.pausePlayback(recordId)
            }
        }

        CoReadingPlaybackSnapshotEffect.STOPPED -> {
            // STOPPED acts only when the UI has an active record.
            state.playingRecordId?.let(viewModel::stopPlayback)
        }

        CoReadingPlaybackSnapshotEffect.KEEP -> Unit
    }
}

/**
 * The priority is error, then preparing, then playing. For example, a preparing snapshot that also
 * has an error gives FAILED.
 */
fun resolveCoReadingPlaybackSnapshotEffect(
    snapshot: CoReadingPlaybackSnapshot,
    accountId: String?,
    knownRecordIds: Set<String>,
    activeRecordId: String?,
    activeStatus: CoReadingRecordPlaybackStatus,
): CoReadingPlaybackSnapshotEffect {
    if (
        snapshot.recordId != null &&
        shouldApplyCoReadingPlaybackSnapshot(
            snapshot = snapshot,
            accountId = accountId,
            knownRecordIds = knownRecordIds,
        )
    ) {
        return when {
            !snapshot.errorMessage.isNullOrBlank() -> CoReadingPlaybackSnapshotEffect.FAILED
            snapshot.preparing -> CoReadingPlaybackSnapshotEffect.PREPARING
            snapshot.playing -> CoReadingPlaybackSnapshotEffect.PLAYING
            else -> CoReadingPlaybackSnapshotEffect.PAUSED
        }
    }
    // An empty snapshot is expected while the UI is still hydrating or preparing, before the
    // service has taken the request, so it keeps the UI state. Any error, or any snapshot for
    // another account or an unlisted record, gives STOPPED instead.
    val startupInProgress = activeRecordId != null &&
        activeStatus in
        setOf(
            CoReadingRecordPlaybackStatus.HYDRATING_DETAIL,
            CoReadingRecordPlaybackStatus.PREPARING,
        )
    if (
        startupInProgress &&
        snapshot.recordId == null &&
        snapshot.accountId == null &&
        snapshot.errorMessage == null
    ) {
        return CoReadingPlaybackSnapshotEffect.KEEP
    }
    return CoReadingPlaybackSnapshotEffect.STOPPED
}

/**
 * While previous is preparing, only an error or a snapshot for the same account and record
 * replaces it. If previous is preparing record A, an observed snapshot playing record B returns
 * previous, and an empty observed snapshot also returns previous.
 */
fun mergeCoReadingPlaybackSnapshots(
    previous: CoReadingPlaybackSnapshot,
    observed: CoReadingPlaybackSnapshot,
): CoReadingPlaybackSnapshot =
    when {
        !previous.preparing -> observed
        observed.errorMessage != null -> observed
        observed.accountId != null && observed.recordId != null -> {
            if (observed.accountId == previous.accountId &&
                observed.recordId == previous.recordId
            ) {
                observed
            } else {
                previous
            }
        }

        else -> previous
    }

/**
 * Ids that are blank or only whitespace count as absent, and a missing snapshot account never
 * matches, even when accountId is also missing. For example, " a " matches "a".
 */
fun coReadingPlaybackAccountMatches(
    snapshot: CoReadingPlaybackSnapshot,
    accountId: String?,
): Boolean {
    val snapshotAccountId = snapshot.accountId?.trim()?.takeIf { it.isNotEmpty() }
    val expectedAccountId = accountId?.trim()?.takeIf { it.isNotEmpty() }
    return snapshotAccountId != null && snapshotAccountId == expectedAccountId
}

fun coReadingPlaybackIdentityMatches(
    snapshot: CoReadingPlaybackSnapshot,
    accountId: String?,
    recordId: String,
): Boolean =
    coReadingPlaybackAccountMatches(snapshot = snapshot, accountId = accountId) &&
        snapshot.recordId == recordId

fun shouldApplyCoReadingPlaybackSnapshot(
    snapshot: CoReadingPlaybackSnapshot,
    accountId: String?,
    knownRecordIds: Set<String>,
): Boolean {
    val recordId = snapshot.recordId ?: return false
    return coReadingPlaybackIdentityMatches(
        snapshot = snapshot,
        accountId = accountId,
        recordId = recordId,
    ) &&
        recordId in knownRecordIds
}

/**
 * True only when a different record is playing; opening the playing record, or having nothing
 * playing, keeps playback.
 */
fun shouldStopCoReadingPlaybackForOpeningDetail(
    playingRecordId: String?,
    openingRecordId: String,
): Boolean =
    playingRecordId != null && playingRecordId != openingRecordId

/**
 * For the selected record, the open detail's own position wins. Otherwise a matching snapshot's
 * position is used, and failing that 0. Negative values become 0.
 */
fun resolveCoReadingPlaybackStartPosition(
    accountId: String?,
    recordId: String,
    selectedRecordId: String?,
    detailPlaybackPositionMs: Long,
    snapshot: CoReadingPlaybackSnapshot,
): Long =
    when {
        selectedRecordId == recordId ->
            detailPlaybackPositionMs.coerceAtLeast(0L)
        coReadingPlaybackIdentityMatches(
            snapshot = snapshot,
            accountId = accountId,
            recordId = recordId,
        ) ->
            snapshot.positionMs.coerceAtLeast(0L)
        else -> 0L
    }
