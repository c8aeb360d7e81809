/*
 * Keeps a Compose-observable snapshot of co-reading playback and sends play, pause, seek and stop
 * commands to a bound CoReadingPlaybackService. Commands that need the service go through
 * runWithService: if the service is not connected yet, they wait in pendingActions and run in FIFO
 * order inside onServiceConnected. A requested seek is kept apart in pendingSeek and is used only
 * once the service reports the same account and record. play first starts the service through a
 * static call and then binds, while unbind drops all queued work.
 */
package com.pelvania.mobile.coreadingrecords

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class CoReadingPlaybackController(
    private val applicationContext: Context,
) {
    /**
     * Read again on every play, so a changed setting takes effect on the next request.
     */
    private val preferenceStore = CoReadingPlaybackPreferenceStore.fromContext(applicationContext)
    /**
     * Only the controller may replace this, and readers see each new value through Compose state.
     */
    var snapshot by mutableStateOf(
        CoReadingPlaybackSnapshot(
            accountId = null,
            recordId = null,
            playing = false,
            preparing = false,
            positionMs = 0,
            durationMs = 0,
        ),
    )
        private set

    /**
     * Cleared by play, stop and unbind, so stale work never reaches a newer playback.
     */
    private val pendingActions = ArrayDeque<(CoReadingPlaybackService) -> Unit>()
    /**
     * Holds only the latest seek, because each seekTo overwrites it.
     */
    private var pendingSeek: PendingSeek? = null
    private var service: CoReadingPlaybackService? = null
    private var bound = false

    fun bind() {
        if (bound) return
        // Stores the result of bindService, so a failed bind leaves bound false and a later call
        // tries again.
        bound = applicationContext.bindService(
            Intent(applicationContext, CoReadingPlaybackService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
    }

    fun unbind() {
        pendingActions.clear()
        pendingSeek = null
        if (!bound) return
        // Any exception from unbinding is swallowed, and the state is reset anyway.
        runCatching { applicationContext.unbindService(connection) }
        bound = false
        service = null
    }

    fun play(request: CoReadingPlaybackRequest) {
        // Drops an earlier seek so it cannot move the new recording.
        pendingSeek = null
        // When background playback is disabled, the snapshot shows the requested record with an
        // error and no service is started; a negative duration such as -1 becomes 0.
        if (!preferenceStore.isEnabled) {
            snapshot = CoReadingPlaybackSnapshot(
                accountId = request.accountId,
                recordId = request.recordId,
                playing = false,
                preparing = false,
                positionMs = 0,
                durationMs = request.durationMs.coerceAtLeast(0L),
                errorMessage = "请先开启“允许后台播放共读录音”。",
            )
            return
        }
        // If the helper rejects the request, the snapshot stays as it was.
        if (!shouldStartCoReadingPlaybackServiceForPlay(request)) {
            return
        }
        // An optimistic preparing state is shown until the service reports its own state.
        snapshot = CoReadingPlaybackSnapshot(
            accountId = request.accountId,
            recordId = request.recordId,
            playing = false,
            preparing = true,
            positionMs = request.startPositionMs.coerceAtLeast(0L),
            durationMs = request.durationMs.coerceAtLeast(0L),
        )
        // If the service cannot be started, clear preparing and skip binding.
        runCatching {
            CoReadingPlaybackService.play(applicationContext, request)
        }.onFailure {
            snapshot = snapshot.copy(
                preparing = false,
                errorMessage = "播放服务暂时不可用，请点击播放重试。",
            )
            return
        }
        // Queued work from earlier requests must not act on this playback once connected.
        pendingActions.clear()
        bind()
        // When connected, the service state is merged now; otherwise the same merge is queued to
        // run on connection.
        service?.let { playbackService ->
            snapshot = mergeCoReadingPlaybackSnapshots(snapshot, playbackService.snapshot())
        } ?: pendingActions.add { playbackService ->
            snapshot = mergeCoReadingPlaybackSnapshots(snapshot, playbackService.snapshot())
        }
    }

    fun pause(accountId: String?, recordId: String) {
        // A blank account makes pause, seekTo and stop do nothing.
        if (accountId.isNullOrBlank()) return
        runWithService { playbackService ->
            val serviceSnapshot = playbackService.snapshot()
            // Pauses only when the service is playing this account and record; otherwise the UI
            // just picks up the service state.
            if (coReadingPlaybackIdentityMatches(serviceSnapshot, accountId, recordId)) {
                playbackService.pausePlayback()
                val seek = pendingSeek
                // A pending seek for some other record survives this pause.
                if (seek == null || (seek.accountId == accountId && seek.recordId == recordId)) {
                    pendingSeek = null
                }
                snapshot = playbackService.snapshot()
            } else {
                snapshot = mergeCoReadingPlaybackSnapshots(snapshot, serviceSnapshot)
            }
        }
    }

    fun seekTo(accountId: String?, recordId: String, positionMs: Long) {
        if (accountId.isNullOrBlank()) return
        val normalizedPosition = positionMs.coerceAtLeast(0L)
        // The account is stored trimmed, and the service match happens later, possibly after
        // connection.
        pendingSeek = PendingSeek(accountId.trim(), recordId, normalizedPosition)
        // Moves the UI position right away, but only when it already shows this record.
        if (coReadingPlaybackIdentityMatches(snapshot, accountId, recordId)) {
            snapshot = snapshot.copy(positionMs = normalizedPosition, errorMessage = null)
        }
        runWithService { applyPendingSeekIfPossible(it) }
    }

    fun stop(accountId: String?, recordId: String? = null) {
        if (accountId.isNullOrBlank()) return
        // Also drops a queued play merge, so it cannot bring back a stopped record.
        pendingActions.clear()
        // A null recordId matches any record of the account.
        if (
            coReadingPlaybackAccountMatches(snapshot, accountId) &&
            (recordId == null || snapshot.recordId == recordId)
        ) {
            snapshot = CoReadingPlaybackSnapshot(
                accountId = null,
                recordId = null,
                playing = false,
                preparing = false,
                positionMs = 0,
                durationMs = 0,
            )
        }
        pendingSeek = null
        runWithService { playbackService ->
            val serviceSnapshot = playbackService.snapshot()
            if (
                coReadingPlaybackAccountMatches(serviceSnapshot, accountId) &&
                (recordId == null || serviceSnapshot.recordId == recordId)
            ) {
                playbackService.stopPlayback(finishForeground = true)
                snapshot = playbackService.snapshot()
            } else {
                // When the service is playing something else, its snapshot replaces the local one
                // without merging.
                snapshot = serviceSnapshot
            }
        }
    }

    /**
     * Neither binds nor queues: while disconnected it just returns the current snapshot, and it
     * retries a pending seek whenever it is called.
     */
    fun refreshSnapshot(): CoReadingPlaybackSnapshot {
        service?.let { playbackService ->
            applyPendingSeekIfPossible(playbackService)
            snapshot = mergeCoReadingPlaybackSnapshots(snapshot, playbackService.snapshot())
        }
        return snapshot
    }

    // Runs the action now if the service is connected, otherwise queues it until connection.
    private fun runWithService(action: (CoReadingPlaybackService) -> Unit) {
        bind()
        // If binding failed, the action waits in the queue until a later bind connects.
        service?.let(action) ?: pendingActions.add(action)
    }

    private fun applyPendingSeekIfPossible(playbackService: CoReadingPlaybackService) {
        val seek = pendingSeek ?: return
        val serviceSnapshot = playbackService.snapshot()
        // The seek is consumed only on a match; otherwise it stays for the next refresh or
        // connection.
        if (coReadingPlaybackIdentityMatches(serviceSnapshot, seek.accountId, seek.recordId)) {
            playbackService.seekTo(seek.positionMs)
            snapshot = playbackService.snapshot()
            pendingSeek = null
        } else {
            snapshot = mergeCoReadingPlaybackSnapshots(snapshot, serviceSnapshot)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type leaves service null and the queue untouched.
            service = (binder as? CoReadingPlaybackService.LocalBinder)?.service()
            service?.let { playbackService ->
                while (pendingActions.isNotEmpty()) {
                    pendingActions.removeFirst().invoke(playbackService)
                }
                // Runs after the queued actions, so the seek sees the service state they produced.
                applyPendingSeekIfPossible(playbackService)
                snapshot = mergeCoReadingPlaybackSnapshots(snapshot, playbackService.snapshot())
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            // Resetting bound lets the next runWithService call bind again, and queued actions are
            // kept.
            bound = false
        }
    }

    private data class PendingSeek(
        val accountId: String,
        val recordId: String,
        val positionMs: Long,
    )
}
