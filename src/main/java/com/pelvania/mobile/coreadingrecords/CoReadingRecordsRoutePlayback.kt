/*
 * Plays one co-reading record: it waits for the view model's toggle job, rereads its state and
 * finds the record's trimmed audio URL. A missing account, record, playability flag or URL puts
 * one message on both the shared error state and the view model, then returns. Otherwise it plays
 * a request with a resolved start position, refreshes the controller snapshot, and reports a
 * matching error or syncs the snapshot into the view model.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.MutableState

internal suspend fun playCoReadingRecord(
    viewModel: CoReadingRecordsViewModel,
    record: CoReadingRecord,
    playbackAccountId: String?,
    playbackController: CoReadingPlaybackController,
    playbackErrorMessage: MutableState<String?>,
) {
    // Joining first makes the state read below reflect the finished toggle.
    viewModel.togglePlayback(record.id).join()
    val playableState = viewModel.state.value
    val playableRecord = playableState.records
        .firstOrNull { it.id == record.id }
    // Blank or whitespace-only URLs become null, so they count as unplayable.
    val audioUrl = playableRecord
        ?.audioUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    val identity = playbackAccountId
    if (identity == null || playableRecord == null || !playableRecord.canPlay || audioUrl == null) {
        // A null account id selects the re-login message; otherwise the state's playback error,
        // then its detail error, then a fixed fallback is used.
        val message = identity?.let {
            playableState.playbackErrorMessage
                ?: playableState.detailErrorMessage
                ?: "\u8fd9\u6761\u5171\u8bfb\u5f55\u97f3\u6682\u65f6\u4e0d\u53ef\u64ad\u653e\u3002"
        } ?: "\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u518d\u64ad\u653e\u5171\u8bfb\u5f55\u97f3\u3002"
        playbackErrorMessage.value = message
        viewModel.failPlayback(record.id, message)
        return
    }
    val request = CoReadingPlaybackRequest(
        accountId = identity,
        recordId = playableRecord.id,
        audioUrl = audioUrl,
        durationMs = playableRecord.durationMs ?: 0L,
        startPositionMs = resolveCoReadingPlaybackStartPosition(
            accountId = identity,
            recordId = playableRecord.id,
            selectedRecordId = playableState.selectedRecordId,
            detailPlaybackPositionMs = playableState.detailPlaybackPositionMs,
            snapshot = playbackController.snapshot,
        ),
    )
    playbackController.play(request)
    // Refreshing after play lets the checks below see the result of this request.
    val controllerSnapshot = playbackController.refreshSnapshot()
    when {
        // An error is reported only when the snapshot belongs to this account and record.
        controllerSnapshot.errorMessage != null && coReadingPlaybackIdentityMatches(
            snapshot = controllerSnapshot,
            accountId = identity,
            recordId = record.id,
        ) -> {
            val message = requireNotNull(controllerSnapshot.errorMessage)
            playbackErrorMessage.value = message
            viewModel.failPlayback(record.id, message)
        }
        // The record just requested is the only known record for this check.
        shouldApplyCoReadingPlaybackSnapshot(
            snapshot = controllerSnapshot,
            accountId = identity,
            knownRecordIds = setOf(record.id),
        ) -> syncCoReadingPlaybackSnapshot(
            snapshot = controllerSnapshot,
            accountId = identity,
            state = playableState,
            viewModel = viewModel,
        )
        else -> Unit
    }
}
