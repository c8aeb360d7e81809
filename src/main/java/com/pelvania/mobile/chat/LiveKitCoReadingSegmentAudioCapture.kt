/*
 * Records microphone PCM from a LiveKit room into a CoReadingLivePcmSegmentCollector. It does this
 * by attaching WebRTC sinks to the local microphone track and to every remote microphone track.
 * Construction attaches the sinks at once and starts a background listener that re-syncs them when
 * participants or subscriptions change. The first stop() or cancel() ends capture: it cancels the
 * listener, detaches every sink and disposes any track this instance created, and stop() returns
 * the built clip. Sink changes and shutdown hold the same object lock, so they never interleave.
 */
package com.pelvania.mobile.chat

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrackSink

internal class LiveKitCoReadingSegmentAudioCapture(
    private val room: Room,
) : CoReadingSegmentAudioCapture {
    private val collector = CoReadingLivePcmSegmentCollector()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Remote tracks that currently carry remoteSink, keyed by stableId, so each track gets the
     * sink at most once.
     */
    private val remoteTracks = linkedMapOf<String, AudioTrack>()
    private val localSink =
        AudioTrackSink { audioData, bitsPerSample, sampleRate, channels, frameCount, captureTimeNs ->
            collector.recordLocalFrame(audioData, bitsPerSample, sampleRate, channels, frameCount, captureTimeNs)
        }
    private val remoteSink =
        AudioTrackSink { audioData, bitsPerSample, sampleRate, channels, frameCount, captureTimeNs ->
            collector.recordRemoteFrame(audioData, bitsPerSample, sampleRate, channels, frameCount, captureTimeNs)
        }

    private var localTrack: LocalAudioTrack? = null
    private var localTrackId: String? = null
    /**
     * Set only when this instance created the local track itself, so only such a track is disposed
     * on close and a published track is left alone.
     */
    private var createdLocalTrack: LocalAudioTrack? = null
    /**
     * Once true, synchronizeSinks does nothing and later stop or cancel calls return null.
     */
    private var closed = false

    init {
        synchronizeSinks()
        // Events are collected on Dispatchers.Default, and synchronizeSinks is synchronized so a
        // re-sync cannot run alongside closeAndBuild.
        scope.launch {
            room.events.events.collect { event ->
                when (event) {
                    is RoomEvent.ParticipantConnected,
                    is RoomEvent.ParticipantDisconnected,
                    is RoomEvent.TrackSubscribed,
                    is RoomEvent.TrackUnsubscribed,
                    -> synchronizeSinks()
                    else -> Unit
                }
            }
        }
    }

    override fun stop(): CapturedPcmClip? = closeAndBuild(buildClip = true)

    override fun cancel() {
        closeAndBuild(buildClip = false)
    }

    @Synchronized
    internal fun synchronizeSinks() {
        if (closed) return
        val nextLocalTrack = resolveLocalAudioTrack(room)
        val nextLocalTrackId = nextLocalTrack?.stableId
        // The sink moves only when the track id changes. If both ids are null, nothing is detached
        // or attached.
        if (nextLocalTrackId != localTrackId) {
            localTrack?.rtcTrack?.removeSink(localSink)
            localTrack = nextLocalTrack
            localTrackId = nextLocalTrackId
            nextLocalTrack?.rtcTrack?.addSink(localSink)
        }

        val nextRemoteTracks = resolveRemoteAudioTracks(room).associateBy { it.stableId }
        // Set difference drops tracks that have gone. For example, holding {a, b} while the room
        // now has {b, c} removes the sink from a, then the loop below adds c.
        remoteTracks.keys.subtract(nextRemoteTracks.keys).forEach { staleTrackId ->
            remoteTracks.remove(staleTrackId)?.rtcTrack?.removeSink(remoteSink)
        }
        nextRemoteTracks.forEach { (trackId, track) ->
            if (trackId !in remoteTracks) {
                track.rtcTrack.addSink(remoteSink)
                remoteTracks[trackId] = track
            }
        }
    }

    @Synchronized
    private fun closeAndBuild(buildClip: Boolean): CapturedPcmClip? {
        if (closed) return null
        closed = true
        scope.cancel()
        localTrack?.rtcTrack?.removeSink(localSink)
        localTrack = null
        createdLocalTrack?.dispose()
        createdLocalTrack = null
        remoteTracks.values.forEach { track ->
            track.rtcTrack.removeSink(remoteSink)
        }
        remoteTracks.clear()
        // The clip is built after every sink is detached, and cancel discards the collected audio
        // instead of building it.
        return if (buildClip) collector.buildClip() else null
    }

    /**
     * Prefers the published microphone track, then a track this instance created earlier. Only
     * then does it create one and remember it. If creation throws, the result is null and local
     * capture stays off until a later re-sync.
     */
    private fun resolveLocalAudioTrack(activeRoom: Room): LocalAudioTrack? =
        activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            ?.track
            ?.let { it as? LocalAudioTrack }
            ?: createdLocalTrack
            ?: runCatching { activeRoom.localParticipant.createAudioTrack() }.getOrNull()
                ?.also { createdLocalTrack = it }

    private fun resolveRemoteAudioTracks(activeRoom: Room): List<AudioTrack> =
        activeRoom.remoteParticipants.values
            .flatMap { participant -> participant.audioTrackPublications }
            .mapNotNull { (publication, track) ->
                if (publication.source == Track.Source.MICROPHONE && track is AudioTrack) track else null
            }

    /**
     * Falls back to the identity hash when sid is null or blank, so a track without a sid still
     * gets a key.
     */
    private val AudioTrack.stableId: String
        get() = sid?.takeIf { it.isNotBlank() } ?: "track-${System.identityHashCode(this)}"
}
