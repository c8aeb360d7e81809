/*
 * Plays one co-reading record's audio in a foreground service that holds at most one MediaPlayer
 * at a time. Each start intent is reduced to a CoReadingPlaybackStartCommand by
 * resolveCoReadingPlaybackStartCommand and then routed to start, resume, pause, seek or stop. A
 * client bound in the same process reaches the same public methods through LocalBinder and reads
 * the current state with snapshot. Every release of the player bumps generation, and the player's
 * listeners drop callbacks that come from an older generation or from a different player. While a
 * record is active, the notification shows the state of desiredPlaying and is reposted after each
 * change.
 */
package com.pelvania.mobile.coreadingrecords

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Background playback of a published co-reading record: a bound and started foreground service
 * holding one MediaPlayer, driven by the CoReadingPlaybackContracts actions.
 */
class CoReadingPlaybackService : Service() {
    /**
     * Returns the service instance itself, so a client bound in the same process calls its public
     * methods directly instead of sending intents.
     */
    inner class LocalBinder : Binder() {
        fun service(): CoReadingPlaybackService = this@CoReadingPlaybackService
    }

    private val binder = LocalBinder()
    private var player: MediaPlayer? = null
    private var accountId: String? = null
    private var recordId: String? = null
    private var audioUrl: String? = null
    /**
     * The known length in ms, where 0 means unknown and turns off the upper clamp in seekTo. Once
     * the player is prepared, its duration replaces this value if that duration is positive.
     */
    private var durationMs = 0L
    /**
     * The position to apply once the player is prepared, and also what currentPositionMs reports
     * until then. It is never negative, because every write either goes through
     * resolveCoReadingPlaybackPendingSeekPosition or sets 0.
     */
    private var pendingSeekMs = 0L
    /**
     * Records what the user asked for, separately from what the player is doing. The prepared
     * listener starts playback only if this is still true, and the notification picks pause or
     * play from it.
     */
    private var desiredPlaying = false
    private var prepared = false
    private var errorMessage: String? = null
    /**
     * Incremented by releasePlayer. startPlayback captures it, so the listeners of a replaced
     * player can tell that they are stale.
     */
    private var generation = 0
    /**
     * Set by the first start command and never cleared. It decides whether completion also stops
     * the service, so a service that is only bound stays alive.
     */
    private var startedByStartCommand = false

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startedByStartCommand = true
        // Only the presence of each extra matters here. The values are read below, with an empty
        // string or 0 as the fallback.
        val command = resolveCoReadingPlaybackStartCommand(
            action = intent?.action,
            hasAccountIdExtra = intent?.hasExtra(CoReadingPlaybackContracts.EXTRA_ACCOUNT_ID) == true,
            hasRecordIdExtra = intent?.hasExtra(CoReadingPlaybackContracts.EXTRA_RECORD_ID) == true,
            hasAudioUrlExtra = intent?.hasExtra(CoReadingPlaybackContracts.EXTRA_AUDIO_URL) == true,
            hasActiveRecord = recordId != null,
            hasDurationExtra = intent?.hasExtra(CoReadingPlaybackContracts.EXTRA_DURATION_MS) == true,
            hasPositionExtra = intent?.hasExtra(CoReadingPlaybackContracts.EXTRA_POSITION_MS) == true,
        )
        // A service started with startForegroundService must enter the foreground before it stops.
        startForeground(CoReadingPlaybackContracts.NOTIFICATION_ID, buildNotification())
        when (command) {
            // PLAY_REQUEST only needs the three id extras to exist, so blank values still reach
            // startPlayback here.
            CoReadingPlaybackStartCommand.PLAY_REQUEST -> startPlayback(
                CoReadingPlaybackRequest(
                    accountId = intent?.getStringExtra(CoReadingPlaybackContracts.EXTRA_ACCOUNT_ID).orEmpty(),
                    recordId = intent?.getStringExtra(CoReadingPlaybackContracts.EXTRA_RECORD_ID).orEmpty(),
                    audioUrl = intent?.getStringExtra(CoReadingPlaybackContracts.EXTRA_AUDIO_URL).orEmpty(),
                    durationMs = intent?.getLongExtra(CoReadingPlaybackContracts.EXTRA_DURATION_MS, 0L) ?: 0L,
                    startPositionMs = intent?.getLongExtra(CoReadingPlaybackContracts.EXTRA_POSITION_MS, 0L) ?: 0L,
                ),
            )
            CoReadingPlaybackStartCommand.RESUME -> resumePlayback()
            CoReadingPlaybackStartCommand.PAUSE -> pausePlayback()
            // If the current position is less than the interval, the target goes below zero and
            // seekTo clamps it to 0. Past the end, seekTo clamps the target to the known duration.
            CoReadingPlaybackStartCommand.SKIP_BACK ->
                seekTo(currentPositionMs() - CoReadingPlaybackContracts.SKIP_INTERVAL_MS)
            CoReadingPlaybackStartCommand.SKIP_FORWARD ->
                seekTo(currentPositionMs() + CoReadingPlaybackContracts.SKIP_INTERVAL_MS)
            CoReadingPlaybackStartCommand.SEEK ->
                seekTo(intent?.getLongExtra(CoReadingPlaybackContracts.EXTRA_POSITION_MS, 0L) ?: 0L)
            CoReadingPlaybackStartCommand.STOP -> stopPlayback(finishForeground = true)
            // A rejected intent ends the service only when no record is active. With an active
            // record, the current playback keeps its state.
            CoReadingPlaybackStartCommand.REJECT -> if (recordId == null) stopPlayback(finishForeground = true)
        }
        // With this result, the service is not recreated after its process is killed unless a new
        // intent arrives.
        return START_NOT_STICKY
    }

    /**
     * Builds the state that a client polls. With no active record it returns an empty snapshot
     * that still carries errorMessage, because stopPlayback leaves errorMessage unchanged. playing
     * also requires prepared, so isPlaying is read only from a prepared player.
     */
    fun snapshot(): CoReadingPlaybackSnapshot {
        if (recordId == null) return resolveCoReadingPlaybackSnapshotAfterCompletion().copy(errorMessage = errorMessage)
        val playing = prepared && player?.isPlaying == true
        return CoReadingPlaybackSnapshot(
            accountId = accountId,
            recordId = recordId,
            playing = playing,
            preparing = shouldShowCoReadingPlaybackPreparing(accountId, recordId, desiredPlaying, prepared, playing, errorMessage),
            positionMs = currentPositionMs(),
            durationMs = durationMs,
            errorMessage = errorMessage,
        )
    }

    /**
     * desiredPlaying is cleared even before the player is prepared, which stops the prepared
     * listener from starting playback later.
     */
    fun pausePlayback() {
        desiredPlaying = false
        player?.takeIf { prepared && it.isPlaying }?.pause()
        updateNotification()
    }

    /**
     * A negative target becomes 0. When the duration is known, a target past it becomes the
     * duration: with durationMs 60000, a request for 75000 seeks to 60000. An unprepared player
     * keeps the target in pendingSeekMs for the prepared listener.
     */
    fun seekTo(positionMs: Long) {
        val target = resolveCoReadingPlaybackPendingSeekPosition(positionMs)
            .let { if (durationMs > 0L) it.coerceAtMost(durationMs) else it }
        val activePlayer = player
        if (prepared && activePlayer != null) activePlayer.seekTo(target.toInt()) else pendingSeekMs = target
        updateNotification()
    }

    /**
     * Clears the record, the timing and the player, but keeps errorMessage, which snapshot reports
     * afterwards. With finishForeground false, the service keeps running.
     */
    fun stopPlayback(finishForeground: Boolean) {
        releasePlayer()
        accountId = null
        recordId = null
        durationMs = 0L
        pendingSeekMs = 0L
        desiredPlaying = false
        if (finishForeground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    /**
     * Releases any previous player first, so that player's listeners see an older generation. The
     * start position is clamped to 0 or more and stored in pendingSeekMs, to be applied when
     * preparation finishes. errorMessage is reset so that a retry starts without the old error.
     */
    private fun startPlayback(request: CoReadingPlaybackRequest) {
        releasePlayer()
        accountId = request.accountId.trim()
        recordId = request.recordId
        audioUrl = request.audioUrl
        durationMs = request.durationMs.coerceAtLeast(0L)
        pendingSeekMs = resolveCoReadingPlaybackPendingSeekPosition(request.startPositionMs)
        desiredPlaying = true
        errorMessage = null
        // Captured after releasePlayer has incremented generation, so it equals generation until
        // the next release.
        val startGeneration = generation
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        // Ignores callbacks from a replaced or released player. It seeks only when the pending
        // position is positive, then starts only if the user has not paused in the meantime.
        // samePlayer is passed as true because the identity check above has already passed.
        mediaPlayer.setOnPreparedListener { preparedPlayer ->
            if (startGeneration != generation || preparedPlayer !== player) return@setOnPreparedListener
            prepared = true
            if (preparedPlayer.duration > 0) durationMs = preparedPlayer.duration.toLong()
            if (pendingSeekMs > 0L) preparedPlayer.seekTo(pendingSeekMs.toInt())
            if (shouldStartCoReadingPlaybackAfterPrepare(startGeneration, generation, true, desiredPlaying)) {
                preparedPlayer.start()
            }
            updateNotification()
        }
        // When the current player completes, the record is cleared, but the service itself stops
        // only if it was started by an intent.
        mediaPlayer.setOnCompletionListener { completed ->
            if (completed !== player) return@setOnCompletionListener
            stopPlayback(finishForeground = shouldStopCoReadingPlaybackServiceAfterCompletion(startedByStartCommand))
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The record stays active, which lets a later play intent retry
        // through resumePlayback.
        mediaPlayer.setOnErrorListener { failed, _, _ ->
            if (failed === player) {
                errorMessage = "播放失败，请点击播放重试。"
                desiredPlaying = false
                updateNotification()
            }
            true
        }
        // setDataSource or prepareAsync can throw synchronously. In that case the record stays
        // active with an error, and no preparation is pending.
        try {
            mediaPlayer.setDataSource(request.audioUrl)
            mediaPlayer.prepareAsync()
        } catch (error: Exception) {
            errorMessage = "播放失败，请点击播放重试。"
            desiredPlaying = false
        }
        updateNotification()
    }

    /**
     * After an error, play rebuilds the player from the saved URL and resumes at
     * currentPositionMs. That position argument is evaluated before startPlayback releases the
     * failed player. Without an error, play starts a prepared player that is paused. An unprepared
     * player is left alone and starts when its preparation ends, since desiredPlaying is now true.
     */
    private fun resumePlayback() {
        val url = audioUrl
        if (errorMessage != null && url != null) {
            startPlayback(
                CoReadingPlaybackRequest(
                    accountId = accountId.orEmpty(),
                    recordId = recordId.orEmpty(),
                    audioUrl = url,
                    durationMs = durationMs,
                    startPositionMs = currentPositionMs(),
                ),
            )
            return
        }
        desiredPlaying = true
        errorMessage = null
        player?.takeIf { prepared && !it.isPlaying }?.start()
        updateNotification()
    }

    /**
     * Reads the live player only once it is prepared, and reports the pending seek before that. As
     * a result, two skips made before preparation add up in pendingSeekMs.
     */
    private fun currentPositionMs(): Long {
        val activePlayer = player
        return if (prepared && activePlayer != null) activePlayer.currentPosition.toLong() else pendingSeekMs
    }

    private fun releasePlayer() {
        // A new generation makes callbacks of the released player stale.
        generation += 1
        // prepared is cleared before the release, so readers stop asking the released player for
        // its position.
        prepared = false
        player?.release()
        player = null
    }

    private fun updateNotification() {
        // Nothing is posted without an active record, so a stopped service does not show its
        // notification again.
        if (recordId == null) return
        getSystemService(NotificationManager::class.java)
            ?.notify(CoReadingPlaybackContracts.NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): android.app.Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every build does no harm, because creating a channel whose
            // id already exists does not reset it.
            manager?.createNotificationChannel(
                NotificationChannel(
                    CoReadingPlaybackContracts.CHANNEL_ID,
                    CoReadingPlaybackContracts.PRIVACY_TITLE,
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val playing = desiredPlaying
        val labels = coReadingPlaybackNotificationActionLabels(playing)
        // This order must match coReadingPlaybackNotificationActionLabels, because each label is
        // picked by the same index.
        val actions = listOf(
            CoReadingPlaybackContracts.ACTION_SKIP_BACK,
            if (playing) CoReadingPlaybackContracts.ACTION_PAUSE else CoReadingPlaybackContracts.ACTION_PLAY,
            CoReadingPlaybackContracts.ACTION_SKIP_FORWARD,
            CoReadingPlaybackContracts.ACTION_STOP,
        )
        val builder = NotificationCompat.Builder(this, CoReadingPlaybackContracts.CHANNEL_ID)
            .setSmallIcon(if (playing) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle(CoReadingPlaybackContracts.PRIVACY_TITLE)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
        // Each action uses its index as the request code, which keeps the four PendingIntents
        // distinct. Each one sends only its action back to onStartCommand, with no extras, so the
        // middle PLAY resolves to RESUME.
        actions.forEachIndexed { index, action ->
            val pendingIntent = PendingIntent.getService(
                this,
                index,
                Intent(this, CoReadingPlaybackService::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(0, labels[index], pendingIntent)
        }
        return builder.build()
    }

    companion object {
        /**
         * Sends all five extras, so onStartCommand resolves this intent as PLAY_REQUEST even when
         * the values are blank. shouldStartCoReadingPlaybackServiceForPlay is the check that
         * rejects blank ids.
         */
        internal fun play(context: Context, request: CoReadingPlaybackRequest) {
            val intent = Intent(context, CoReadingPlaybackService::class.java)
                .setAction(CoReadingPlaybackContracts.ACTION_PLAY)
                .putExtra(CoReadingPlaybackContracts.EXTRA_ACCOUNT_ID, request.accountId)
                .putExtra(CoReadingPlaybackContracts.EXTRA_RECORD_ID, request.recordId)
                .putExtra(CoReadingPlaybackContracts.EXTRA_AUDIO_URL, request.audioUrl)
                .putExtra(CoReadingPlaybackContracts.EXTRA_DURATION_MS, request.durationMs)
                .putExtra(CoReadingPlaybackContracts.EXTRA_POSITION_MS, request.startPositionMs)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Sent with startService rather than startForegroundService. Its action always resolves to
         * STOP.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(context, CoReadingPlaybackService::class.java)
                    .setAction(CoReadingPlaybackContracts.ACTION_STOP),
            )
        }
    }
}

/**
 * Follows the same order as the actions list in buildNotification. Only the second label changes
 * with playing.
 */
internal fun coReadingPlaybackNotificationActionLabels(playing: Boolean): List<String> {
    return listOf("后退15秒", if (playing) "暂停" else "播放", "前进15秒", "停止")
}

/**
 * True only when the account, the record and the URL each contain a non-whitespace character,
 * whereas PLAY_REQUEST itself checks only that the extras exist.
 */
internal fun shouldStartCoReadingPlaybackServiceForPlay(
    request: CoReadingPlaybackRequest
): Boolean {
    return request.accountId.isNotBlank() &&
        request.recordId.isNotBlank() &&
        request.audioUrl.isNotBlank()
}

/**
 * A pure mapping from an action and the presence of extras to a command. Every control action
 * except STOP needs an active record, and STOP is always accepted.
 */
internal fun resolveCoReadingPlaybackStartCommand(
    action: String?,
    hasAccountIdExtra: Boolean,
    hasRecordIdExtra: Boolean,
    hasAudioUrlExtra: Boolean,
    hasActiveRecord: Boolean,
    hasDurationExtra: Boolean = false,
    hasPositionExtra: Boolean = false
): CoReadingPlaybackStartCommand {
    val hasAnyPlayExtra = hasAccountIdExtra ||
        hasRecordIdExtra ||
        hasAudioUrlExtra ||
        hasDurationExtra ||
        hasPositionExtra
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
                // PLAY with all three id extras starts a new record even if another one is active.
                // A PLAY that carries only a duration or position extra counts as having play
                // extras, so it is rejected rather than resumed.
                hasAccountIdExtra && hasRecordIdExtra && hasAudioUrlExtra -> {
                    CoReadingPlaybackStartCommand.PLAY_REQUEST
                }
                // A play action without any extras resumes the active record.
                !hasAnyPlayExtra && hasActiveRecord -> CoReadingPlaybackStartCommand.RESUME
                else -> CoReadingPlaybackStartCommand.REJECT
            }
        }

        "com.pelvania.mobile.coreadingrecords.SEEK" -> {
            // SEEK requires the position extra, so a SEEK without one never falls back to a seek
            // to 0.
            if (hasActiveRecord && hasPositionExtra) CoReadingPlaybackStartCommand.SEEK
            else CoReadingPlaybackStartCommand.REJECT
        }

        "com.pelvania.mobile.coreadingrecords.STOP" -> CoReadingPlaybackStartCommand.STOP
        else -> CoReadingPlaybackStartCommand.REJECT
    }
}

internal fun resolveCoReadingPlaybackPendingSeekPosition(startPositionMs: Long): Long {
    return startPositionMs.coerceAtLeast(0L)
}

/**
 * Preparing means the user wants an identified record to play, the player is not yet ready, and no
 * error is shown.
 */
internal fun shouldShowCoReadingPlaybackPreparing(
    accountId: String?,
    recordId: String?,
    desiredPlaying: Boolean,
    prepared: Boolean,
    playing: Boolean,
    errorMessage: String?
): Boolean {
    return !accountId.isNullOrBlank() &&
        !recordId.isNullOrBlank() &&
        desiredPlaying &&
        !prepared &&
        !playing &&
        errorMessage.isNullOrBlank()
}

/**
 * The empty state with the error left null; snapshot adds the current error back.
 */
internal fun resolveCoReadingPlaybackSnapshotAfterCompletion(): CoReadingPlaybackSnapshot {
    return CoReadingPlaybackSnapshot(
        accountId = null,
        recordId = null,
        playing = false,
        preparing = false,
        positionMs = 0L,
        durationMs = 0L
    )
}

/**
 * Start only when the generation is unchanged, the player is the same one, and the user still
 * wants playback.
 */
internal fun shouldStartCoReadingPlaybackAfterPrepare(
    generation: Int,
    currentGeneration: Int,
    samePlayer: Boolean,
    desiredPlaying: Boolean
): Boolean {
    return generation == currentGeneration && samePlayer && desiredPlaying
}

/**
 * A service that was only bound by a client stays alive after its record completes.
 */
internal fun shouldStopCoReadingPlaybackServiceAfterCompletion(
    startedByStartCommand: Boolean
): Boolean {
    return startedByStartCommand
}
